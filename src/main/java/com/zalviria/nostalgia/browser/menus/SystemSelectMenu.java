/*
 * Shows an overlay list of the systems held in systemCache and lets the user pick one with keys or
 * touch gestures. Menu positions are the cache keys sorted in ascending order, and selectedOption
 * and pageStart keep a five-row window over that list, which the input handlers move and draw
 * paints. Activation puts the selection on the activity's current system. Confirming passes the
 * key from getRealSystem to the activity's mm on a background thread, then refreshes the
 * activity's ui from mm.
 */
package com.zalviria.nostalgia.browser.menus;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;

import com.zalviria.nostalgia.Nostalgia;
import com.zalviria.nostalgia.R;
import com.zalviria.nostalgia.browser.DisplayUtilities;
import com.zalviria.nostalgia.browser.NostalgiaActivity;
import com.zalviria.nostalgia.browser.PaintUtilities;
import com.zalviria.nostalgia.dataobjects.InputOptions;
import com.zalviria.nostalgia.dataobjects.TouchInputManager;
import com.zalviria.nostalgia.logger.NostalgiaLogger;
import com.zalviria.nostalgia.menu.NostalgiaMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class SystemSelectMenu extends NostalgiaMenu {

    private static final NostalgiaLogger LOGGER = new NostalgiaLogger(SystemSelectMenu.class.getSimpleName(), false);

    private NostalgiaActivity nostalgiaActivity;

    /**
     * Index into the sorted key list, not a key itself. Navigation keeps it within pageStart to
     * pageStart + 4.
     */
    private int selectedOption = 0;
    /**
     * Index of the first of the five visible rows.
     */
    private int pageStart = 0;
    /**
     * Keys are compared with mm.getSelectedSystem and their order fixes the menu order. draw uses
     * element 0 of each list as the unselected image and element 1 as the selected one, so every
     * list needs at least two bitmaps.
     */
    HashMap<Integer, ArrayList<Bitmap>> systemCache;

    public SystemSelectMenu(NostalgiaActivity nostalgiaActivity, HashMap<Integer, ArrayList<Bitmap>> systemCache) {
        isOverlay = true;
        this.nostalgiaActivity = nostalgiaActivity;
        this.systemCache = systemCache;
        declareOptions();
    }

    private void declareOptions() {
    }

    private void executeOption() {
        // The waiting prompt is set and invalidate called on the calling thread, so the loading
        // message can paint before the selection work runs on the new thread.
        nostalgiaActivity.ui.setWaiting(true, Nostalgia.getAppContext().getString(R.string.prompt_loading));
        nostalgiaActivity.ui.invalidate();
        final Thread loadRoms = new Thread() {
            @Override
            public void run() {
                SystemSelectMenu.this.deactivate();
                // getRealSystem reads selectedOption when the thread runs, not when the option was
                // confirmed.
                nostalgiaActivity.mm.selectSystem(SystemSelectMenu.this.getRealSystem());
                nostalgiaActivity.ui.setScrollBarSize(nostalgiaActivity.mm.getScrollBarSize());
                nostalgiaActivity.ui.setScrollBarPosition(nostalgiaActivity.mm.getScrollBarPosition());
                nostalgiaActivity.ui.setDrawList(nostalgiaActivity.mm.getCurrentPageDrawables(), false);
                nostalgiaActivity.ui.setSystemDrawables();
                nostalgiaActivity.ui.setWaiting(false, "");
                // postInvalidate is used because this runs off the UI thread, where invalidate may
                // not be called.
                nostalgiaActivity.ui.postInvalidate();
            }
        };
        loadRoms.start();
    }

    @Override
    public void runExtraActivationActions() {

        int x = 0;
        // Stays -1 when the current system has no entry.
        selectedOption = -1;
        ArrayList<Integer> systems = new ArrayList<Integer>();
        systems.addAll(systemCache.keySet());
        Collections.sort(systems);
        for (Integer system : systems) {
            if (nostalgiaActivity.mm.getSelectedSystem() == system) {
                LOGGER.info("Current Selected System: " + nostalgiaActivity.mm.getSelectedSystem());
                LOGGER.info("SystemCache Position: " + system);
                LOGGER.info("Menu Index: " + x);
                selectedOption = x;
                // Scrolls the five-row window just far enough to show the selection. pageStart is
                // kept from the previous activation, so the window moves forward or back. For
                // example, index 7 from pageStart 0 ends at pageStart 3.
                while (selectedOption > pageStart + 4) {
                    pageStart++;
                }
                while (selectedOption < pageStart) {
                    pageStart--;
                }
                break;
            }
            x++;
        }

        // This branch runs when the current system has no entry. It selects the last entry and
        // shows the final page. With 8 systems that gives selectedOption 7 and pageStart 3, and
        // with 3 systems pageStart is clamped to 0.
        if (-1 == selectedOption) {
            selectedOption = systemCache.size() - 1;
            pageStart = Math.max(systemCache.size() - 5, 0);
        }
    }

    @Override
    public void runExtraDeactivationActions() {
    }

    /**
     * Walks the sorted keys and returns the one at position selectedOption.
     */
    public int getRealSystem() {
        int x = 0;
        int realSystem = 0;
        ArrayList<Integer> systems = new ArrayList<Integer>();
        systems.addAll(systemCache.keySet());
        Collections.sort(systems);
        for (Integer system : systems) {
            if (x == selectedOption) {
                realSystem = system;
                break;
            }
            x++;
        }

        // The last position is reported as -1 instead of its key. With keys 1, 4 and 9,
        // selectedOption 1 gives 4 and selectedOption 2 gives -1. That is also what the activation
        // fallback selects. An index outside the list ends the loop with x equal to the size, so 0
        // is returned.
        if (x == (systemCache.size() - 1)) {
            realSystem = -1;
        }

        return realSystem;
    }

    public void setSystemSelection(int systemSelection) {
        // Out-of-range indexes are ignored. The window shifts by at most one row per call, so the
        // selection stays visible only when each call moves it by one.
        if (systemSelection >= 0 && systemSelection < systemCache.size()) {
            selectedOption = systemSelection;
            if (systemSelection > (pageStart + 4)) {
                pageStart++;
            } else if (systemSelection < pageStart) {
                pageStart--;
            }
        }
    }

    @Override
    public void handleInput(int keyCode, InputOptions inputOptions) {
        // A confirms the selection, while B and Back close the menu without changing the system.
        // The other buttons listed below are matched and do nothing.
        if (inputOptions.getAButton() == keyCode) {
            executeOption();
        } else if (inputOptions.getBButton() == keyCode) {
            deactivate();
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            deactivate();
        } else if (inputOptions.getXButton() == keyCode || inputOptions.getYButton() == keyCode) {

        } else if (inputOptions.getDownButton() == keyCode) {
            // Down stops at the last entry, and the window follows one row at a time. At
            // selectedOption 4 with pageStart 0, Down gives 5 and pageStart 1.
            if (selectedOption < (systemCache.size() - 1)) {
                selectedOption++;
                if (selectedOption > (pageStart + 4)) {
                    pageStart++;
                }
            }
        } else if (inputOptions.getUpButton() == keyCode) {
            // Up stops at index 0, and the window scrolls back when the selection moves above the
            // first visible row.
            if (selectedOption > 0) {
                selectedOption--;
                if (selectedOption < pageStart) {
                    pageStart--;
                }
            }
        } else if (inputOptions.getLeftButton() == keyCode
                || inputOptions.getRightButton() == keyCode) {
        } else if (inputOptions.getR1Button() == keyCode
                || inputOptions.getL1Button() == keyCode
                || KeyEvent.KEYCODE_BUTTON_L2 == keyCode) {
        } else if (inputOptions.getR3Click() == keyCode) {

        } else if (KeyEvent.KEYCODE_BUTTON_C == keyCode) {

        }

    }

    @Override
    public void handleTouchInput(TouchInputManager.TouchAction detectedAction, int x, int y) {
        // The touch coordinates are not used, so a tap anywhere confirms. Swipes down and up move
        // the selection like the Down and Up keys, and a left swipe closes the menu like B.
        switch (detectedAction) {
            case TAP:
                executeOption();
                break;
            case SWIPE_DOWN:
                if (selectedOption < (systemCache.size() - 1)) {
                    selectedOption++;
                    if (selectedOption > (pageStart + 4)) {
                        pageStart++;
                    }
                }
                break;
            case SWIPE_LEFT:
                deactivate();
                break;
            case SWIPE_UP:
                if (selectedOption > 0) {
                    selectedOption--;
                    if (selectedOption < pageStart) {
                        pageStart--;
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        PaintUtilities pu = new PaintUtilities();
        pu.getNewPaint();
        pu.setColor(Color.WHITE);
        // The white rounded rectangle is one to two pixels larger on each side than the black one
        // drawn over it, which leaves a thin white border.
        RectF dimensions = new RectF(400, 438, 502, 642);
        canvas.drawRoundRect(dimensions, 20, 20, pu.paint);

        pu.setColor(Color.WHITE);
        // The vertical line is drawn before the black panel at the end. That panel covers x 445 to
        // 450, so only a strip to its right stays visible.
        canvas.drawRect(new Rect(445, 0, 452, 1080), pu.paint);
        pu.setColor(Color.BLACK);
        RectF innerDimensions = new RectF(400, 440, 500, 640);
        canvas.drawRoundRect(innerDimensions, 20, 20, pu.paint);

        DisplayUtilities du = new DisplayUtilities();

        BitmapDrawable buttonA = (BitmapDrawable) Nostalgia.getAppContext().getResources().getDrawable(du.getAButton());
        // The A button icon sits inside the rounded box to the right of the list panel.
        buttonA.setBounds(455, 520, 495, 560);
        buttonA.draw(canvas);
        // The tap prompt is right-aligned so that its right edge ends at x 1715, whatever the
        // width of the translated string.
        if (Nostalgia.isTouching()) {
            pu.setLightOptionPaint();
            Rect bounds = new Rect();
            String prompt = Nostalgia.getAppContext().getString(R.string.button_tap_select);
            pu.paint.getTextBounds(prompt, 0, prompt.length(), bounds);
            canvas.drawText(prompt, 1715 - bounds.width(), 1045, pu.paint);
            // The colour is reset to black so that the list panel below is black after the light
            // prompt paint.
            pu.setColor(Color.BLACK);
        }

        // The panel covers the left part of the shapes drawn above.
        canvas.drawRect(new Rect(0, 0, 450, 1080), pu.paint);
        int x = 0;
        ArrayList<Integer> systems = new ArrayList<Integer>();
        systems.addAll(systemCache.keySet());
        Collections.sort(systems);

        for (Integer system : systems) {
            // Only the five positions from pageStart are drawn, and each row is 200 pixels tall.
            // With pageStart 3, position 5 is row 2.
            if (x >= pageStart && x < (pageStart + 5)) {
                if (x == selectedOption) {
                    GradientDrawable highlight = new GradientDrawable();
                    highlight.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                    // The highlight fades from white to transparent toward the right.
                    highlight.setColors(new int[] { Color.WHITE, Color.WHITE, Color.TRANSPARENT });
                    highlight.setAlpha(255);
                    // For row 2 the highlight spans y 430 to 630 across the full panel width.
                    highlight.setBounds(0, 30 + ((x - pageStart) * 200), 450, 230 + ((x - pageStart) * 200));
                    highlight.draw(canvas);
                    // The selected image is drawn further left and higher than the unselected
                    // ones, at x 25 and y 100 plus the row offset.
                    canvas.drawBitmap(systemCache.get(system).get(1), 25, 100 + ((x - pageStart) * 200), pu.paint);
                } else {
                    canvas.drawBitmap(systemCache.get(system).get(0), 100, 50 + ((x - pageStart) * 200), pu.paint);
                }
            }
            x++;
        }
    }
}
