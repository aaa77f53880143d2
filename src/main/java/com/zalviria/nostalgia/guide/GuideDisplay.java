/*
 * Draws one guide panel, chosen by a page counter, scaled to a 1920x1080 bitmap. GuideActivity
 * calls turnPage to advance the counter and isComplete to learn when every panel has been passed.
 */
package com.zalviria.nostalgia.guide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.zalviria.nostalgia.R;
import com.zalviria.nostalgia.browser.DisplayUtilities;
import com.zalviria.nostalgia.browser.PaintUtilities;
import com.zalviria.nostalgia.logger.NostalgiaLogger;

public class GuideDisplay extends View {
    
    private static final NostalgiaLogger LOGGER = new NostalgiaLogger("GuideDisplay", false);
    
    /**
     * Index into pages. It equals pages.length once every panel has been turned past; the last
     * panel stays drawn from then on.
     */
    private int page = 0;
    /**
     * Panels are shown in array order, and the array length sets how many turns complete the
     * guide.
     */
    private int[] pages = new int[] {
        R.drawable.guide_panel_0,
        R.drawable.guide_panel_1,
        R.drawable.guide_panel_2,
        R.drawable.guide_panel_3,
        R.drawable.guide_panel_4,
        R.drawable.guide_panel_5,
        R.drawable.guide_panel_6,
        R.drawable.guide_panel_7
    };
    
    public GuideDisplay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public GuideDisplay(Context context) {
        this(context, null, 0);
    }
    
    public GuideDisplay(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        new DisplayUtilities().setDisplayParameters(canvas);
        drawWaitScreen(canvas);
    }
    
    private void drawWaitScreen(Canvas canvas) {
        PaintUtilities pu = new PaintUtilities();
        // The resource is decoded and scaled on every draw, and Math.min keeps the index valid
        // after the last turn, so page 8 still draws the last panel, at index 7.
        canvas.drawBitmap(Bitmap.createScaledBitmap(
                    BitmapFactory.decodeResource(this.getResources(), pages[Math.min(page, pages.length - 1)]),
                    1920, 1080, true), 0, 0, pu.paint);
    }
    
    public void turnPage() {
        page++;
    }
    
    public boolean isComplete() {
        // This is an exact equality test, so it holds only on the turn that reaches the length; a
        // further turn makes it false again.
        return page == pages.length;
    }
}
