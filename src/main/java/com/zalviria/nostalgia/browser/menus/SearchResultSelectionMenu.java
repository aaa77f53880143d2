/*
 * Lists search results, each a game title with its system name, and starts, inspects or backs out
 * of the highlighted result. Input handlers move selectedOption and pageStart through moveUp and
 * moveDown, which keep the highlighted row inside a window of up to thirteen rows that draw
 * paints. Starting a game either launches the game intent directly or, when the game has
 * duplicates, pushes a DuplicateSelectionMenu onto the same menuStack. The details view pushes a
 * GameDetailsDisplay built from a cover-sized ListDrawable. setOptions must supply the results
 * before the menu is drawn or receives input.
 */
package com.zalviria.nostalgia.browser.menus;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.widget.Toast;

import com.zalviria.nostalgia.Nostalgia;
import com.zalviria.nostalgia.R;
import com.zalviria.nostalgia.browser.DisplayUtilities;
import com.zalviria.nostalgia.browser.NostalgiaActivity;
import com.zalviria.nostalgia.browser.PaintUtilities;
import com.zalviria.nostalgia.dataobjects.InputOptions;
import com.zalviria.nostalgia.dataobjects.ListDrawable;
import com.zalviria.nostalgia.dataobjects.TouchInputManager;
import com.zalviria.nostalgia.logger.NostalgiaLogger;
import com.zalviria.nostalgia.menu.NostalgiaMenu;
import com.zalviria.nostalgia.systems.EmulatedSystems;

import java.util.ArrayList;

public class SearchResultSelectionMenu extends NostalgiaMenu {

    private static final NostalgiaLogger LOGGER = new NostalgiaLogger(SearchResultSelectionMenu.class.getSimpleName(), false);
    /**
     * Holds the cover bounds built for the most recent details view; it is replaced each time
     * details are opened.
     */
    Rect imageBounds;
    private NostalgiaActivity nostalgiaActivity;

    private int selectedOption = 0;
    /**
     * Starts empty and is replaced wholesale by setOptions.
     */
    private ArrayList<NostalgiaActivity.SearchResult> options = new ArrayList<NostalgiaActivity.SearchResult>();
    /**
     * First drawn row; moveUp and moveDown keep selectedOption between pageStart and pageStart +
     * 12.
     */
    private int pageStart = 0;

    public SearchResultSelectionMenu(NostalgiaActivity nostalgiaActivity) {
        this.nostalgiaActivity = nostalgiaActivity;
    }

    /**
     * Keeps a reference to the caller's list rather than a copy, so later changes to that list
     * appear in the menu. Activation does not reset the list, only the cursor.
     */
    public void setOptions(ArrayList<NostalgiaActivity.SearchResult> options) {
        this.options = options;
    }

    private void executeOption() {
        // A game with no duplicates launches directly; otherwise the user first picks a copy in a
        // nested menu stacked above this one.
        if(options.get(selectedOption).gameDetails.getDuplicates().isEmpty()) {
            // Selection state is saved and this menu closed before the intent is requested, so
            // both happen even when no emulator intent is found and only the toast appears.
            nostalgiaActivity.saveSelectionState(true);
            deactivate();
            Intent game = nostalgiaActivity.mm.getGameIntent(options.get(selectedOption).gameDetails);
            if(game != null) {
                // The kill flag on the activity is cleared just before the emulator activity is
                // started.
                nostalgiaActivity.kill = false;
                nostalgiaActivity.startActivity(game);
            } else {
                Toast.makeText(Nostalgia.getAppContext(), Nostalgia.getAppContext().getString(R.string.alert_emulator_missing), Toast.LENGTH_LONG).show();
            }
        } else {
            DuplicateSelectionMenu duplicateSelectionMenu = new DuplicateSelectionMenu(nostalgiaActivity);
            duplicateSelectionMenu.setGameDetails(options.get(selectedOption).gameDetails);
            duplicateSelectionMenu.activate(menuStack);
        }
    }

    @Override
    public void runExtraActivationActions() {
        selectedOption = 0;
        pageStart = 0;
    }

    @Override
    public void runExtraDeactivationActions() {
    }

