/*
 * Shows a full-screen list of strings taken from the ignore list of the currently selected
 * system's configuration, and lets the user pick one to pass to the activity's restoreExtension.
 * Controller keys and touch swipes move a cursor through a window of up to ten visible rows, and
 * draw repaints that window from the shared selectedOption and pageStart fields. Confirming a
 * choice sets the pause flag, which blocks all further input until the menu is activated again and
 * runExtraActivationActions clears it. The hint bar at the bottom switches between touch and
 * controller artwork.
 */
package com.zalviria.nostalgia.browser.menus;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;

import com.zalviria.nostalgia.Nostalgia;
import com.zalviria.nostalgia.R;
import com.zalviria.nostalgia.browser.DisplayUtilities;
import com.zalviria.nostalgia.browser.NostalgiaActivity;
import com.zalviria.nostalgia.browser.PaintUtilities;
import com.zalviria.nostalgia.dataobjects.GameDetails;
import com.zalviria.nostalgia.dataobjects.InputOptions;
import com.zalviria.nostalgia.dataobjects.TouchInputManager;
import com.zalviria.nostalgia.logger.NostalgiaLogger;
import com.zalviria.nostalgia.menu.NostalgiaMenu;

import java.util.ArrayList;

public class RestoreSelectionMenu extends NostalgiaMenu {

    private static final NostalgiaLogger LOGGER = new NostalgiaLogger(RestoreSelectionMenu.class.getSimpleName(), false);
    private NostalgiaActivity nostalgiaActivity;

    /**
     * Index into options of the highlighted row; it is kept in the range 0 to options.size() - 1
     * by the up and down handlers.
     */
    private int selectedOption = 0;
    /**
     * Index of the first row drawn; the handlers keep selectedOption within pageStart to pageStart
     * + 9 so the cursor stays on screen.
     */
    private int pageStart = 0;
    private ArrayList<String> options = new ArrayList<String>();

    /**
     * Set once a restore has been requested, so that repeated A presses or taps cannot queue a
     * second restore while the menu is still open.
     */
    private boolean pause = false;

    public RestoreSelectionMenu(NostalgiaActivity nostalgiaActivity, GameDetails gameDetails) {
        this.nostalgiaActivity = nostalgiaActivity;
        declareOptions(gameDetails);
    }

    /**
     * Appends every ignore-list entry in order, keeping duplicates as separate rows; options is
     * never cleared here, so each call adds to what is already present.
     */
    private void declareOptions(GameDetails gameDetails) {
        selectedOption = 0;
        for(String s : nostalgiaActivity.mm.configs.get(nostalgiaActivity.mm.selectedSystem).getIgnoreList()) {
            options.add(s);
        }
    }

    @Override
    public void runExtraActivationActions() {
        // Re-activation starts at the top of the list and re-enables input after an earlier
        // restore paused it.
        selectedOption = 0;
        pageStart = 0;
        pause = false;
    }

    @Override
    public void runExtraDeactivationActions() {
    }

    private void pause() {
        pause = true;
    }

    @Override
    public void handleInput(int keyCode, InputOptions inputOptions) {
        if(!pause) {
            if (inputOptions.getAButton() == keyCode) {
                // Passes the highlighted string itself, not its index, then pauses the menu
                // instead of closing it.
                nostalgiaActivity.restoreExtension(options.get(selectedOption));
                pause();
            } else if (inputOptions.getBButton() == keyCode) {
                deactivate();
            } else if (KeyEvent.KEYCODE_BACK == keyCode) {
                deactivate();
            } else if (inputOptions.getXButton() == keyCode) {

            } else if (inputOptions.getYButton() == keyCode) {

            } else if (inputOptions.getDownButton() == keyCode) {
                // Selection stops at the last entry; the window scrolls only once the cursor
                // passes its tenth row, e.g. pageStart 0 and selectedOption 9 → 10 gives pageStart
                // 1, showing rows 1 to 10.
                if (selectedOption < (options.size() - 1)) {
                    ++selectedOption;
                }
                if (selectedOption > (pageStart + 9)) {
                    ++pageStart;
                }
            } else if (inputOptions.getUpButton() == keyCode) {
                // Mirror of the down case: moving above the first visible row pulls the window
                // back by one, e.g. pageStart 3 and selectedOption 3 → 2 gives pageStart 2.
                if (selectedOption > 0) {
                    --selectedOption;
                }
                if (selectedOption < pageStart) {
                    --pageStart;
                }
            } else if (inputOptions.getLeftButton() == keyCode) {

            } else if (inputOptions.getRightButton() == keyCode) {

            } else if (inputOptions.getR1Button() == keyCode) {

            } else if (inputOptions.getL1Button() == keyCode) {

            } else if (KeyEvent.KEYCODE_BUTTON_L2 == keyCode) {

            } else if (inputOptions.getR3Click() == keyCode) {

            } else if (KeyEvent.KEYCODE_BUTTON_C == keyCode) {

            }
        }
    }

