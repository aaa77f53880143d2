/*
 * Shows a full-screen details page for one list entry and lets the user scroll its summary, close
 * the page or start the game. setDrawable supplies the entry. runExtraActivationActions wraps the
 * summary text, builds the spec lines and loads the placeholder and rating images. draw paints
 * everything on a 1920x1080 canvas. pageStart is the scroll state shared by the input handlers and
 * draw. Starting a game goes through the activity's mm, or pushes a DuplicateSelectionMenu onto
 * menuStack when duplicates exist.
 */
package com.zalviria.nostalgia.browser.menus;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.KeyEvent;

import com.zalviria.nostalgia.Nostalgia;
import com.zalviria.nostalgia.R;
import com.zalviria.nostalgia.browser.DisplayUtilities;
import com.zalviria.nostalgia.browser.NostalgiaActivity;
import com.zalviria.nostalgia.browser.PaintUtilities;
import com.zalviria.nostalgia.dataobjects.GameRatingEnum;
import com.zalviria.nostalgia.dataobjects.InputOptions;
import com.zalviria.nostalgia.dataobjects.ListDrawable;
import com.zalviria.nostalgia.dataobjects.TouchInputManager;
import com.zalviria.nostalgia.logger.NostalgiaLogger;
import com.zalviria.nostalgia.menu.NostalgiaMenu;
import com.zalviria.nostalgia.systems.EmulatedSystem;
import com.zalviria.nostalgia.systems.EmulatedSystems;

import java.util.ArrayList;

public class GameDetailsDisplay extends NostalgiaMenu
{
    private static final NostalgiaLogger LOGGER = new NostalgiaLogger("GameDetailsDisplay", false);

    /**
     * Used to save selection state, to reach mm and to launch the game intent.
     */
    private NostalgiaActivity nostalgiaActivity = null;
    /**
     * Drawn in the cover area whenever listDrawable.drawable is null; reloaded by setPlaceholder
     * on each activation.
     */
    private Drawable placeHolder;
    /**
     * Summary already wrapped into display lines; draw shows at most 15 of them, starting at
     * pageStart.
     */
    private ArrayList<String> summary = new ArrayList<>();
    /**
     * Lines of the form "label value" under the cover, wrapped to 750 px by
     * runExtraActivationActions.
     */
    private ArrayList<String> specs = new ArrayList<>();
    private ListDrawable listDrawable;
    /**
     * Index of the first visible summary line, kept between 0 and max(summary.size() - 15, 0) by
     * moveUp and moveDown.
     */
    private int pageStart = 0;
    /**
     * Rating badge, drawn only for entries whose file name is not "application".
     */
    BitmapDrawable ratingIcon;

    public GameDetailsDisplay(NostalgiaActivity nostalgiaActivity)
    {
        this.nostalgiaActivity = nostalgiaActivity;
    }

