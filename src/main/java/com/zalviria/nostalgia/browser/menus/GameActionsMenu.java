/*
 * Shows a per-game action menu over the browser, drawn on a fixed 1920x1080 canvas. Each
 * activation rebuilds the option list from the GameAction values, and key presses or touch
 * gestures move a selection index through that list and run the chosen entry. Some actions toggle
 * and save game metadata and then close the menu. Others push a child menu onto the same menu
 * stack or call back into NostalgiaActivity. setGameDetails must be called before activation,
 * because building the options and drawing both read the game details.
 */
package com.zalviria.nostalgia.browser.menus;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.widget.Toast;

import com.zalviria.nostalgia.Nostalgia;
import com.zalviria.nostalgia.R;
import com.zalviria.nostalgia.SystemValidator;
import com.zalviria.nostalgia.browser.DisplayUtilities;
import com.zalviria.nostalgia.browser.NostalgiaActivity;
import com.zalviria.nostalgia.browser.PaintUtilities;
import com.zalviria.nostalgia.browser.Validator;
import com.zalviria.nostalgia.dataobjects.GameActionsEnum.GameAction;
import com.zalviria.nostalgia.dataobjects.GameDetails;
import com.zalviria.nostalgia.dataobjects.InputOptions;
import com.zalviria.nostalgia.dataobjects.TouchInputManager;
import com.zalviria.nostalgia.logger.NostalgiaLogger;
import com.zalviria.nostalgia.menu.NostalgiaMenu;

import java.util.ArrayList;
import java.util.Locale;

public class GameActionsMenu extends NostalgiaMenu {
    private static final NostalgiaLogger LOGGER = new NostalgiaLogger(GameActionsMenu.class.getSimpleName(),
            false);
    private NostalgiaActivity nostalgiaActivity;
    /**
     * Index into options; the input handlers keep it between 0 and options.size() - 1, and
     * declareOptions resets it to 0.
     */
    private int selectedOption = 0;
    private ArrayList<GameAction> options = new ArrayList<>();
    private GameDetails gameDetails;
    /**
     * Set after an extension is ignored; while true, both input handlers return at once, until the
     * next activation clears it.
     */
    private boolean pause = false;
    /**
     * Evaluated once when the menu is constructed, so a later change in the offline token is not
     * seen by this instance.
     */
    private boolean isPurchased = new Validator().validateOfflineToken();


    public GameActionsMenu(NostalgiaActivity nostalgiaActivity) {
        this.nostalgiaActivity = nostalgiaActivity;
    }


    /**
     * Options follow the declaration order of GameAction.values(); only RESTORE and OVERRIDE are
     * filtered, and every other action is always added.
     */
    private void declareOptions() {
        options.clear();
        for (GameAction action : GameAction.values()) {
            if (GameAction.RESTORE.equals(action)) {
                // RESTORE is offered only when the selected system's config has a non-null,
                // non-empty ignore list, so there is something to restore.
                if (nostalgiaActivity.mm.configs.get(nostalgiaActivity.mm.selectedSystem).getIgnoreList() != null &&
                        !nostalgiaActivity.mm.configs.get(nostalgiaActivity.mm.selectedSystem).getIgnoreList().isEmpty()) {
                    options.add(action);
                }
            } else if (GameAction.OVERRIDE.equals(action)) {
                // Same condition as the emulator line in draw, so that line appears exactly when
                // OVERRIDE is offered.
                if (isPurchased || (gameDetails.getSystem() != null && gameDetails.getSystem().equals(new SystemValidator().getDemoSystem()))) {
                    if (gameDetails.getEmulator() == null) {
                        // Fills in the default emulator name on the shared GameDetails so draw
                        // never shows a null emulator.
                        gameDetails.setEmulator(Nostalgia.getAppContext().getString(R.string.game_opt_default));
                    }
                    options.add(action);
                }
            } else {
                options.add(action);
            }
        }
        selectedOption = 0;
    }


