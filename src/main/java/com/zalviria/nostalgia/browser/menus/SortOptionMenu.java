/*
 * Full-screen picker for the game-list sort order: a vertical list of every SortEnum.SortType over
 * a dimmed screen. Key presses and up/down swipes move selectedOption within the list. Confirming
 * with A or a tap passes the chosen type to nostalgiaActivity.sortGameList and then deactivates
 * the menu. B, Back or a left swipe close it without sorting. draw reads the same selectedOption
 * to place the highlight, and every activation resets it to the first entry.
 */
package com.zalviria.nostalgia.browser.menus;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;

import com.zalviria.nostalgia.Nostalgia;
import com.zalviria.nostalgia.R;
import com.zalviria.nostalgia.browser.DisplayUtilities;
import com.zalviria.nostalgia.browser.NostalgiaActivity;
import com.zalviria.nostalgia.browser.PaintUtilities;
import com.zalviria.nostalgia.dataobjects.InputOptions;
import com.zalviria.nostalgia.dataobjects.SortEnum;
import com.zalviria.nostalgia.dataobjects.TouchInputManager;
import com.zalviria.nostalgia.logger.NostalgiaLogger;
import com.zalviria.nostalgia.menu.NostalgiaMenu;

import java.util.ArrayList;

public class SortOptionMenu extends NostalgiaMenu {

    private static final NostalgiaLogger LOGGER = new NostalgiaLogger("SortOptionMenu", false);
    private NostalgiaActivity nostalgiaActivity;
    /**
     * Index into options of the highlighted sort type; the navigation checks keep it between 0 and
     * options.size() - 1.
     */
    private int selectedOption = 0;

    /**
     * Filled once by the constructor in the declaration order of SortType.values(), which is also
     * the on-screen order.
     */
    private ArrayList<SortEnum.SortType> options = new ArrayList<SortEnum.SortType>();

    public SortOptionMenu(NostalgiaActivity nostalgiaActivity) {
        this.nostalgiaActivity = nostalgiaActivity;
        declareOptions();
    }

    /**
     * Appends to options rather than replacing it, so it relies on being called only from the
     * constructor; a second call would list each sort type twice.
     */
    private void declareOptions() {
        selectedOption = 0;
        for (SortEnum.SortType sort : SortEnum.SortType.values()) {
            options.add(sort);
        }
    }

    @Override
    public void runExtraActivationActions() {
        // Each time the menu is shown, the highlight starts on the first sort type, whatever was
        // chosen last time.
        selectedOption = 0;

    }

    @Override
    public void runExtraDeactivationActions() {

    }

    @Override
    public void handleInput(int keycode, InputOptions inputOptions) {

        // A applies the highlighted sort and closes the menu; keys whose branch is empty are
        // consumed without effect.
        if (inputOptions.getAButton() == keycode) {
            nostalgiaActivity.sortGameList(options.get(selectedOption));
            deactivate();

            // B
        } else if (inputOptions.getBButton() == keycode) {
            deactivate();
            // Back
        } else if (KeyEvent.KEYCODE_BACK == keycode) {
            deactivate();
        }
        // X / Y
        else if (inputOptions.getXButton() == keycode
                || inputOptions.getYButton() == keycode) {
        }
        // Down
        else if (inputOptions.getDownButton() == keycode) {
            // Stops at the last entry instead of wrapping: with four sort types, pressing down at
            // index 3 leaves it at 3.
            if (selectedOption < (options.size() - 1)) {
                selectedOption++;
            }
        }
        // Up
        else if (inputOptions.getUpButton() == keycode) {
            if (selectedOption > 0) {
                selectedOption--;
            }
        }
        // Left
        else if (inputOptions.getLeftButton() == keycode) {
        }
        // Right
        else if (inputOptions.getRightButton() == keycode) {
        }
        // R1 / L1
        else if (inputOptions.getR1Button() == keycode
                || inputOptions.getL1Button() == keycode) {
            // Left Trigger / R3
        } else if (KeyEvent.KEYCODE_BUTTON_L2 == keycode
                || inputOptions.getR3Click() == keycode) {
        }
        // C button
        else if (KeyEvent.KEYCODE_BUTTON_C == keycode) {

        }

    }

