/*
 * Presents every fetch operation as a vertical list, moves a highlight with controller keys or
 * swipes, and on selection pushes one or more FetchIgnoreMenu instances onto the shared menu
 * stack. Activation fills the list from the enum values and resets the highlight, but only when
 * the currently selected system has a non-empty ROM path; otherwise the menu deactivates at once.
 * For the REFRESH_ALL, MISSING_ALL and ALL_ALL operations, one FetchIgnoreMenu is built per system
 * whose ROM directory directly holds a file, and each is bound to that system before activation.
 * draw paints a fixed 1920x1080 screen with a title, centred options, a gradient behind the
 * highlighted one and button hints that depend on whether touch input is active.
 */
package com.zalviria.nostalgia.configurator.menus;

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
import com.zalviria.nostalgia.browser.PaintUtilities;
import com.zalviria.nostalgia.configurator.ConfigActivity;
import com.zalviria.nostalgia.dataobjects.FetchOperationEnum;
import com.zalviria.nostalgia.dataobjects.GameDetails;
import com.zalviria.nostalgia.dataobjects.InputOptions;
import com.zalviria.nostalgia.dataobjects.SystemConfiguration;
import com.zalviria.nostalgia.dataobjects.TouchInputManager;
import com.zalviria.nostalgia.logger.NostalgiaLogger;
import com.zalviria.nostalgia.menu.NostalgiaMenu;

import java.io.File;
import java.util.ArrayList;

public class FetchTypeMenu extends NostalgiaMenu {

    private static final NostalgiaLogger LOGGER = new NostalgiaLogger("FetchTypeMenu", false);

    /**
     * Index into options, kept within 0..options.size()-1 by the up and down handlers and reset to
     * 0 on each successful activation.
     */
    private int selectedOption = 0;
    /**
     * Holds the enum values in declaration order, so a value's position is both its selection
     * index and its drawn row.
     */
    private ArrayList<FetchOperationEnum.FetchOperation> options = new ArrayList<>();
    private GameDetails gameDetails;
    private ConfigActivity configActivity;

    public FetchTypeMenu(ConfigActivity configActivity) {
        this.configActivity = configActivity;
    }

    private void declareOptions() {
        // Clearing first keeps repeated activations from appending a second copy of every
        // operation.
        options.clear();
        for (FetchOperationEnum.FetchOperation fetchOperation: FetchOperationEnum.FetchOperation.values()) {
            options.add(fetchOperation);
        }
    }

    private void executeOption() {
        FetchIgnoreMenu fetchIgnoreMenu = null;
        // REFRESH, MISSING and ALL push a single FetchIgnoreMenu without calling
        // setSystemConfiguration, while the three _ALL cases loop over every system.
        switch (options.get(selectedOption)) {
            case REFRESH:
                fetchIgnoreMenu = new FetchIgnoreMenu(
                        configActivity,
                        options.get(selectedOption)
                );
                fetchIgnoreMenu.activate(menuStack);
                break;
            case REFRESH_ALL:
                // Each system that passes isRomPathValid gets its own menu, activated in list
                // order, so three valid systems mean three FetchIgnoreMenu activations from one
                // press; systems that fail the check are skipped silently.
                for (SystemConfiguration systemConfiguration : configActivity.getSystemConfigurations()) {
                    if (isRomPathValid(systemConfiguration)) {
                        fetchIgnoreMenu = new FetchIgnoreMenu(
                                configActivity,
                                options.get(selectedOption)
                        );
                        fetchIgnoreMenu.setSystemConfiguration(systemConfiguration);
                        fetchIgnoreMenu.activate(menuStack);
                    }
                }
                break;
            case MISSING:
                fetchIgnoreMenu = new FetchIgnoreMenu(
                        configActivity,
                        options.get(selectedOption)
                );
                fetchIgnoreMenu.activate(menuStack);
                break;
            case MISSING_ALL:
                for (SystemConfiguration systemConfiguration : configActivity.getSystemConfigurations()) {
                    if (isRomPathValid(systemConfiguration)) {
                        fetchIgnoreMenu = new FetchIgnoreMenu(
                                configActivity,
                                options.get(selectedOption)
                        );
                        fetchIgnoreMenu.setSystemConfiguration(systemConfiguration);
                        fetchIgnoreMenu.activate(menuStack);
                    }
                }
                break;
            case ALL:
                fetchIgnoreMenu = new FetchIgnoreMenu(
                        configActivity,
                        options.get(selectedOption)
                );
                fetchIgnoreMenu.activate(menuStack);
                break;
            case ALL_ALL:
                for (SystemConfiguration systemConfiguration : configActivity.getSystemConfigurations()) {
                    if (isRomPathValid(systemConfiguration)) {
                        fetchIgnoreMenu = new FetchIgnoreMenu(
                                configActivity,
                                options.get(selectedOption)
                        );
                        fetchIgnoreMenu.setSystemConfiguration(systemConfiguration);
                        fetchIgnoreMenu.activate(menuStack);
                    }
                }
                break;
        }
    }

