/*
 * Draws the splash screen: a square logo sized to the window height, a horizontal progress bar, a
 * version label and an optional update notice. SplashActivity feeds it the size, version and
 * progress through setters. Each onDraw rebuilds the scaled logo and the bar rectangles from those
 * fields.
 */
package com.zalviria.nostalgia.splash;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zalviria.nostalgia.R;
import com.zalviria.nostalgia.browser.PaintUtilities;
import com.zalviria.nostalgia.logger.NostalgiaLogger;

public class SplashDisplay extends View {
	
	private static final NostalgiaLogger LOGGER = new NostalgiaLogger("SplashDisplay", false);

	private float progress = 0.0f;
	private int windowWidth = 1920;
	private int windowHeight = 1080;
	private String versionString = "unknown";
	private boolean isUpdateAvailable = false;
	private PaintUtilities pu = new PaintUtilities();
	
    /**
     * Before layout, getWidth and getHeight return 0, so the field defaults are replaced by 0
     * until setWindowWidth and setWindowHeight are called.
     */
    public SplashDisplay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        windowWidth = this.getWidth();
        windowHeight = this.getHeight();
    }

    public SplashDisplay(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SplashDisplay(Context context) {
        this(context, null);
    }

	@Override
	protected void onDraw(Canvas canvas) {
	
		//Draw the "O" Logo
        Bitmap logo = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.splash_o), windowHeight, windowHeight, true);  
        // The logo is square with side equal to the window height and is placed at 22% of the
        // width.
        canvas.drawBitmap(logo, (float) (0.2200 * windowWidth), 0, pu.paint);
        
        //Draw the progress bar
        RectF progressBar = new RectF((float)(0.2083 * windowWidth), (float)(0.6667 * windowHeight), (float)(0.7917 * windowWidth), (float)(0.6759 * windowHeight));
        pu.setColor(Color.DKGRAY);
        canvas.drawRect(progressBar, pu.paint);	//Draw the frame for the progress bar
        // The bar spans 20.83% to 79.17% of the width, and its fill covers progress times the
        // 58.33% span. At 1920 wide with progress 0.5, the fill ends at 400 + 560 = 960.
        RectF progressBar1 = new RectF((float)(0.2083 * windowWidth), (float)(0.6667 * windowHeight), (float)(0.2083 * windowWidth) + ((float)(0.5833 * windowWidth) * progress), (float)(0.6759 * windowHeight));
        pu.setColor(Color.WHITE);
        canvas.drawRect(progressBar1, pu.paint);	//Draw the progress portion of the bar
        //Draw the version string
        pu.setOptionPaint();
        // Placed at fixed pixel coordinates that do not scale with the window size.
        canvas.drawText("v" + versionString, 1700, 900, pu.paint);
        if(isUpdateAvailable) {
        	Rect textWidth = new Rect();
        	String message = "Update Available in DISCOVER";
        	// The message is centred by subtracting half its measured width and is drawn just
        	// below the bar, at 70.83% of the height.
        	pu.paint.getTextBounds(message, 0, message.length(), textWidth);
        	int width = textWidth.right;
        	canvas.drawText(message, (windowWidth/2) - (width/2), (float)(0.7083 * windowHeight), pu.paint);
        }
        
	}
	
	/**
	 * Takes a fraction of the bar from 0 to 1; the caller must invalidate the view to see the
	 * change.
	 */
	public void setProgress(float newProgress) {
		this.progress = newProgress;
	}
	
	public void setWindowWidth(int windowWidth) {
		this.windowWidth = windowWidth;
	}
	
	public void setWindowHeight(int windowHeight) {
		this.windowHeight = windowHeight;
	}
	
	public void setVersionString(String version) {
		this.versionString = version;
	}
	
	public void setUpdateAvailable(boolean updateAvailable) {
		this.isUpdateAvailable = updateAvailable;
	}
	
	/**
	 * Returns the width last set by setWindowWidth, which SplashActivity uses for its default
	 * scaling.
	 */
	public int getTrueScreenWidth() {
		return windowWidth;
	}

	public int getTrueScreenHeight() {
		return windowHeight;
	}
	
}
