/*
 * Custom view that draws, in fixed 1920x1080 coordinates, a paged browser of jpg, jpeg and png
 * files, a scaled preview of the highlighted image and touch or controller prompts. onDraw renders
 * the preview first, and its success decides whether the highlighted entry is struck through and
 * whether choosing it is accepted. Navigation methods move the FileBrowser selection and
 * invalidate so the next draw shows it. Choosing a file makes it this view's background and
 * records its path both here and in the global Nostalgia setting.
 */
package com.zalviria.nostalgia.wallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.zalviria.nostalgia.Nostalgia;
import com.zalviria.nostalgia.R;
import com.zalviria.nostalgia.browser.DisplayUtilities;
import com.zalviria.nostalgia.browser.PaintUtilities;
import com.zalviria.nostalgia.logger.NostalgiaLogger;
import com.zalviria.nostalgia.menu.FileBrowser;

public class WallpaperDisplay extends View
{
  private static final NostalgiaLogger LOGGER = new NostalgiaLogger("WallpaperDisplay", false);

  /**
   * Shows 14 entries per page, filtered to the three image extensions.
   */
  private FileBrowser fileBrowser = new FileBrowser(14, new String[] {"jpg", "jpeg", "png"}, null);
  /**
   * Result of the latest preview draw; it starts true and gates previewCustomWallpaper and
   * getCustomWallpaper.
   */
  private boolean goodFile = true;
  /**
   * Path last chosen in this view; an empty string means none.
   */
  private String customWallpaper = new String();

  private PaintUtilities pu = new PaintUtilities();

  public WallpaperDisplay(Context context)
  {
    this(context, null, 0);
  }

