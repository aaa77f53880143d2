/*
 * Classifies one touch gesture from its down, move and up MotionEvents into a TouchAction.
 * handleDownEvent must run first to record the start point and time that the other handlers
 * measure against. handleMoveEvent reports LONG_PRESS once the finger has stayed within 80 units
 * for over 600 ms. It also sets a flag, so the following up event yields no tap or swipe.
 * Otherwise handleUpEvent picks a swipe or a tap from the distance and duration, or returns null.
 */
package com.zalviria.nostalgia.dataobjects;

import android.view.MotionEvent;

import com.zalviria.nostalgia.logger.NostalgiaLogger;

import java.util.Calendar;

public class TouchInputManager {
    private static final NostalgiaLogger LOGGER = new NostalgiaLogger("TouchInputManager", false);
    private float startX = 0.0F;
    private float startY = 0.0F;
    private long touchStart = 0L;
    private boolean isLongPress = false;

    public int getX() {
        return (int) this.startX;
    }

    public int getY() {
        return (int)this.startY;
    }

    public void handleDownEvent(MotionEvent event) {
        this.startX = event.getX();
        this.startY = event.getY();
        // Uses wall-clock time from Calendar, so a clock change during a touch skews the measured
        // duration.
        this.touchStart = Calendar.getInstance().getTimeInMillis();
    }

    public TouchInputManager.TouchAction handleUpEvent(MotionEvent event) {
        TouchInputManager.TouchAction action = null;
        if(this.isLongPress) {
            // Clearing the flag here lets the next gesture be classified normally.
            this.isLongPress = false;
        } else {
            long touchLength = Calendar.getInstance().getTimeInMillis() - this.touchStart;
            float relativeX = event.getX() - this.startX;
            float relativeY = event.getY() - this.startY;
            float absoluteX = Math.abs(event.getX() - this.startX);
            float absoluteY = Math.abs(event.getY() - this.startY);
            // A horizontal swipe needs more than 250 units of travel and over twice the vertical
            // travel. For dx=-300 and dy=100 the result is SWIPE_LEFT; with dy=160 neither swipe
            // nor tap matches, so the result is null.
            if(absoluteX > 250.0F && absoluteX > absoluteY && absoluteX / 2.0F > absoluteY) {
                if(relativeX < 0.0F) {
                    action = TouchInputManager.TouchAction.SWIPE_LEFT;
                } else {
                    action = TouchInputManager.TouchAction.SWIPE_RIGHT;
                }
            } else if(absoluteY > 250.0F && absoluteY > absoluteX && absoluteY / 2.0F > absoluteX) {
                if(relativeY < 0.0F) {
                    action = TouchInputManager.TouchAction.SWIPE_UP;
                } else {
                    action = TouchInputManager.TouchAction.SWIPE_DOWN;
                }
            } else if(touchLength < 250L && absoluteX < 80.0F && absoluteY < 80.0F) {
                action = TouchInputManager.TouchAction.TAP;
            }
        }

        return action;
    }

    public TouchInputManager.TouchAction handleMoveEvent(MotionEvent event) {
        TouchInputManager.TouchAction action = null;
        if(this.isLongPress) {
            action = null;
        } else {
            long touchLength = Calendar.getInstance().getTimeInMillis() - this.touchStart;
            float absoluteX = Math.abs(event.getX() - this.startX);
            float absoluteY = Math.abs(event.getY() - this.startY);
            // Fires once per gesture, because later move events see the flag and return null.
            if(touchLength > 600L && absoluteX < 80.0F && absoluteY < 80.0F) {
                action = TouchInputManager.TouchAction.LONG_PRESS;
                this.isLongPress = true;
            }
        }
        return action;
    }

	public enum TouchAction {
		TAP,
		LONG_PRESS,
		SWIPE_UP,
		SWIPE_DOWN,
		SWIPE_LEFT,
		SWIPE_RIGHT
	}
}
