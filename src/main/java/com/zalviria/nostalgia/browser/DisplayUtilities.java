package com.zalviria.nostalgia.browser;

import android.graphics.Canvas;

import com.zalviria.nostalgia.Nostalgia;
import com.zalviria.nostalgia.R;

/**
 * Maps the 1920x1080 design coordinates onto the screen, and names the controller button icons.
 */
public class DisplayUtilities {

    /**
     * Applies the calibrated offset, then the scale about the canvas centre, as the calibration
     * screen does.
     */
    public void setDisplayParameters(Canvas canvas) {
        canvas.translate(Nostalgia.getXOffset(), Nostalgia.getYOffset());
        canvas.scale(Nostalgia.getXScale(), Nostalgia.getYScale(), canvas.getWidth() / 2, canvas.getHeight() / 2);
    }

    public int getAButton() {
        return R.drawable.button_a;
    }

    public int getOButton() {
        return R.drawable.button_o;
    }

    public int getUButton() {
        return R.drawable.button_u;
    }

    public int getYButton() {
        return R.drawable.button_y;
    }
}