    /**
     * Runs the action at selectedOption; options is never empty after declareOptions, because
     * unfiltered actions are always added.
     */
    private void executeOption() {
        switch (options.get(selectedOption)) {
            case FAVORITE:
                // Each toggle writes the game's metadata file first, then rewrites the system cache
                // from the metadata files before closing the menu.
                gameDetails.setFavorite(!gameDetails.isFavorite());
                gameDetails.getWriteThread().run();
                nostalgiaActivity.writeSystemCache();
                deactivate();
                break;
            case COMPLETE:
                gameDetails.setCompleted(!gameDetails.isCompleted());
                gameDetails.getWriteThread().run();
                nostalgiaActivity.writeSystemCache();
                deactivate();
                break;
            // This menu stays active here; the child menu is pushed on the same stack and works on
            // the same GameDetails.
            case OVERRIDE:
                EmulatorOverrideMenu emulatorOverrideMenu = new EmulatorOverrideMenu(nostalgiaActivity);
                emulatorOverrideMenu.setGameDetails(gameDetails);
                emulatorOverrideMenu.activate(menuStack);
                break;
            case FETCH:
                // The menu closes before the selection state is saved and the interactive fetch
                // starts.
                deactivate();
                nostalgiaActivity.saveSelectionState(false);
                nostalgiaActivity.fetchInteractively();
                break;
            // With no duplicates, the extension is taken from the last dot and lowercased with
            // Locale.US; with duplicates, the user picks in IgnoreSelectionMenu instead.
            case IGNORE:
                if (gameDetails.getDuplicates().isEmpty()) {
                    if (gameDetails.getFileName().contains(".")) {
                        String extension = gameDetails.getFileName().substring(
                                gameDetails.getFileName().lastIndexOf("."),
                                gameDetails.getFileName().length()).toLowerCase(Locale.US);
                        // Widens the extension for names with a ".0a" part: "Game.0A.Zip" gives
                        // ".zip" first, then ".0a.zip" because the lowercased name ends with it.
                        if (gameDetails.getFileName().toLowerCase(Locale.US).endsWith(".0a" + extension)) {
                            extension = ".0a" + extension;
                        }
                        nostalgiaActivity.ignoreExtension(extension);
                        // The menu stays on screen but ignores all input from here on, until it is
                        // activated again.
                        pause();
                    } else {
                        // A file name without a dot has no extension to ignore, so only a toast is
                        // shown.
                        Toast.makeText(Nostalgia.getAppContext(), Nostalgia.getAppContext().getString(R.string.alert_no_extension),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    IgnoreSelectionMenu ignoreSelectionMenu =
                            new IgnoreSelectionMenu(nostalgiaActivity, gameDetails);
                    ignoreSelectionMenu.activate(menuStack);
                }
                break;
            case RESTORE:
                RestoreSelectionMenu restoreSelectionMenu =
                        new RestoreSelectionMenu(nostalgiaActivity, gameDetails);
                restoreSelectionMenu.activate(menuStack);
                break;
            case DELETE:
                // Deletes first so that the cache rewrite reflects the removal, then closes the
                // menu.
                nostalgiaActivity.delete();
                nostalgiaActivity.writeSystemCache();
                deactivate();
                break;
            default:
                break;
        }
    }


    /**
     * While the app is locked, the menu closes as soon as it opens; otherwise options are rebuilt
     * for the current game and any earlier pause is cleared.
     */
    @Override
    public void runExtraActivationActions() {
        if (Nostalgia.isLocked()) {
            deactivate();
        } else {
            declareOptions();
            pause = false;
        }
    }


    @Override
    public void runExtraDeactivationActions() {

    }


    /**
     * Sets the flag that both input handlers check first.
     */
    private void pause() {
        pause = true;
    }


    /**
     * A runs the selected option; B and the system back key close the menu; up and down move the
     * selection and stop at both ends; every other listed key is consumed with no effect.
     */
    @Override
    public void handleInput(int keyCode, InputOptions inputOptions) {
        if (pause) {
            return;
        }
        if (inputOptions.getAButton() == keyCode) {
            executeOption();
        } else if (inputOptions.getBButton() == keyCode) {
            deactivate();
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            deactivate();
        } else if (inputOptions.getXButton() == keyCode || inputOptions.getYButton() == keyCode) {
        } else if (inputOptions.getDownButton() == keyCode) {
            if (selectedOption < options.size() - 1) {
                selectedOption++;
            }
        } else if (inputOptions.getUpButton() == keyCode) {
            if (selectedOption > 0) {
                selectedOption--;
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


    /**
     * Gestures mirror the buttons: swipe left closes, swipe up and down move the clamped
     * selection, and a tap runs the selected option whatever x and y are.
     */
    @Override
    public void handleTouchInput(TouchInputManager.TouchAction detectedAction, int x, int y) {
        if (pause) {
            return;
        }

        switch (detectedAction) {
            case SWIPE_LEFT:
                deactivate();
                break;
            case SWIPE_UP:
                if (selectedOption > 0) {
                    selectedOption--;
                }
                break;
            case SWIPE_DOWN:
                if (selectedOption < options.size() - 1) {
                    selectedOption++;
                }
                break;
            case TAP:
                executeOption();
                break;
            default:
                break;
        }
    }


    /**
     * Layout uses fixed 1920x1080 coordinates with x = 960 as the center; text is centered by
     * subtracting half of bounds.right from 960.
     */
    @Override
    public void draw(Canvas canvas) {
        PaintUtilities pu = new PaintUtilities();
        pu.getNewPaint();
        pu.setTransparentColor(Color.BLACK);
        // Dims the whole screen before the prompt and options are drawn over it.
        canvas.drawRect(new Rect(0, 0, 1920, 1080), pu.paint);
        pu.setTitleUnderlinePaint();
        Rect bounds = new Rect();
        String message = Nostalgia.getAppContext().getString(R.string.game_opt_prompt);
        pu.paint.getTextBounds(message, 0, message.length(), bounds);
        canvas.drawText(message, 960 - bounds.right / 2, 200, pu.paint);

        int i = 0;
        for (GameAction option : options) {
            pu.setOptionPaint();
            pu.paint.getTextBounds(option.getPrompt(), 0, option.getPrompt().length(), bounds);
            final int left = 960 - bounds.right / 2;
            // Rows sit 70 px apart from a baseline of 300, so option 0 is at y = 300 and option 2
            // at y = 440.
            final int bottom = (70 * i) + 300;
            final int right = 960 + bounds.right / 2;
            if (i == selectedOption) {
                GradientDrawable dialogGradient = new GradientDrawable();
                dialogGradient.setColors(new int[]{Color.WHITE, Color.TRANSPARENT});
                dialogGradient.setAlpha(255);
                dialogGradient.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                // The highlight runs from 10 px left of the text to 10 px right of it, and from 30
                // px above the baseline to 10 px below it, fading from white to transparent.
                dialogGradient.setBounds(left - 10, bottom - 30, right + 10, bottom + 10);
                dialogGradient.draw(canvas);
            }
            pu.setOptionPaint();
            pu.paint.getTextBounds(option.getPrompt(), 0, option.getPrompt().length(), bounds);
            canvas.drawText(option.getPrompt(), left, bottom, pu.paint);
            i++;
        }

        // The emulator line takes the row after the last option; with 5 options, i is 5 and its
        // baseline is at 650.
        if (isPurchased || (gameDetails.getSystem() != null && gameDetails.getSystem().equals(new SystemValidator().getDemoSystem()))) {
            pu.setOptionPaint();
            String emulator = gameDetails.getEmulator();
            String emuPrompt = Nostalgia.getAppContext().getString(R.string.game_opt_selected_emulator) + " " + emulator;
            pu.paint.getTextBounds(emuPrompt, 0, emuPrompt.length(), bounds);
            final int left = 960 - bounds.right / 2;
            final int bottom = (70 * i) + 300;
            final int right = 960 + bounds.right / 2;
            if (i == selectedOption) {
                GradientDrawable dialogGradient = new GradientDrawable();
                dialogGradient.setColors(new int[]{Color.WHITE, Color.TRANSPARENT});
                dialogGradient.setAlpha(255);
                dialogGradient.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                dialogGradient.setBounds(left - 10, bottom - 30, right + 10, bottom + 10);
                dialogGradient.draw(canvas);
            }
            pu.setOptionPaint();
            pu.paint.getTextBounds(emuPrompt, 0, emuPrompt.length(), bounds);
            canvas.drawText(emuPrompt, left, bottom, pu.paint);
        }

        pu.setLightTextPaint();
        // In touch mode, swipe and tap hints replace the button icons in the bottom strip.
        if (Nostalgia.isTouching()) {
            pu.setLightOptionPaint();
            BitmapDrawable aSwipe = (BitmapDrawable) Nostalgia.getAppContext().getResources().getDrawable(R.drawable.swipe_left_red);
            aSwipe.setBounds(145, 1000, 445, 1070);
            aSwipe.draw(canvas);
            message = Nostalgia.getAppContext().getString(R.string.button_back);
            bounds = new Rect();
            pu.paint.getTextBounds(message, 0, message.length(), bounds);
            canvas.drawText(message, 295 - bounds.right / 2, 1045, pu.paint);

            message = Nostalgia.getAppContext().getString(R.string.button_tap_select);
            bounds = new Rect();
            pu.paint.getTextBounds(message, 0, message.length(), bounds);
            // Right-aligns the tap hint so that its text ends at x = 1715.
            canvas.drawText(message, 1715 - bounds.width(), 1045, pu.paint);
        } else {
            // Buttons
            final BitmapDrawable oButton = (BitmapDrawable) Nostalgia.getAppContext().getResources().getDrawable(new DisplayUtilities().getOButton());
            oButton.setBounds(145, 975, 185, 1015);
            oButton.draw(canvas);
            canvas.drawText(Nostalgia.getAppContext().getString(R.string.button_select), 195, 1000, pu.paint);
            final BitmapDrawable aButton = (BitmapDrawable) Nostalgia.getAppContext().getResources().getDrawable(new DisplayUtilities().getAButton());
            aButton.setBounds(145, 1020, 185, 1060);
            aButton.draw(canvas);
            canvas.drawText(Nostalgia.getAppContext().getString(R.string.button_back), 195, 1045, pu.paint);
        }
    }


    /**
     * Must be called before activate, since declareOptions and draw dereference gameDetails.
     */
    public void setGameDetails(GameDetails gameDetails) {
        this.gameDetails = gameDetails;
    }
}