    @Override
    public void handleInput(int keyCode, InputOptions inputOptions) {
        if(inputOptions.getAButton() == keyCode) {
            executeOption();
        } else if (inputOptions.getBButton() == keyCode) {
            deactivate();
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            deactivate();
        } else if (inputOptions.getXButton() == keyCode) {
            // Cover size comes from the result's system with 250 passed in; the resulting
            // rectangle sizes the ListDrawable shown in the details overlay.
            Point imageSize = EmulatedSystems.systems().get(options.get(selectedOption).gameDetails.getSystem()).getCoverSize(250);
            imageBounds = new Rect(0, 0, imageSize.x, imageSize.y);
            ListDrawable gameDisplay = new ListDrawable(imageBounds, options.get(selectedOption).gameDetails);
            gameDisplay.setDrawable();
            GameDetailsDisplay gameDetailsDisplay = new GameDetailsDisplay(nostalgiaActivity);
            gameDetailsDisplay.setDrawable(gameDisplay);
            gameDetailsDisplay.activate(menuStack);
        } else if (inputOptions.getYButton() == keyCode) {

        } else if (inputOptions.getDownButton() == keyCode) {
            moveDown();
        } else if (inputOptions.getUpButton() == keyCode) {
            moveUp();
        } else if (inputOptions.getLeftButton() == keyCode) {

        } else if (inputOptions.getRightButton() == keyCode) {

        } else if (inputOptions.getR1Button() == keyCode) {
            // Page jumps are twelve single steps, so the selection clamps at either end and the
            // window scrolls one row per step.
            for(int i = 0; i < 12; ++i) {
                moveDown();
            }
        } else if (inputOptions.getL1Button() == keyCode) {
            for(int i = 0; i < 12; ++i) {
                moveUp();
            }
        } else if (KeyEvent.KEYCODE_BUTTON_L2 == keyCode) {

        } else if (inputOptions.getR3Click() == keyCode) {

        } else if (KeyEvent.KEYCODE_BUTTON_C == keyCode) {

        }

    }

    @Override
    public void handleTouchInput(TouchInputManager.TouchAction detectedAction, int eventX, int eventY) {
        switch (detectedAction) {
            case SWIPE_UP:
                moveUp();
                break;

            case SWIPE_DOWN:
                moveDown();
                break;

            case SWIPE_LEFT:
                deactivate();
                break;

            case SWIPE_RIGHT:
                //nothing to do
                break;

            case TAP:
                // Taps in the right-edge strip (x > 1720) page by twelve when near the bottom (y >
                // 880) or near the top (y < 200); any other tap opens the details of the
                // highlighted result and never starts the game.
                if (eventX > 1720 && eventY > 880) {
                    for(int i = 0; i < 12; ++i) {
                        moveDown();
                    }
                    return;
                } else if (eventX > 1720 && eventY < 200) {
                    for(int i = 0; i < 12; ++i) {
                        moveUp();
                    }
                    return;
                }
                Point imageSize = EmulatedSystems.systems().get(options.get(selectedOption).gameDetails.getSystem()).getCoverSize(250);
                imageBounds = new Rect(0, 0, imageSize.x, imageSize.y);
                ListDrawable gameDisplay = new ListDrawable(imageBounds, options.get(selectedOption).gameDetails);
                gameDisplay.setDrawable();
                GameDetailsDisplay gameDetailsDisplay = new GameDetailsDisplay(nostalgiaActivity);
                gameDetailsDisplay.setDrawable(gameDisplay);
                gameDetailsDisplay.activate(menuStack);
                break;
        }
    }

    /**
     * Stops at index 0 and moves the window back by one row when the cursor rises above it.
     */
    private void moveUp() {
        if (selectedOption > 0) {
            --selectedOption;
        }
        if (selectedOption < pageStart) {
            --pageStart;
        }
    }