  public WallpaperDisplay(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public WallpaperDisplay(Context context, AttributeSet attrs,  int defStyle)
  {
    super(context, attrs, defStyle);
    // A previously saved wallpaper becomes the starting background; if it cannot be loaded the
    // layout's background stays.
    if (!Nostalgia.getCustomWallpaper().isEmpty())
    {
      Drawable d = Drawable.createFromPath(Nostalgia.getCustomWallpaper());
      if (d != null)
      {
        d.setBounds(0, 0, 1920, 1080);
        setBackground(d);
      }
    }
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    DisplayUtilities displayUtilities = new DisplayUtilities();
    displayUtilities.setDisplayParameters(canvas);

    // The preview must run before the list, because the goodFile it sets decides whether the
    // selected row is drawn struck through.
    goodFile = drawWallpaperPreview(canvas);
    drawFileBrowser(canvas);
    drawButtonPrompts(canvas);
  }


  private void drawFileBrowser(Canvas canvas)
  {
    pu.setTitlePaint();
    Rect r = new Rect();

    /* Draw a header */
    String header = fileBrowser.getCurrentDirectoryPath();
    pu.paint.getTextBounds(header, 0, header.length(), r);
    // Centres text on x 960 by subtracting half its measured width; e.g. a 400-pixel header starts
    // at x 760.
    canvas.drawText(header, 960 - (r.right/2), 150, pu.paint);


    /* Draw the prompt below the header */
    pu.setTitleUnderlinePaint();
    String footer = Nostalgia.getAppContext().getString(R.string.wallpaper_prompt);
    pu.paint.getTextBounds(footer, 0, footer.length(), r);
    canvas.drawText(footer, 960 - (r.right/2), 200, pu.paint);


    /* Draw the files of the current page */
    for (String s : fileBrowser.getCurrentPage())
    {
      int x = 60;
      // Rows sit 50 pixels apart from y 300, indexed relative to the page start; e.g. list index
      // 16 on a page starting at 14 draws at y 400.
      int y = 300 + (50 * (fileBrowser.getFilesPositionInList(s) - fileBrowser.getDirectoryPageStart()));

      // Draw the gradient highlight behind the currently selected file
      if (s.equals(fileBrowser.getSelectedChildString()))
      {
        GradientDrawable gd = new GradientDrawable();
        gd.setColors(new int[]{Color.WHITE, Color.TRANSPARENT});
        gd.setAlpha(0xFF);
        gd.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        // The highlight spans from 25 pixels above the text baseline to 10 below it, fading from
        // white to transparent left to right.
        gd.setBounds(55, y - 25, 400, y + 10);
        gd.draw(canvas);
      }

      // If the selected file is bad, draw it struck through
      if (!goodFile && (s.equals(fileBrowser.getSelectedChildString())))
      {
        pu.setOptionStrikeThroughPaint();
      }
      else
      {
        pu.setOptionPaint();
      }
      pu.paint.getTextBounds(s, 0, s.length(), r);
      canvas.drawText(s, x, y, pu.paint);
    }

    // Scroll Bar
    if (fileBrowser.getFileListLength() > fileBrowser.getPageSize())
    {
      // Thumb height scales the 700-pixel track by page size over list length, and its top moves
      // through the remaining track by selected index; e.g. 28 files, page 14: height 350,
      // selection 14 gives top 350/28*14 = 175, drawn from y 445. The guard keeps list length
      // above zero.
      float scrollBarHeight       = 700f / (fileBrowser.getFileListLength()) * fileBrowser.getPageSize();
      float scrollBarYPositionOfTop = (700f - scrollBarHeight) / (fileBrowser.getFileListLength()) * (fileBrowser.getSelectedFile());

      GradientDrawable gd = new GradientDrawable();
      gd.setColors(new int[]{Color.WHITE, Color.TRANSPARENT});
      gd.setAlpha(0xFF);
      gd.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
      gd.setBounds(0,                                                     Math.round(270 + scrollBarYPositionOfTop),
                   60,    Math.round(270 + scrollBarYPositionOfTop + scrollBarHeight));
      gd.draw(canvas);

    }

  }


  private boolean drawWallpaperPreview(Canvas canvas)
  {
    boolean success = false;
    pu.setTransparentColor(Color.BLACK);
    // Covers the whole 1920x1080 area before the preview, so the previous frame never shows
    // through.
    canvas.drawRect(new Rect(0, 0, 1920, 1080), pu.paint);

    try
    {
      // A directory draws no preview but still counts as success; any exception, such as an
      // unreadable image leaving the decoded bitmap null, marks the selection as bad.
      if (fileBrowser.getCurrentSelectionFile().isFile())
      {
        Bitmap wallpaper_bits = BitmapFactory.decodeFile(fileBrowser.getCurrentSelectionPath());
        // 480x270 is a quarter of 1920x1080; at (1440, 405) it touches the right edge and is
        // vertically centred on y 540.
        wallpaper_bits = Bitmap.createScaledBitmap(wallpaper_bits, 480, 270, true);
        pu.getNewPaint();
        canvas.drawBitmap(wallpaper_bits, 1440f, 405f, pu.paint);
        // Frees the scaled bitmap right away, since a new one is decoded on every draw.
        wallpaper_bits.recycle();
      }
      success = true;
    }
    catch (Exception e)
    {
      success = false;
    }

    return success;
  }


  private void drawButtonPrompts(Canvas canvas)
  {
    // Touch mode shows swipe and tap hints; otherwise controller button icons are shown.
    if (Nostalgia.isTouching())
    {
      pu.setLightOptionPaint();

      // Button_Exit
      BitmapDrawable swipeLeft = (BitmapDrawable) getResources().getDrawable(R.drawable.swipe_left_red);
      swipeLeft.setBounds(1415, 1000, 1715, 1070);
      swipeLeft.draw(canvas);
      String exit_text = Nostalgia.getAppContext().getString(R.string.button_exit);
      Rect bounds = new Rect();
      pu.paint.getTextBounds(exit_text, 0, exit_text.length(), bounds);
      canvas.drawText(exit_text, 1565 - bounds.right / 2, 1045, pu.paint);


      // Button_Clear
      BitmapDrawable swipe_right = (BitmapDrawable) getResources().getDrawable(R.drawable.swipe_right_yellow);
      swipe_right.setBounds(1415, 940, 1715, 1010);
      swipe_right.draw(canvas);
      exit_text = Nostalgia.getAppContext().getString(R.string.button_default_background);
      pu.paint.getTextBounds(exit_text, 0, exit_text.length(), bounds);
      canvas.drawText(exit_text, 1565 - bounds.right / 2, 985, pu.paint);

      // Tap to select
      exit_text = Nostalgia.getAppContext().getString(R.string.button_tap_select);
      pu.paint.getTextBounds(exit_text, 0, exit_text.length(), bounds);
      // Right-aligned so the text ends at x 1715, the right edge of the swipe images.
      canvas.drawText(exit_text, 1715 - bounds.width(), 930, pu.paint);

      pu.paint.setColor(Color.argb(0x19, 0xDC, 0xDC, 0xDC));
      /*
     * Display the touch region for move selection UP
     */
      BitmapDrawable pageUpButton = (BitmapDrawable) getResources().getDrawable(R.drawable.page_up);
      // These icons mark the top-left and bottom-left tap zones the activity checks (x below 200
      // and y below 200 or above 880).
      pageUpButton.setBounds(5, 30, 80, 105);
      pageUpButton.draw(canvas);

  /*
   * Display the touch region for move selection DOWN
   */
      BitmapDrawable pageDownButton = (BitmapDrawable) getResources().getDrawable(R.drawable.page_down);
      pageDownButton.setBounds(5, 975, 80, 1050);
      pageDownButton.draw(canvas);
    }
    else
    {
      pu.setTextPaint();
      Rect r = new Rect();
      String s = new String();

      // Ouya Key Mappings
      // O Button (Select)
      BitmapDrawable oButton = (BitmapDrawable) getResources().getDrawable(new DisplayUtilities().getOButton());
      oButton.setBounds(1780, 920, 1820, 960);
      oButton.draw(canvas);
      s = Nostalgia.getAppContext().getString(R.string.button_select);
      pu.paint.getTextBounds(s, 0, s.length(), r);
      // Labels end at x 1770, just left of the 40-pixel button icon.
      canvas.drawText(s, 1770 - r.right, 945, pu.paint);

      // U button (Default background)
      BitmapDrawable uButton = (BitmapDrawable) getResources().getDrawable(new DisplayUtilities().getUButton());
      uButton.setBounds(1780, 970, 1820, 1010);
      uButton.draw(canvas);
      s = Nostalgia.getAppContext().getString(R.string.button_default_background);
      pu.paint.getTextBounds(s, 0, s.length(), r);
      canvas.drawText(s, 1770 - r.right, 995, pu.paint);

      // A button (Exit)
      BitmapDrawable aButton = (BitmapDrawable) getResources().getDrawable(new DisplayUtilities().getAButton());
      aButton.setBounds(1780, 1020, 1820, 1060);
      aButton.draw(canvas);
      s = Nostalgia.getAppContext().getString(R.string.button_exit);
      pu.paint.getTextBounds(s, 0, s.length(), r);
      canvas.drawText(s, 1770 - r.right, 1045, pu.paint);
    }

  }

  /**
   * Returns an empty string while the latest preview has failed, otherwise the path last set.
   */
  public String getCustomWallpaper()
  {
    if (goodFile)
    {
      return customWallpaper;
    }
    else
    {
      return new String();
    }
  }

  /**
   * Keeps this view's field and the global setting in step.
   */
  public void setCustomWallpaper(String s)
  {
    LOGGER.info("Setting wallpaper file to: " + s);
    Nostalgia.setCustomWallpaper(s);
    customWallpaper = s;
  }

  /**
   * Does nothing when the latest preview failed; the path is recorded even when the selection is
   * not a regular file, but only a regular file changes the background.
   */
  private void previewCustomWallpaper()
  {
    if (goodFile)
    {
      // Set the custom wallpaper properly
      if (fileBrowser.getCurrentSelectionFile().isFile())
      {
        Drawable d = Drawable.createFromPath(fileBrowser.getCurrentSelectionPath());
        d.setBounds(0, 0, 1920, 1080);
        setBackground(d);
      }
      setCustomWallpaper(fileBrowser.getCurrentSelectionPath());
    }
  }


  public void clearCustomWallpaper()
  {
    // Resets only this view; the activity clears the global setting separately.
    customWallpaper = new String();
    setBackground(getResources().getDrawable(R.drawable.background_tile));
    invalidate();
  }

  public void selectFile()
  {
    // Directories are opened; anything else is treated as a wallpaper choice.
    if (fileBrowser.getCurrentSelectionFile().isDirectory())
    {
      fileBrowser.openDirectory();
    }
    else
    {
      previewCustomWallpaper();
    }
    invalidate();
  }

  public void moveDown()
  {
    fileBrowser.moveSelectionDown();
    invalidate();
  }

  public void moveUp()
  {
    fileBrowser.moveSelectionUp();
    invalidate();
  }

}
