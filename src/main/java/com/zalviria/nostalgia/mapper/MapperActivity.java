package com.zalviria.nostalgia.mapper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.zalviria.nostalgia.Nostalgia;
import com.zalviria.nostalgia.R;
import com.zalviria.nostalgia.browser.NostalgiaActivity;
import com.zalviria.nostalgia.dataobjects.InputOptions;
import com.zalviria.nostalgia.dataobjects.TouchInputManager;
import com.zalviria.nostalgia.logger.NostalgiaLogger;

/**
 * This activity displays the mapping menu.
 */
public class MapperActivity extends Activity {

  private static final NostalgiaLogger LOGGER = new NostalgiaLogger("MapperActivity", false);
  InputOptions inputOptions;
  private MapperDisplay ui;
  /**
   * Stays true until mapButtons has seen every input mapped. The key, key-up and motion handlers
   * switch between mapping and test behaviour on this flag. It is written by the mapping thread
   * and read on the UI thread.
   */
  private volatile boolean isMapping = true;
  /**
   * Set when the screen is destroyed, so that a mapping left before its end stops waiting.
   */
  private volatile boolean isLeft = false;
  private int tempButtonValue = 0;
  private long lastPress = 0;
  private TouchInputManager touchInputManager = new TouchInputManager();
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_mapper);
    ui = (MapperDisplay) findViewById(R.id.mapper);

    //set FullScreen and keep screen On
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN );
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    
    inputOptions = new InputOptions();
    // mapButtons blocks until mapping ends or the screen is left, so it runs off the UI thread.
    // When mapping has ended, the exit prompt is shown with key 99, the same value
    // getSettingKeyValue reports once mapping is done.
    new Thread(new Runnable() {
      @Override
      public void run() {
        if(!mapButtons()) {
          return;
        }
        ui.setPrompt(Nostalgia.getAppContext().getString(R.string.mapper_exit));
        ui.setCurrentKey(99);
        // postInvalidate is used because this runs off the UI thread.
        ui.postInvalidate();
      }
    })  
    .start();
  }

  @Override
  protected void onPause(){
    super.onPause();

    finish();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    isLeft = true;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    
    TouchInputManager.TouchAction touchAction = null;
    
    //handle down, up and move separately
    switch(event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            touchInputManager.handleDownEvent(event);
            break;
        case MotionEvent.ACTION_UP:
            touchAction = touchInputManager.handleUpEvent(event);
            break;
        case MotionEvent.ACTION_MOVE:
            touchAction = touchInputManager.handleMoveEvent(event);
            break;
    }
    if(touchAction != null) {
        int x =  (int)(touchInputManager.getX() / Nostalgia.getXScale());
        int y =  (int)(touchInputManager.getY() / Nostalgia.getYScale());
        switch(touchAction) {
            case SWIPE_LEFT:
                Intent intent = new Intent(this, NostalgiaActivity.class);
                startActivity(intent);
                break;
        }
    }
    
    return true;
  }

  //Called when a button is pushed
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    LOGGER.info("Received Key Code: " + keyCode);

    // Back opens the browser in either mode and still falls through to the checks below.
    if(KeyEvent.KEYCODE_BACK==keyCode) {
      Intent intent = new Intent(this, NostalgiaActivity.class);
      startActivity(intent);
    }

    // In mapping mode a press within 300 ms of the last accepted one is not mapped. It falls
    // through to the test-mode comparisons instead.
    if(isMapping && System.currentTimeMillis() - lastPress > 300) { //mapping mode
      inputOptions.setCurrentKey(keyCode);
      ui.setCurrentKey(inputOptions.getSettingKeyValue());
      lastPress = System.currentTimeMillis();
      LOGGER.info("Current key to set: " + inputOptions.getSettingKeyValue());
    } else if(inputOptions.getAButton() == keyCode) {
      // Indices 0 to 11 tell the display which input to highlight, in the order A, B, X, Y, up,
      // down, left, right, R1, L1, L2, R3.
      ui.setCurrentKey(0);
    } else if(inputOptions.getBButton() == keyCode) {
      ui.setCurrentKey(1);
    } else if(inputOptions.getXButton() == keyCode) {
      ui.setCurrentKey(2);
    } else if(inputOptions.getYButton() == keyCode) {
      ui.setCurrentKey(3);
    } else if(inputOptions.getUpButton() == keyCode) {
      ui.setCurrentKey(4);
    } else if(inputOptions.getDownButton() == keyCode) {
      ui.setCurrentKey(5);
    } else if(inputOptions.getLeftButton() == keyCode) {
      ui.setCurrentKey(6);
    } else if(inputOptions.getRightButton() == keyCode) {
      ui.setCurrentKey(7);
    } else if(inputOptions.getR1Button() == keyCode) {
      ui.setCurrentKey(8);
      // A second R1 press opens the browser. tempButtonValue changes only in this branch, so other
      // keys pressed in between do not reset it.
      if(tempButtonValue == keyCode) {
        Intent intent = new Intent(this, NostalgiaActivity.class);
        startActivity(intent);
      } else {
        tempButtonValue = keyCode;
      }
    } else if(inputOptions.getL1Button() == keyCode) {
      ui.setCurrentKey(9);
    } else if(inputOptions.getL2Button() == keyCode) {
      ui.setCurrentKey(10);  
    } else if(inputOptions.getR3Click() == keyCode) {
      ui.setCurrentKey(11);  
    } 
    ui.invalidate();
    return true;
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // In test mode, releasing any key clears the highlight by showing 99.
    if(!isMapping)
      ui.setCurrentKey(99);
    ui.invalidate();
    return true;
  }
  
  @Override
  public boolean onGenericMotionEvent(MotionEvent event) { 

    if(!isMapping){ // testing mode
      // Scans axis ids -90 to 90. L2 is highlighted while its mapped axis is past half travel in
      // either direction.
      for(int i = -90; i <= 90; i++) {
    if(Math.abs(event.getAxisValue(i)) > .5 && inputOptions.getL2Button() == i){
      ui.setCurrentKey(10);
      ui.invalidate();
      return true;
    }
      }
    }else{ // mapping mode
      // Only the L2 input (index 10) accepts an analog axis. It needs more than 0.8 travel and 400
      // ms since the last accepted press, and the first axis found wins.
      if(inputOptions.getSettingKeyValue() == 10 && System.currentTimeMillis() - lastPress > 400) {
    for(int i = -90; i <= 90; i++) {
      if(Math.abs(event.getAxisValue(i)) > .8){
        LOGGER.info("Received analog event for " + i + " of " + event.getAxisValue(i));
        inputOptions.setCurrentKey(i);
        ui.setCurrentKey(inputOptions.getSettingKeyValue());
        lastPress = System.currentTimeMillis();
        ui.invalidate();
        return true;
      }
    }
      }
    }  
    return false;             
  }

  /**
   * Waits until the last input is mapped, then stores the options globally and writes the config
   * file. isMapping is cleared last, so test mode starts only after the options are saved. Returns
   * false, saving nothing, when the screen is left first.
   */
  private boolean mapButtons() {
    isMapping = true;
    // wait until every button has been mapped
    while(inputOptions.getSettingKeyValue() != 99) {
      if(isLeft) {
        return false;
      }
    }
    Nostalgia.setInputOptions(inputOptions);
    inputOptions.writeConfigFile();
    isMapping = false;
    return true;
  }
}