    // A ROM path is valid when it exists and directly contains at least one file
    private boolean isRomPathValid(SystemConfiguration systemConfiguration) {
        // A null path or one that does not exist on disk is rejected before any listing is
        // attempted.
        if (systemConfiguration.getRomPath() == null || !(new File(systemConfiguration.getRomPath())).exists()) {
            return false;
        }
        // File.listFiles returns null when the path is not a directory or cannot be read, so a
        // path naming a plain file also ends up returning false.
        File[] children = (new File(systemConfiguration.getRomPath())).listFiles();
        if (children == null || children.length <= 0) {
            return false;
        }
        else {
            try {
                // Only direct children are checked: a folder holding only subfolders returns
                // false, while one loose file anywhere at the top level returns true straight
                // away.
                for (File file : children) {
                    if (!file.isDirectory())
                        return true;
                }
                return false;
            }
            catch (Exception ex) {
                LOGGER.error("The directory " + systemConfiguration.getRomPath() + " threw an exception");
                LOGGER.error(ex);
                return false;
            }
        }
    }

    @Override
    public void runExtraActivationActions() {
        // The check uses the system at configActivity.selectedSystem and only tests for an empty
        // string; an empty path closes the menu without rebuilding the options.
        if (!configActivity.getSystemConfigurations().get(configActivity.selectedSystem).getRomPath().isEmpty()) {
            declareOptions();
            selectedOption = 0;
        }
        else {
            deactivate();
        }
    }

    @Override
    public void runExtraDeactivationActions() {

    }

    @Override
    public void handleInput(int keyCode, InputOptions controllerConfig) {
        // A runs the highlighted option, and B or the Android back key closes the menu; the
        // remaining button branches intentionally do nothing here.
        if (controllerConfig.getAButton() == keyCode) {
            executeOption();
        }
        else if (controllerConfig.getBButton() == keyCode) {
            deactivate();
        }
        else if (KeyEvent.KEYCODE_BACK == keyCode) {
            deactivate();
        }
        else if (controllerConfig.getXButton() == keyCode) {
        }
        else if (controllerConfig.getYButton() == keyCode) {
        }
        else if (controllerConfig.getDownButton() == keyCode) {
            // The highlight stops at the ends rather than wrapping: with six options, pressing
            // down on index 5 leaves it at 5.
            if (selectedOption < options.size() - 1) {
                selectedOption++;
            }
        }
        else if (controllerConfig.getUpButton() == keyCode) {
            if (selectedOption > 0) {
                selectedOption--;
            }
        }
        else if (controllerConfig.getLeftButton() == keyCode) {
        }
        else if (controllerConfig.getRightButton() == keyCode) {
        }
        else if (controllerConfig.getR1Button() == keyCode) {
        }
        else if (controllerConfig.getL1Button() == keyCode) {
        }
        else if (KeyEvent.KEYCODE_BUTTON_L2 == keyCode) {
        }
        else if (controllerConfig.getR3Click() == keyCode) {
        }
        else if (KeyEvent.KEYCODE_BUTTON_C == keyCode) {
        }
    }