    @Override
    public void handleTouchInput(TouchInputManager.TouchAction detectedAction, int x, int y) {
        switch (detectedAction) {
            case TAP:
                // A tap anywhere confirms the highlighted entry; the tap coordinates are not used
                // to pick a row.
                nostalgiaActivity.sortGameList(options.get(selectedOption));
                deactivate();
                break;
            case SWIPE_DOWN:
                if (selectedOption < (options.size() - 1)) {
                    selectedOption++;
                }
                break;
            // Swiping left is the touch equivalent of B and closes the menu without sorting.
            case SWIPE_LEFT:
                deactivate();
                break;
            case SWIPE_UP:
                if (selectedOption > 0) {
                    selectedOption--;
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

        pu.setTransparentColor(Color.BLACK);

        // Covers a 1920x1080 area with translucent black so the browser behind shows through
        // dimmed; all coordinates in this method assume that canvas size.
        canvas.drawRect(new Rect(0, 0, 1920, 1080), pu.paint);

        pu.setTitleUnderlinePaint();

        int padding = 10;

        Rect bounds = new Rect();
        String sortPrompt = Nostalgia.getAppContext().getString(R.string.sort_prompt);

        pu.paint.getTextBounds(sortPrompt, 0, sortPrompt.length(), bounds);
        // Centres the title on x = 960 by shifting it left by half the measured text width
        // (bounds.right).
        canvas.drawText(sortPrompt, 960 - (bounds.right / 2), 200, pu.paint);

        int yPos = 0;
        for (SortEnum.SortType sortName : options) {

            pu.setOptionPaint();
            pu.paint.getTextBounds(sortName.getPrompt(), 0, sortName.getPrompt().length(), bounds);

            int drawX = 960 - (bounds.right / 2);
            // Rows start at y = 300 and are 70 px apart, so the third entry (yPos 2) sits on the
            // baseline y = 440.
            int drawY = 300 + (yPos * 70);
            int drawRight = (bounds.right / 2) + 960;

            if (yPos == selectedOption) {
                GradientDrawable gradient = new GradientDrawable();
                int[] colorBlend = new int[]{Color.WHITE, Color.TRANSPARENT};

                gradient.setColors(colorBlend);
                gradient.setAlpha(255);
                gradient.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                // The highlight spans the text width plus 10 px padding on each side. It runs from
                // 30 px above the baseline to 10 px below it and fades from white on the left to
                // transparent on the right.
                gradient.setBounds(drawX - padding, drawY - 30, drawRight + padding, drawY + padding);
                gradient.draw(canvas);
            }

            pu.setOptionPaint();
            pu.paint.getTextBounds(sortName.getPrompt(), 0, sortName.getPrompt().length(), bounds);
            canvas.drawText(sortName.getPrompt(), drawX, drawY, pu.paint);
            yPos++;
        }

        // In touch mode the footer shows the swipe-left back hint and the tap-to-select hint;
        // otherwise it shows controller button icons with their labels.
        if (Nostalgia.isTouching()) {
            // touch back
            pu.setLightOptionPaint();
            BitmapDrawable swipeBackIcon = (BitmapDrawable) Nostalgia.getAppContext().getResources().getDrawable(R.drawable.swipe_left_red);
            swipeBackIcon.setBounds(145, 1000, 445, 1070);
            swipeBackIcon.draw(canvas);

            String backText = Nostalgia.getAppContext().getString(R.string.button_back);
            Rect textBounds = new Rect();
            pu.paint.getTextBounds(backText, 0, backText.length(), textBounds);
            canvas.drawText(backText, 295 - (textBounds.right / 2), 1045, pu.paint);
            // touch select
            String menuText = Nostalgia.getAppContext().getString(R.string.button_tap_select);
            pu.paint.getTextBounds(menuText, 0, menuText.length(), textBounds);
            // Right-aligns the tap hint so that it ends at x = 1715.
            canvas.drawText(menuText, 1715 - textBounds.width(), 1045, pu.paint);
        } else {
            // Draw the O button
            BitmapDrawable oButton = (BitmapDrawable) Nostalgia.getAppContext().getResources().getDrawable(new DisplayUtilities().getOButton());
            oButton.setBounds(145, 975, 185, 1015);
            oButton.draw(canvas);
            // Draw the select command
            String sortCommand = Nostalgia.getAppContext().getString(R.string.button_select);
            canvas.drawText(sortCommand, 195, 1000, pu.paint);
            // Draw the A Button
            BitmapDrawable aButton = (BitmapDrawable) Nostalgia.getAppContext().getResources().getDrawable(new DisplayUtilities().getAButton());
            aButton.setBounds(145, 1020, 185, 1060);
            aButton.draw(canvas);
            String cancelText = Nostalgia.getAppContext().getString(R.string.button_back);
            canvas.drawText(cancelText, 195, 1045, pu.paint);

        }

    }
}