    @Override
    public void runExtraActivationActions()
    {
        // Resets scrolling so every activation starts at the top of the summary.
        pageStart = 0;
        PaintUtilities pu = new PaintUtilities();
        pu.setSummaryPaint();
        // Wraps to 770 px under the summary paint set just above, which is also the paint draw
        // uses for these lines.
        summary = pu.wrapParagraphInSpace(770, listDrawable.gameDetails.getSummary());
        setPlaceholder();
        // A fresh list per activation keeps lines from a previously shown entry from piling up.
        specs = new ArrayList<>();

        // Each optional field is added only when non-empty; draw later splits every line at its
        // first ':' into an underlined label and grey content, and draws lines without a colon
        // plainly.
        if (!listDrawable.gameDetails.getDeveloper().isEmpty())
        {
            specs.add(Nostalgia.getAppContext().getString(R.string.details_developer) + " " + listDrawable.gameDetails.getDeveloper().trim());
        }
        if (!listDrawable.gameDetails.getPublisher().isEmpty())
        {
            specs.add(Nostalgia.getAppContext().getString(R.string.details_publisher) + " " + listDrawable.gameDetails.getPublisher().trim());
        }
        if (!listDrawable.gameDetails.getReleaseDate().isEmpty())
        {
            specs.add(Nostalgia.getAppContext().getString(R.string.details_release_date) + " " + listDrawable.gameDetails.getReleaseDate().trim());
        }
        // Entries whose file name is the literal "application" show a package name instead of a
        // file name and duplicate count.
        if (!"application".equals(listDrawable.gameDetails.getFileName()))
        {
            String file = listDrawable.gameDetails.getFileName();
            // Keeps only the text after the last '/', e.g. "/roms/snes/game.sfc" becomes
            // "game.sfc"; with no '/', lastIndexOf returns -1 and the whole name is kept.
            specs.add(Nostalgia.getAppContext().getString(R.string.details_file) + " " + file.substring(file.lastIndexOf('/') + 1, file.length()).trim());
            if (!listDrawable.gameDetails.getDuplicates().isEmpty())
            {
                // Shows the number of duplicates, not their names.
                specs.add(Nostalgia.getAppContext().getString(R.string.details_duplicates) + " " + listDrawable.gameDetails.getDuplicates().size());
            }
        }
        else
        {
            String packageName = listDrawable.gameDetails.getPackageName();
            specs.add(Nostalgia.getAppContext().getString(R.string.details_package) + " " + packageName.trim());
        }

        // Wrapping happens after all lines are built, so specs.size() in draw counts wrapped
        // lines, each placed 35 px apart.
        specs = pu.wrapListLines(750, specs);
        // The rating string is mapped through GameRating.fromString to an image resource; it is
        // loaded for every entry even though draw skips it for applications.
        ratingIcon = (BitmapDrawable)Nostalgia.getAppContext().getResources().getDrawable(GameRatingEnum.GameRating.fromString(listDrawable.gameDetails.getEsrbRating()).getRatingImage());
    }

    @Override
    public void runExtraDeactivationActions()
    {
    }

    @Override
    public void handleInput(int keyCode, InputOptions inputOptions)
    {
        if (inputOptions.getAButton() == keyCode)
        {
            // With no duplicates, the selection state is saved and the game intent is launched
            // directly; kill is cleared only when an intent exists, right before startActivity.
            if (nostalgiaActivity.mm.getDuplicates().isEmpty())
            {
                nostalgiaActivity.saveSelectionState(true);
                Intent game = nostalgiaActivity.mm.getGameIntent();
                if (game != null)
                {
                    nostalgiaActivity.kill = false;
                    nostalgiaActivity.startActivity(game);
                }
            }
            else if (!nostalgiaActivity.mm.getDuplicates().isEmpty())
            {
                // With duplicates, a selection menu for the same details is pushed on menuStack
                // above this page instead of launching.
                DuplicateSelectionMenu duplicateSelectionMenu = new DuplicateSelectionMenu(nostalgiaActivity);
                duplicateSelectionMenu.setGameDetails(listDrawable.gameDetails);
                duplicateSelectionMenu.activate(menuStack);
            }
        }
        else if (inputOptions.getBButton() == keyCode)
        {
            // B and the system back key both close the page.
            deactivate();
        }
        else if (KeyEvent.KEYCODE_BACK == keyCode)
        {
            deactivate();
        }
        else if (inputOptions.getXButton() == keyCode)
        {
        }
        else if (inputOptions.getYButton() == keyCode)
        {
        }
        else if (inputOptions.getDownButton() == keyCode)
        {
            moveDown();
        }
        else if (inputOptions.getUpButton() == keyCode)
        {
            moveUp();
        }
        else if (inputOptions.getLeftButton() == keyCode)
        {
        }
        else if (inputOptions.getRightButton() == keyCode)
        {
        }
        else if (inputOptions.getR1Button() == keyCode)
        {
            // R1 and L1 scroll by 15 lines, one full page of summary.
            pageUp();
        }
        else if (inputOptions.getL1Button() == keyCode)
        {
            pageDown();
        }
        else if (KeyEvent.KEYCODE_BUTTON_L2 == keyCode)
        {
        }
        else if (inputOptions.getR3Click() == keyCode)
        {
        }
        else if (KeyEvent.KEYCODE_BUTTON_C == keyCode)
        {
        }
    }