    @Override
    public void handleTouchInput(TouchInputManager.TouchAction detectedAction, int eventX, int eventY) {
        // Touch follows the same rules as the keys: swipes move the cursor or close the menu, and
        // a tap anywhere restores the highlighted entry.
        if(!pause) {
            switch (detectedAction) {
                case SWIPE_UP:
                    if (selectedOption > 0) {
                        --selectedOption;
                    }
                    if (selectedOption < pageStart) {
                        --pageStart;
                    }
                    break;

                case SWIPE_DOWN:
                    if (selectedOption < (options.size() - 1)) {
                        ++selectedOption;
                    }
                    if (selectedOption > (pageStart + 9)) {
                        ++pageStart;
                    }
                    break;

                case SWIPE_LEFT:
                    deactivate();
                    break;

                case SWIPE_RIGHT:
                    //nothing to do
                    break;

                case TAP:
                    nostalgiaActivity.restoreExtension(options.get(selectedOption));
                    pause();
                    break;
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {

        PaintUtilities pu = new PaintUtilities();
        pu.getNewPaint();

        pu.setTransparentColor(Color.BLACK);
        // Layout uses fixed 1920x1080 coordinates; this darkens the whole frame behind the menu.
        canvas.drawRect(new Rect(0, 0, 1920, 1080), pu.paint);

        pu.setTitleUnderlinePaint();
        Rect textBounds = new Rect();
        String text = Nostalgia.getAppContext().getString(R.string.game_opt_restore_prompt);
        pu.paint.getTextBounds(text, 0, text.length(), textBounds);

        // Centres the prompt on x = 960, half the 1920 width, by shifting left by half the
        // measured text width.
        canvas.drawText(text, 960 - (textBounds.right / 2), 200, pu.paint);

        // Draws at most ten rows, fewer when the list ends before pageStart + 10.
        for(int i = pageStart; i < Math.min(pageStart + 10, options.size()); ++i) {

            pu.setOptionPaint();

            Rect bounds = new Rect();
            pu.paint.getTextBounds(options.get(i), 0, options.get(i).length(), bounds);

            int optionBoundLeft = 960 - (bounds.right / 2);
            // Rows are 70 px apart from y = 300, so the tenth visible row sits at 300 + 9 × 70 =
            // 930.
            int optionBoundTop = 300+((i - pageStart) * 70);
            int optionBoundRight = 960 + (bounds.right / 2);

            if (i == selectedOption) {
                GradientDrawable cursorGradient = new GradientDrawable();
                cursorGradient.setColors(new int[]{Color.WHITE, Color.TRANSPARENT});
                cursorGradient.setAlpha(255);
                cursorGradient.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                // The highlight extends 10 px past each side of the centred text and from 30 px
                // above to 10 px below the baseline, fading from white to transparent.
                cursorGradient.setBounds(optionBoundLeft - 10, optionBoundTop - 30, optionBoundRight + 10, optionBoundTop + 10);
                cursorGradient.draw(canvas);
            }

            pu.paint.getTextBounds(options.get(i), 0, options.get(i).length(), bounds);
            canvas.drawText(options.get(i), optionBoundLeft, optionBoundTop, pu.paint);
        }

        // The scrollbar appears only when the list is longer than the ten-row window.
        if(options.size() > 10) {
            // Thumb length is the visible fraction of a 700 px track; with 20 entries it is 700 /
            // 20 × 10 = 350 px, and its offset is (700 − 350) / 20 = 17.5 px per selected index,
            // so index 19 places it at 332.5 px below y = 270.
            float optionSize = (700f / options.size()) * 10f;
            float optionPos = ((700f - optionSize) / options.size()) * selectedOption;

            GradientDrawable scrollbarGradient = new GradientDrawable();
            scrollbarGradient.setColors(new int[]{Color.WHITE, Color.TRANSPARENT});
            scrollbarGradient.setAlpha(255);
            scrollbarGradient.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
            scrollbarGradient.setBounds(1500, Math.round(270 + optionPos), 1560, Math.round(270 + optionPos + optionSize));
            scrollbarGradient.draw(canvas);
        }

        pu.setLightTextPaint();

        // Touch mode shows a swipe-left back graphic and a tap hint; otherwise controller button
        // icons are drawn with their labels.
        if(Nostalgia.isTouching()) {
            pu.setLightOptionPaint();

            Drawable backButton = (BitmapDrawable) Nostalgia.getAppContext().getResources().getDrawable(R.drawable.swipe_left_red);
            backButton.setBounds(145, 1000, 445, 1070);
            backButton.draw(canvas);
            String backButtonText = Nostalgia.getAppContext().getString(R.string.button_back);
            Rect backButtonTextBounds = new Rect();
            pu.paint.getTextBounds(backButtonText, 0, backButtonText.length(), backButtonTextBounds);
            canvas.drawText(backButtonText, 295 - backButtonTextBounds.right/2, 1045, pu.paint);


            String aButtonText = Nostalgia.getAppContext().getString(R.string.button_tap_select);
            pu.paint.getTextBounds(aButtonText, 0, aButtonText.length(), backButtonTextBounds);
            // Right-aligns the tap hint so it ends at x = 1715.
            canvas.drawText(aButtonText, 1715 - backButtonTextBounds.width(), 1045, pu.paint);


        } else {
            // Button icons come from DisplayUtilities, and each label is drawn 10 px to the right
            // of its 40 px icon.
            Drawable oButton = (BitmapDrawable) Nostalgia.getAppContext().getResources().getDrawable(new DisplayUtilities().getOButton());
            oButton.setBounds(145, 975, 185, 1015);
            oButton.draw(canvas);
            canvas.drawText(Nostalgia.getAppContext().getString(R.string.button_select), 195, 1000, pu.paint);

            Drawable xButton = (BitmapDrawable) Nostalgia.getAppContext().getResources().getDrawable(new DisplayUtilities().getAButton());
            xButton.setBounds(145, 1020, 185, 1060);
            xButton.draw(canvas);
            canvas.drawText(Nostalgia.getAppContext().getString(R.string.button_back), 195, 1045, pu.paint);
        }

    }

}
