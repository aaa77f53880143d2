/*
 * Full-screen activity for choosing a wallpaper image; it turns touch gestures and controller keys
 * into calls on the WallpaperDisplay view, which browses and previews files. Choosing a file
 * stores its path in the global Nostalgia setting. Leaving by left swipe, B or back applies that
 * stored wallpaper to the view, writes scale, offset and wallpaper path to an XML properties file
 * on external storage, and starts NostalgiaActivity. Clearing by right swipe or X empties both the
 * view's and the global wallpaper. The activity finishes itself in onPause, so each visit creates
 * a fresh instance.
 */
package com.zalviria.nostalgia.wallpaper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.zalviria.nostalgia.Nostalgia;
import com.zalviria.nostalgia.R;
import com.zalviria.nostalgia.browser.NostalgiaActivity;
import com.zalviria.nostalgia.dataobjects.InputOptions;
import com.zalviria.nostalgia.dataobjects.TouchInputManager;
import com.zalviria.nostalgia.logger.NostalgiaLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import tv.ouya.console.api.OuyaController;

/**
 * A smaller activity meant specifically for the WallpaperDisplay widget.
 */
public class WallpaperActivity extends Activity
{
  private static final NostalgiaLogger LOGGER = new NostalgiaLogger("WallpaperActivity", false);


  /**
   * Set from the layout in onCreate; every input handler calls into it.
   */
  private WallpaperDisplay ui;
  /**
   * Keeps gesture state across the down, move and up events of one touch, so a swipe or tap is
   * recognised only once a move or up event completes it.
   */
  private TouchInputManager touchInputManager = new TouchInputManager();

  @Override /* android.app.Activity */
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    OuyaController.init(this);
    setContentView(R.layout.activity_wallpaper);
    ui = (WallpaperDisplay) findViewById(R.id.wallpaper);

    // Full Screen
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // Keep Screen On
    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  /**
   * Applies the path held by the global Nostalgia setting, not the view's own field, as the view's
   * background; nothing changes when that path is empty.
   */
  private void setCustomWallpaper()
  {
    WallpaperUtilities wallpaperUtilities = new WallpaperUtilities();
    wallpaperUtilities.setCustomWallpaper(ui);
  }

  /**
   * Only the global setting is emptied here; callers pair it with ui.clearCustomWallpaper to reset
   * the drawn background.
   */
  private void clearCustomWallpaper()
  {
    Nostalgia.setCustomWallpaper(new String());
  }


  @Override
  protected void onPause()
  {
    super.onPause();
    // Because of this, starting NostalgiaActivity on exit also closes this screen instead of
    // leaving it on the back stack.
    finish(); // Close this screen once it leaves the foreground
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    // Stays null for ACTION_DOWN and any other action, so only move and up events can trigger a
    // step below.
    TouchInputManager.TouchAction action = null;
    switch(event.getAction()) {
      case (MotionEvent.ACTION_DOWN)  :
        touchInputManager.handleDownEvent(event);
        break;
      case (MotionEvent.ACTION_MOVE)  :
        action = touchInputManager.handleMoveEvent(event);
        break;
      case (MotionEvent.ACTION_UP)    :
        action = touchInputManager.handleUpEvent(event);
        break;
    }

    // Perform Action
    if (action != null)
    {
      // Raw coordinates are divided by the global scale to map them into the 1920x1080 layout the
      // view draws in; e.g. with xScale 0.5 a touch at x 90 becomes 180, inside the 200-wide
      // corner zones.
      int validTouchX = (int) (touchInputManager.getX() / Nostalgia.getXScale());
      int validTouchY = (int) (touchInputManager.getY() / Nostalgia.getYScale());

      switch (action)
      {
        case SWIPE_UP:
          ui.moveUp();
          break;
        case SWIPE_DOWN:
          ui.moveDown();
          break;

        // Same save-and-exit sequence as the B and back keys: apply wallpaper, write config, then
        // open the main screen.
        case SWIPE_LEFT:
          setCustomWallpaper();
          createConfigFile();

          Intent main = new Intent(this, NostalgiaActivity.class);
          startActivity(main);
          break;


        case SWIPE_RIGHT:
          ui.clearCustomWallpaper();
          clearCustomWallpaper();
          break;

        case TAP:
          // The bottom-left and top-left corners, where the view draws the page icons, jump 13
          // single steps down or up; any other tap selects the highlighted entry.
          if ((validTouchX < 200) && (validTouchY > 880)) // Move selection down
          {
            for (int i = 0; i < 13; i++) {
              ui.moveDown();
            }
          }
          else if ((validTouchX < 200) && (validTouchY < 200)) // Move selection up
          {
            for (int i = 0; i < 13; i++) {
              ui.moveUp();
            }
          }
          else
          {
            ui.selectFile();
          }
          break;
      }
    }

    return true;
  }


  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // The first branch whose mapped code matches wins, so if two mappings share a code only the
    // earlier branch runs.
    InputOptions inputOptions = Nostalgia.getInputOptions();