    @Override
    public void handleTouchInput(TouchInputManager.TouchAction detectedAction, int x, int y) {
        // A tap runs the highlighted option whatever the x and y coordinates are; swipes up and
        // down move the highlight with the same clamping as the keys, and a left swipe backs out.
        switch (detectedAction) {
            case TAP:
                executeOption();
                break;
            case SWIPE_DOWN:
                if (selectedOption < options.size() - 1) {
                    selectedOption++;
                }
                break;
            case SWIPE_LEFT:
                deactivate();
                break;
            case SWIPE_UP:
                if (selectedOption > 0) {
                    selectedOption--;
                }
                break;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        PaintUtilities pu = new PaintUtilities();
        pu.setTransparentColor(Color.BLACK);
        // The whole 1920x1080 area is filled with the colour set through setTransparentColor
        // before anything else is drawn on top.
        Rect r = new Rect(0, 0, 1920,  1080);
        canvas.drawRect(r, pu.paint);

        Rect tmpRect = new Rect();
        int textPosY, textPosX;
        pu.setTitleUnderlinePaint();

        final String title = Nostalgia.getAppContext().getString(R.string.fetch_opt_prompt);
        pu.paint.getTextBounds(title, 0, title.length(), tmpRect);
        // Horizontal centring uses half the 1920 width: a title whose bounds end at 400 px starts
        // at x = 960 - 200 = 760.
        textPosX = 960- tmpRect.right /2;
        textPosY = 200;
        canvas.drawText(title, textPosX, textPosY, pu.paint);

        int posY = 0;
        pu.setOptionPaint();
        for (FetchOperationEnum.FetchOperation fetchOperation: options) {
            pu.paint.getTextBounds(fetchOperation.getPrompt(), 0, fetchOperation.getPrompt().length(), tmpRect);
            textPosX = 960 - tmpRect.right /2;
            // Rows begin at baseline y = 300 and step 100 px, so the third option (posY 2) sits at
            // y = 500; posY also serves as the index compared against selectedOption.
            textPosY = 300 + posY * 100;
            int rightPos = 960 + tmpRect.right /2;
            if (posY == selectedOption) {
                int[] gradientColors = new int[]{Color.WHITE, Color.TRANSPARENT};
                GradientDrawable gradient = new GradientDrawable();
                gradient.setColors(gradientColors);
                gradient.setAlpha(255);
                gradient.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                // The highlight box extends 10 px beyond the text on each side and runs from 30 px
                // above the baseline to 10 px below it, fading from white to transparent left to
                // right.
                gradient.setBounds(textPosX - 10, textPosY - 30, rightPos + 10, textPosY + 10);
                gradient.draw(canvas);
            }
            pu.paint.getTextBounds(fetchOperation.getPrompt(), 0, fetchOperation.getPrompt().length(), tmpRect);
            canvas.drawText(fetchOperation.getPrompt(), textPosX, textPosY, pu.paint);
            posY++;
        }

        pu.setLightTextPaint();

        // In touch mode the back label is centred at x = 295, the midpoint of the swipe image
        // spanning 145..445, and the tap-to-select label is right-aligned so it ends at x = 1715.
        if (Nostalgia.isTouching()) {
            pu.setLightOptionPaint();
            Drawable drawable = (BitmapDrawable) Nostalgia.getAppContext().getResources().getDrawable(R.drawable.swipe_left_red);
            drawable.setBounds(145, 1000, 445, 1070);
            drawable.draw(canvas);
            final String goBack = Nostalgia.getAppContext().getString(R.string.button_back);
            Rect rect = new Rect();
            pu.paint.getTextBounds(goBack, 0, goBack.length(), rect);
            canvas.drawText(goBack, 295 - rect.right /2, 1045, pu.paint);
            final String select = Nostalgia.getAppContext().getString(R.string.button_tap_select);
            pu.paint.getTextBounds(select, 0, select.length(), rect);
            canvas.drawText(select, 1715 - rect.width(), 1045, pu.paint);
        }
        else {
            // Without touch, two icons supplied by DisplayUtilities are stacked at y 975 and 1020,
            // each with its label drawn 10 px to the right at x = 195.
            Drawable drawable = (BitmapDrawable) Nostalgia.getAppContext().getResources().getDrawable(new DisplayUtilities().getOButton());
            drawable.setBounds(145, 975, 185, 1015);
            drawable.draw(canvas);

            canvas.drawText(
                    Nostalgia.getAppContext().getString(R.string.button_select),
                    195,
                    1000,
                    pu.paint
            );

            drawable = (BitmapDrawable) Nostalgia.getAppContext().getResources().getDrawable(new DisplayUtilities().getAButton());
            drawable.setBounds(145, 1020, 185, 1060);
            drawable.draw(canvas);

            canvas.drawText(Nostalgia.getAppContext().getString(R.string.button_back), 195, 1045, pu.paint);
        }
    }
}
