/*
 * Runs a full-screen guide that shows one panel at a time in a GuideDisplay and advances on a
 * right swipe or the mapped A button. Each advance goes through turnPage, which asks the view
 * whether the last panel has been passed. When it has, writeFlags sets initialGuide to 1 in
 * flags.xml on external storage, then NostalgiaActivity is started and this activity finishes. The
 * activity finishes whenever it is paused, so the guide is never resumed part way through.
 */
package com.zalviria.nostalgia.guide;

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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class GuideActivity extends Activity {
    
    /**
     * Disk logging is off, so log writes nothing; messages reach only the shared java.util.logging
     * logger or, for throwables, standard error.
     */
    private static final NostalgiaLogger LOGGER = new NostalgiaLogger("GuideActivity", false);
    
    public GuideDisplay ui;
    private TouchInputManager touchInputManager = new TouchInputManager();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_guide);
        // The layout must contain a GuideDisplay with this id, since turnPage uses ui without a
        // null check.
        ui = (GuideDisplay)findViewById(R.id.guide);
        
        //set FullScreen and keep screen On
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // Finishing on pause means a later launch builds a new GuideDisplay, whose page starts
        // again at 0.
        finish();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        
        // Stays null for ACTION_DOWN and for any other action, so only an up or move result can
        // turn a page.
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
            // The global touching flag is set for any recognised gesture, including ones other
            // than a right swipe.
            Nostalgia.setTouching(true);
            switch(touchAction) {
                case SWIPE_RIGHT:
                    turnPage();
                    break;
            }
        }
        return true;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        InputOptions options = Nostalgia.getInputOptions();
        // The raw key code is compared with the mapped A button, so other keys, Back included, do
        // nothing here.
        if(options.getAButton() == keyCode) {
            turnPage();
        }
        // Every key is reported as handled, so none reaches Activity's default key handling.
        return true;
    }
    
    private void turnPage() {
        ui.turnPage();
        // With eight panels, the eighth turn makes page 8, equal to pages.length, and the guide
        // ends.
        if(ui.isComplete()) {
            // The flag is written before the browser starts, on the UI thread.
            writeFlags();
            //go to main activity
            Intent intent = new Intent(this, NostalgiaActivity.class);
            startActivity(intent);
            finish();
        } else {
            // Redraws the view so the newly selected panel appears.
            ui.invalidate();
        }
    }
    
    private void writeFlags() {
        // Passed to storeToXML as the comment stored in the file.
        String comments = "\n"
            + "---------------------------------------------------\n"
            + "| Flags\n"
            + "---------------------------------------------------\n";
        FileInputStream propsInput = null;
        FileOutputStream propsOutput = null;
        try {
            File propsFile = new File(Environment.
                                      getExternalStorageDirectory().getPath()
                                      + "/Nostalgia/flags.xml");
            Properties props = new Properties();
            
            try {
                propsInput =
                    new FileInputStream(propsFile);
                // Existing keys are loaded so that rewriting the file keeps them next to
                // initialGuide.
                props.loadFromXML(propsInput);
            } catch(Throwable t) {
                LOGGER.error("Flags file does not exist");
                LOGGER.error(t);
                // Any read failure, whether a missing file or malformed XML, starts from empty
                // properties, so keys from an unreadable file are not kept.
                props = new Properties();
            }
            
            //set guide flag
            props.setProperty("initialGuide", "1");
            
            // Opening the output truncates the file; the input stream is still open here and is
            // closed in finally.
            propsOutput = new FileOutputStream(propsFile);
            props.storeToXML(propsOutput, comments);
            
            propsOutput.close();
        } catch(Exception e) {
            // A write failure is only logged; turnPage still opens the browser afterwards.
            LOGGER.error(e);
        } finally {
            if(propsInput != null) {
                try {
                    propsInput.close();
                } catch(IOException e) {
                    LOGGER.error(e);
                }
            }
            if(propsOutput != null) {
                try {
                    propsOutput.close();
                } catch(IOException e) {
                    LOGGER.error(e);
                }
            }
        }
    }
}