    /**
     * Stops at the last index; the window scrolls once the cursor passes the thirteenth visible
     * row, e.g. pageStart 0 and selectedOption 12 → 13 gives pageStart 1.
     */
    private void moveDown() {
        if (selectedOption < (options.size() - 1)) {
            ++selectedOption;
        }
        if (selectedOption > (pageStart + 12)) {
            ++pageStart;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        LOGGER.info("Starting draw of search result menu");

        PaintUtilities pu = new PaintUtilities();
        pu.getNewPaint();

        pu.setTransparentColor(Color.BLACK);
        canvas.drawRect(new Rect(0, 0, 1920, 1080), pu.paint);
        pu.setTitleUnderlinePaint();

        String title = Nostalgia.getAppContext().getString(R.string.search_result_prompt);
        // Centres the title on x = 960 using the width measured by PaintUtilities.
        canvas.drawText(title, 960 - (pu.getTextWidth(title) / 2), 200, pu.paint);

        pu.setOptionPaint();
        int offset;
        // Draws up to thirteen rows, matching the pageStart + 12 limit in moveDown.
        for(int i = pageStart; i < options.size() && i < (pageStart + 13); ++i) {
            // Each row reads as the title, a space, the system name in parentheses, and a trailing
            // space.
            String text = new StringBuilder().append(options.get(i).gameDetails.getTitle()).append(" (").append(options.get(i).system).append(") ").toString();
            offset = pu.getTextWidth(text);

            // Rows are 50 px apart from y = 300, so the thirteenth visible row lands at 300 + 12 ×
            // 50 = 900.
            int optionBoundTop = 300+((i - pageStart) * 50);

            if (i == selectedOption) {
                GradientDrawable cursorGradient = new GradientDrawable();
                cursorGradient.setColors(new int[]{Color.WHITE, Color.TRANSPARENT});
                cursorGradient.setAlpha(255);
                cursorGradient.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                // The highlight starts at x = 55, 5 px left of the text at x = 60, and its right
                // edge is set to the measured text width.
                cursorGradient.setBounds(55, optionBoundTop - 25, offset, optionBoundTop + 10);
                cursorGradient.draw(canvas);
            }

            canvas.drawText(text, 60, optionBoundTop, pu.paint);
        }

        // Touch mode adds page-up and page-down icons in the top-right and bottom-right corners,
        // near the tap zones used in handleTouchInput.
        if(Nostalgia.isTouching()) {
            pu.setLightOptionPaint();
            Drawable backButton = (BitmapDrawable) Nostalgia.getAppContext().getResources().getDrawable(R.drawable.swipe_left_red);
            backButton.setBounds(145, 1000, 445, 1070);
            backButton.draw(canvas);
            String backButtonText = Nostalgia.getAppContext().getString(R.string.button_back);
            Rect backButtonTextBounds = new Rect();
            pu.paint.getTextBounds(backButtonText, 0, backButtonText.length(), backButtonTextBounds);
            canvas.drawText(backButtonText, 295 - backButtonTextBounds.right/2, 1045, pu.paint);

            String aButtonText = Nostalgia.getAppContext().getString(R.string.button_tap_details);
            pu.paint.getTextBounds(aButtonText, 0, aButtonText.length(), backButtonTextBounds);
            canvas.drawText(aButtonText, 1715 - backButtonTextBounds.width(), 1045, pu.paint);

            pu.paint.setColor(Color.argb(25, 220, 220, 220));
            Drawable pageUpButton = (BitmapDrawable) Nostalgia.getAppContext().getResources().getDrawable(R.drawable.page_up);
            pageUpButton.setBounds(1840, 30, 1915, 105);
            pageUpButton.draw(canvas);
            Drawable pageDownButton = (BitmapDrawable) Nostalgia.getAppContext().getResources().getDrawable(R.drawable.page_down);
            pageDownButton.setBounds(1840, 975, 1915, 1050);
            pageDownButton.draw(canvas);
        } else {
            pu.setLightTextPaint();

            // Three controller hints are stacked 45 px apart above the bottom edge, each label
            // right-aligned to end at x = 1715 beside its 35 px icon.
            Drawable uButton = (BitmapDrawable) Nostalgia.getAppContext().getResources().getDrawable(new DisplayUtilities().getUButton());
            uButton.setBounds(1730, 865, 1765, 900);
            uButton.draw(canvas);
            String uText = Nostalgia.getAppContext().getString(R.string.button_game_details);
            Rect detailsBounds = new Rect();
            pu.paint.getTextBounds(uText, 0, uText.length(), detailsBounds);
            canvas.drawText(uText, 1715 - detailsBounds.width(), 890, pu.paint);

            Drawable oButton = (BitmapDrawable) Nostalgia.getAppContext().getResources().getDrawable(new DisplayUtilities().getOButton());
            oButton.setBounds(1730, 910, 1765, 945);
            oButton.draw(canvas);
            uText = Nostalgia.getAppContext().getString(R.string.button_game_start);
            pu.paint.getTextBounds(uText, 0, uText.length(), detailsBounds);
            canvas.drawText(uText, 1715 - detailsBounds.width(), 935, pu.paint);

            Drawable xButton = (BitmapDrawable) Nostalgia.getAppContext().getResources().getDrawable(new DisplayUtilities().getAButton());
            xButton.setBounds(1730, 955, 1765, 990);
            xButton.draw(canvas);
            pu.setLightTextPaint();
            uText = Nostalgia.getAppContext().getString(R.string.button_back);
            pu.paint.getTextBounds(uText, 0, uText.length(), detailsBounds);
            canvas.drawText(uText, 1715 - detailsBounds.width(), 980, pu.paint);
        }
        LOGGER.info("Finished drawing search result menu");
    }

}