    if (inputOptions.getAButton() == keyCode)
    {
      ui.selectFile();
    }
    else if (inputOptions.getBButton() == keyCode)
    {
      setCustomWallpaper();
      createConfigFile();

      Intent main = new Intent(this, NostalgiaActivity.class);
      startActivity(main);
    }
    else if (KeyEvent.KEYCODE_BACK == keyCode)
    {
      setCustomWallpaper();
      createConfigFile();

      Intent main = new Intent(this, NostalgiaActivity.class);
      startActivity(main);
    }
    else if (inputOptions.getXButton() == keyCode)
    {
      ui.clearCustomWallpaper();
      clearCustomWallpaper();
    }
    else if (inputOptions.getYButton() == keyCode)
    {
      // No action
    }
    else if (inputOptions.getDownButton() == keyCode)
    {
      ui.moveDown();
    }
    else if (inputOptions.getUpButton() == keyCode)
    {
      ui.moveUp();
    }
    else if ((inputOptions.getLeftButton() == keyCode)||(inputOptions.getRightButton() == keyCode))
    {
      // No action
    }
    else if (inputOptions.getR1Button() == keyCode)
    {
      // R1 and L1 mirror the corner taps, stepping the selection 13 times.
      for (int i = 0; i < 13; i++)
      {
        ui.moveDown();
      }
    }
    else if (inputOptions.getL1Button() == keyCode)
    {
      for (int i = 0; i < 13; i++)
      {
        ui.moveUp();
      }
    }
    else if (KeyEvent.KEYCODE_BUTTON_L2 == keyCode)
    {
      // No action
    }
    else if (inputOptions.getR3Click() == keyCode)
    {
      // No action
    }
    else if (KeyEvent.KEYCODE_BUTTON_C == keyCode)
    {
      // No action
    }

    // Every key press is consumed
    return true;

  }

  /**
   * Save the screen position and custom wallpaper settings as a properties file for future use
   */
  private void createConfigFile()
  {
    // Passed to storeToXML as the comment written into the file.
    String header = "\n---------------------------------------------------\n"
      + "| This file is the configs for the screen position"
      + "\n---------------------------------------------------\n";

    Properties props = new Properties();
    props.setProperty("xScale", String.valueOf(Nostalgia.getXScale()));
    props.setProperty("yScale", String.valueOf(Nostalgia.getYScale()));
    props.setProperty("x_offset", String.valueOf(Nostalgia.getXOffset()));
    props.setProperty("y_offset", String.valueOf(Nostalgia.getYOffset()));
    props.setProperty("wallpaper", String.valueOf(Nostalgia.getCustomWallpaper()));

    FileOutputStream stream = null;
    try
    {
      // Create the folders, if needed
      File path = new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/screen_config.xml");
      // The parent directory is found by cutting the path at its last slash and is created if
      // absent; if the file still cannot be opened, the IOException is logged and no config is
      // written.
      File parentFile = new File(path.getPath().substring(0, path.getPath().lastIndexOf("/")));
      parentFile.mkdirs();

      // Create the file
      stream = new FileOutputStream(path);
      props.storeToXML(stream, header);
      stream.close();

    } catch (IOException e)
    {
      LOGGER.error(e);
    }
    finally
    {
      // Runs after success or failure, closing the stream if it was opened and logging, not
      // rethrowing, a close error.
      if (stream != null)
      {
        try
        {
          stream.close();
        } catch (IOException e)
        {
          LOGGER.error(e);
        }
      }
    }
  }

}