    private void moveDown()
    {
        if (pageStart < Math.max(summary.size() - 15, 0))
        {
            pageStart++;
        }
    }

    /**
     * Repeats single steps so a page move stops at the limit instead of overshooting, e.g. from 20
     * with a limit of 25 it ends at 25.
     */
    private void pageDown()
    {
        for (int i = 0; i < 15; i++)
        {
            moveDown();
        }
    }

    private void pageUp()
    {
        for (int i = 0; i < 15; i++)
        {
            moveUp();
        }
    }

    /**
     * Never goes below 0, which keeps pageUp's repeated calls safe near the top.
     */
    private void moveUp()
    {
        if (pageStart > 0)
        {
            pageStart--;
        }
    }

    @Override
    public void handleTouchInput(TouchInputManager.TouchAction detectedAction, int x, int y)
    {
        // Swipe down advances the summary, swipe up goes back and swipe left closes the page.
        switch (detectedAction)
        {
            case SWIPE_DOWN:
                pageDown();
                break;
            case SWIPE_UP:
                pageUp();
                break;
            case SWIPE_LEFT:
                deactivate();
                break;
            case TAP:
                // Hit-tests against the same enlarged cover rectangle that draw paints; the
                // comparisons are strict, so taps exactly on an edge are ignored.
                Rect coverBounds = getLargeCoverBounds(listDrawable.coverBounds);

                if ((x > coverBounds.left) && (x < coverBounds.right) && (y > coverBounds.top) && (y < coverBounds.bottom))
                {
                    // Same launch or duplicate-selection logic as the A button.
                    if (nostalgiaActivity.mm.getDuplicates().isEmpty())
                    {
                        nostalgiaActivity.saveSelectionState(true);
                        Intent game = nostalgiaActivity.mm.getGameIntent();
                        if (game != null)
                        {
                            nostalgiaActivity.kill = false;
                            nostalgiaActivity.startActivity(game);
                        }
                    }
                    else if (!nostalgiaActivity.mm.getDuplicates().isEmpty())
                    {
                        DuplicateSelectionMenu duplicateSelectionMenu = new DuplicateSelectionMenu(nostalgiaActivity);
                        duplicateSelectionMenu.setGameDetails(listDrawable.gameDetails);
                        duplicateSelectionMenu.activate(menuStack);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void draw(Canvas canvas)
    {
        if (listDrawable != null)
        {
            PaintUtilities pu = new PaintUtilities();
            pu.setTransparentColor(Color.BLACK);
            // Covers the whole 1920x1080 area using the paint set by
            // setTransparentColor(Color.BLACK).
            canvas.drawRect(new Rect(0, 0, 1920, 1080), pu.paint);

            pu.setGameNamePaint();
            String title = listDrawable.gameDetails.getTitle();
            // setSizeForSpace fits the title into 1720 px starting from size 75 and returns the
            // text width, which centres the title on x 960.
            int textWidth = pu.setSizeForSpace(75, 1720, title);
            canvas.drawText(title, 960 - (textWidth / 2), 150, pu.paint);

            pu.setSummaryPaint();
            // Baselines start at 265 and step 45 px; the min() bound stops the loop at the last
            // line when fewer than 15 remain.
            for (int i = pageStart, paneY = 265; i < Math.min(pageStart + 15, summary.size()); i++, paneY += 45)
            {
                canvas.drawText(summary.get(i), 1000, paneY, pu.paint);
            }

            // The scroll bar appears only when the summary exceeds one 15-line page.
            if (summary.size() > 15)
            {
                drawSummaryScrollBar(summary.size(), canvas);
            }

            // The rating badge and spec lines are stacked from 30 px below the cover's bottom
            // edge.
            int coverEdge = getLargeCoverBounds(listDrawable.coverBounds).bottom + 30;

            if (!("application".equals(listDrawable.gameDetails.getFileName())))
            {
                // The badge fills x 100 to 220, so spec text starting at x 250 sits beside it.
                this.ratingIcon.setBounds(new Rect(100,coverEdge,220,coverEdge + 178));
                this.ratingIcon.draw(canvas);
            }

            pu.setLightOptionPaint();
            for (int x = 0; x < specs.size(); x++)
            {
                final String line = specs.get(x);
                if (line.contains(":"))
                {
                    // The label keeps its colon; its width is measured with the plain text paint
                    // before underlining, and the content starts 10 px after it (x 260 plus width,
                    // since labels start at 250).
                    String label = line.substring(0, line.indexOf(":") + 1);
                    String content = line.substring(line.indexOf(":") + 1, line.length());
                    Rect lineLength = new Rect();
                    pu.setTextPaint();
                    pu.paint.getTextBounds(label, 0, label.length(), lineLength);
                    pu.setTextUnderline();
                    canvas.drawText(label, 250, coverEdge + 15 + (x * 35), pu.paint);
                    pu.setTextPaint();
                    pu.setColor(Color.LTGRAY);
                    canvas.drawText(content, lineLength.width() + 260, coverEdge + 15 + (x * 35), pu.paint);
                }
                else
                {
                    canvas.drawText(line, 250, coverEdge + 15 + (x * 35), pu.paint);
                }
            }

            pu.setLightTextPaint();
            // Touch mode shows a swipe hint with the back label centred on x 295 and a
            // tap-the-cover hint ending at x 1715; otherwise button icons sit at x 1730 with
            // labels right-aligned to end at 1715.
            if (Nostalgia.isTouching())
            {
                pu.setLightOptionPaint();
                BitmapDrawable swipeLeft = (BitmapDrawable) Nostalgia.getAppContext().getResources().getDrawable(R.drawable.swipe_left_red);
                swipeLeft.setBounds(145,1000,445,1070);
                swipeLeft.draw(canvas);
                String prompt = Nostalgia.getAppContext().getString(R.string.button_back);
                Rect bounds = new Rect();
                pu.paint.getTextBounds(prompt, 0, prompt.length(), bounds);
                canvas.drawText(prompt, 295 - (bounds.right / 2), 1045, pu.paint);
                prompt = Nostalgia.getAppContext().getString(R.string.button_tap_cover);
                pu.paint.getTextBounds(prompt, 0, prompt.length(), bounds);
                canvas.drawText(prompt, 1715 - bounds.width(), 1045, pu.paint);
            }
            else
            {
                BitmapDrawable abutton = (BitmapDrawable) Nostalgia.getAppContext().getResources().getDrawable(new DisplayUtilities().getAButton());
                abutton.setBounds(1730,955,1765,990);
                abutton.draw(canvas);
                pu.setLightTextPaint();
                Rect textBounds = new Rect();
                String message = Nostalgia.getAppContext().getString(R.string.button_back);
                pu.paint.getTextBounds(message, 0, message.length(), textBounds);
                canvas.drawText(message, 1715 - textBounds.width(), 980, pu.paint);
                BitmapDrawable obutton = (BitmapDrawable) Nostalgia.getAppContext().getResources().getDrawable(new DisplayUtilities().getOButton());
                obutton.setBounds(1730,910,1765,945);
                obutton.draw(canvas);
                message = Nostalgia.getAppContext().getString(R.string.button_game_start);
                pu.paint.getTextBounds(message, 0, message.length(), textBounds);
                canvas.drawText(message, 1715 - textBounds.width(), 935, pu.paint);
            }

            if (listDrawable.drawable != null)
            {
                // A glow 20 px larger on every side is drawn first, then the cover art or
                // placeholder is drawn over it in the same rectangle.
                Rect bounds = getLargeCoverBounds(listDrawable.coverBounds);
                Rect white = new Rect(bounds.left - 20, bounds.top - 20, bounds.right + 20, bounds.bottom + 20);
                Drawable selectionGlow = (NinePatchDrawable) Nostalgia.getAppContext().getResources().getDrawable(R.drawable.glow_round);
                selectionGlow.setBounds(white);
                selectionGlow.draw(canvas);
                listDrawable.drawable.setBounds(bounds);
                listDrawable.drawable.draw(canvas);
            }
            else
            {
                Rect bounds = getLargeCoverBounds(listDrawable.coverBounds);
                Rect white = new Rect(bounds.left - 20, bounds.top - 20, bounds.right + 20, bounds.bottom + 20);
                Drawable selectionGlow = (NinePatchDrawable) Nostalgia.getAppContext().getResources().getDrawable(R.drawable.glow_round);
                selectionGlow.setBounds(white);
                selectionGlow.draw(canvas);
                placeHolder.setBounds(bounds);
                placeHolder.draw(canvas);
            }
        }
        else
        {
            // Without an entry there is nothing to show, so draw closes the page instead.
            deactivate();
        }
    }

    /**
     * Maps the summary onto a 640 px track from y 240: with 40 lines and pageStart 25, the scale
     * is 16, so the bar spans y 640 to 880, ending at the bottom of the track.
     */
    private void drawSummaryScrollBar(int contentLength, Canvas canvas)
    {
        float scrollBarPosition = (640f / contentLength) * pageStart;
        float scrollBarSize = (640f / contentLength) * 15f;
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColors(new int[]{Color.WHITE, Color.TRANSPARENT});
        drawable.setAlpha(255);
        drawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        drawable.setBounds(1790, Math.round(240 + scrollBarPosition), 1820, Math.round(240 + scrollBarPosition + scrollBarSize));
        drawable.draw(canvas);
    }

    /**
     * Scales the longer side to 600 px, keeps the aspect ratio and centres the result on (400,
     * 540); a 300x400 cover becomes 450x600 at left 175, top 240, right 625, bottom 840. A square
     * takes the height branch.
     */
    private Rect getLargeCoverBounds(Rect initialBounds)
    {
        float height, width;
        int left, right, bottom, top;
        if (initialBounds.width() > initialBounds.height())
        {
            width = 600;
            height = (width / initialBounds.width()) * initialBounds.height();
        }
        else
        {
            height = 600;
            width = (height / initialBounds.height()) * initialBounds.width();
        }
        left = 300 - (int)width / 2 + 100;
        top = 540 - (int)height / 2;
        right = (int)width / 2 + 300 + 100;
        bottom = (540 - (int)height / 2) + (int)height;
        return new Rect(left, top, right, bottom);
    }

    private void setPlaceholder()
    {
        // Non-application entries get their system's placeholder, looked up by the system name
        // stored in the details; applications get the default placeholder.
        if (!("application".equals(listDrawable.gameDetails.getFileName())))
        {
            String system = listDrawable.gameDetails.getSystem();
            EmulatedSystem emulatedSystem = EmulatedSystems.systems().get(system);
            this.placeHolder = Nostalgia.getAppContext().getResources().getDrawable(emulatedSystem.getDrawablePlaceholder());
        }
        else
        {
            this.placeHolder = Nostalgia.getAppContext().getResources().getDrawable(R.drawable.placeholder_default);
        }
    }

    /**
     * Must be called before the page activates, because the activation code dereferences
     * listDrawable; draw closes the page while it is null.
     */
    public void setDrawable(ListDrawable listDrawable)
    {
        this.listDrawable = listDrawable;
    }
}
