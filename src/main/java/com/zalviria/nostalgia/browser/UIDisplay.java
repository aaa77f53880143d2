/*
 * Paints a game browser screen on a fixed 1920x1080 layout. It shows a loading screen while
 * waiting. Otherwise it draws a grid of cover items taken from a concurrent draw list, with a
 * selection glow, the selected title, button prompts, a scroll bar and a console title. If a menu
 * is on the stack, it draws the active menu instead, or on top of the grid when that menu is an
 * overlay. Callers push all state through setters and onDraw only reads it. setMenuStack must run
 * before the first frame that is not a wait screen, and setSystemDrawables must run before any
 * item without a cover is drawn. Every step shares one mutable Paint, so each step sets its own
 * color and size before drawing.
 */
package com.zalviria.nostalgia.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.zalviria.nostalgia.Nostalgia;
import com.zalviria.nostalgia.R;
import com.zalviria.nostalgia.dataobjects.GameDetails;
import com.zalviria.nostalgia.dataobjects.ListDrawable;
import com.zalviria.nostalgia.logger.NostalgiaLogger;
import com.zalviria.nostalgia.menu.MenuStack;
import com.zalviria.nostalgia.systems.EmulatedSystem;
import com.zalviria.nostalgia.systems.EmulatedSystems;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Custom view whose drawing is driven entirely by the setters at the end of the class.
 */
public class UIDisplay extends View {

    private static final NostalgiaLogger LOGGER = new NostalgiaLogger("UIDisplay", false);

    /**
     * When true, onDraw paints only the wait screen and ignores the list and the menus.
     */
    private boolean isWaiting = false;
    /**
     * onDraw clears this at the end of every frame, and only setDrawing sets it, so a caller can
     * set it and then poll until a frame has completed.
     */
    private boolean isDrawing = false;

    /**
     * Text centered on the wait screen. It starts as the loading resource string and is replaced
     * by setWaiting.
     */
    private String loadingPrompt;

    /**
     * Pre-scaled 652x120 title bitmap drawn at the top. setSystemDrawables sets it to null for
     * empty or application lists, and then nothing is drawn there.
     */
    private Bitmap consoleTitle = null;

    /**
     * A concurrent queue, so setDrawList can replace items while onDraw iterates. Items are drawn
     * in insertion order, and the head item decides which system drawables are used.
     */
    private ConcurrentLinkedQueue<ListDrawable> drawList = new ConcurrentLinkedQueue<ListDrawable>();
    /**
     * Set during drawing to the last item whose details report being selected.
     */
    ListDrawable selectedItem = null;

    BitmapFactory bitmapFactory = new BitmapFactory();

    /**
     * Shared paint helper. Its paint keeps the color, size and shadow left by earlier steps, which
     * is why each drawing step sets them again.
     */
    private PaintUtilities pu = new PaintUtilities();

    /**
     * Nine-patch frame drawn over every cover, selected or not.
     */
    private NinePatchDrawable overlay;

    /**
     * Drawn in a cover's place when an item has no drawable; assigned only by setSystemDrawables.
     */
    private Drawable placeHolder;

    /**
     * Offset of the scroll bar in pixels, added to a track top of y=110.
     */
    private float scrollBarPosition;
    /**
     * Length of the scroll bar in pixels. A value of 900 or more hides the bar and the touch page
     * buttons.
     */
    private float scrollBarSize;

    /**
     * Must be non-null before a frame that is not a wait screen is drawn, because onDraw
     * dereferences it.
     */
    private MenuStack menuStack;

    public UIDisplay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Default prompt, used until setWaiting supplies another one.
        loadingPrompt = Nostalgia.getAppContext().getString(R.string.prompt_loading);

        overlay = (NinePatchDrawable) getResources().getDrawable(R.drawable.overlay);

        // Set custom wallpaper
        if (!Nostalgia.getCustomWallpaper().isEmpty()) {
            // createFromPath returns null when the file cannot be decoded, which is why the result
            // is checked before use.
            Drawable wallpaper = Drawable.createFromPath(Nostalgia.getCustomWallpaper());
            if (wallpaper != null) {
                // Bounds are pinned to the design resolution rather than the view's size.
                wallpaper.setBounds(0, 0, 1920, 1080);
                setBackground(wallpaper);
            }
        } else {
            // Reached only when no custom wallpaper path is configured; the default background is
            // kept.
            LOGGER.info("Custom wallpaper value: " + Nostalgia.getCustomWallpaper());
        }
    }

    public UIDisplay(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UIDisplay(Context context) {
        this(context, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Runs before any drawing so its canvas settings apply to every step below.
        new DisplayUtilities().setDisplayParameters(canvas);

        // The wait screen takes priority over both the main menu and the menu stack.
        if (isWaiting) {
            drawWaitScreen(canvas);
        } else {
            if (menuStack.isEmpty()) {
                // If no MenuScreen is on the stack, we draw the main menu.
                drawMainMenu(canvas);
            } else {
                // if the active MenuScreen is an overlay, we'll need to draw the main menu first.
                if (menuStack.getActiveMenu().isOverlay()) {
                    // An overlay menu is drawn on top of the already painted main menu, so this
                    // order matters.
                    drawMainMenu(canvas);
                    menuStack.getActiveMenu().draw(canvas);
                } else {
                    menuStack.getActiveMenu().draw(canvas);
                }
            }
        }
        // Cleared after every frame, in both the waiting and the menu paths.
        isDrawing = false;
    }

    private void drawWaitScreen(Canvas canvas) {
        // Translucent black panel from (80,80) to (1840,930), followed by a gradient fading to
        // transparent down to y=1080.
        pu.paint.setColor(Color.argb(180, 0, 0, 0));
        canvas.drawRect(new Rect(80, 80, 1840, 930), pu.paint);

        GradientDrawable gd = new GradientDrawable();
        gd.setColors(new int[]{
                Color.BLACK, Color.TRANSPARENT
        });
        gd.setAlpha(180);
        gd.setBounds(80, 930, 1840, 1080);
        gd.draw(canvas);

        // The watermark is decoded and scaled on every call. At 900 px wide and x=510 it is
        // centered, since 510 + 450 = 960.
        canvas.drawBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.watermark), 900, 514, true), 510, 300, pu.paint);

        pu.paint.setTextSize(75);
        pu.paint.setColor(Color.argb(255, 220, 220, 220));
        pu.paint.setShadowLayer(1.0f, 2.0f, 2.0f, Color.BLACK);
        int y = 800;
        Rect text = new Rect();

        if (pu == null) {
            LOGGER.info("Null paint utilities");
        } else if (pu.paint == null) {
            LOGGER.info("Null paint");
        } else if (loadingPrompt == null) {
            LOGGER.info("Null prompt");
        }

        // Text bounds start near x=0, so bounds.right acts as the width passed to
        // getCenterPosition. The prompt must be non-null here, because its length is read.
        pu.paint.getTextBounds(loadingPrompt, 0, loadingPrompt.length(), text);
        canvas.drawText(loadingPrompt, getCenterPosition(text.right), y, pu.paint);
    }

    private void drawMainMenu(Canvas canvas) {
        pu.paint.setColor(Color.argb(180, 0, 0, 0));
        canvas.drawRect(new Rect(80, 80, 1840, 930), pu.paint);

        GradientDrawable gd = new GradientDrawable();
        gd.setColors(new int[]{
                Color.BLACK, Color.TRANSPARENT
        });
        gd.setAlpha(180);
        gd.setBounds(80, 930, 1840, 1080);
        gd.draw(canvas);

        // With nothing to draw, the watermark and the loading string appear. The loop below then
        // runs zero times, while the prompts and scroll bar are still drawn.
        if (drawList.isEmpty()) {
            canvas.drawBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.watermark), 900, 514, true), 510, 300, pu.paint);

            String message = Nostalgia.getAppContext().getString(R.string.prompt_loading);
            pu.paint.setTextSize(75);
            pu.paint.setColor(Color.argb(255, 220, 220, 220));
            pu.paint.setShadowLayer(1.0f, 2.0f, 2.0f, Color.BLACK);
            int y = 800;
            Rect text = new Rect();
            pu.paint.getTextBounds(message, 0, message.length(), text);
            canvas.drawText(message, getCenterPosition(text.right), y, pu.paint);
        }
        // For each item, the cover or placeholder is drawn first, then the overlay frame, then the
        // completed and favorite flags on top.
        for (ListDrawable drawItem : drawList) {
            if (drawItem.gameDetails.isSelected()) {
                selectedItem = drawItem;
                NinePatchDrawable selectionGlow;
                if (!"application".equals(drawItem.gameDetails.getFileName())) {
                    selectionGlow = (NinePatchDrawable) getResources().getDrawable(R.drawable.glow_round_blue);
                } else {
                    selectionGlow = (NinePatchDrawable) getResources().getDrawable(R.drawable.glow_round_blue);
                }
                // The glow extends 20 px beyond the cover on every side. For a cover at
                // (100,100,300,400) it spans (80,80,320,420).
                selectionGlow.setBounds(new Rect(drawItem.coverBounds.left - 20, drawItem.coverBounds.top - 20, drawItem.coverBounds.right + 20, drawItem.coverBounds.bottom + 20));
                selectionGlow.draw(canvas);
                pu.paint.setColor(Color.argb(255, 160, 160, 160));
                // This leaves the shared paint at the title's size (75 or smaller after wrapping)
                // and light grey. Placeholder text for the selected item is drawn with those
                // settings, overriding the color set just above.
                drawSelectedTitle(canvas, drawItem.gameDetails);
                if (drawItem.drawable != null) {
                    drawItem.drawable.setBounds(drawItem.coverBounds);
                    drawItem.drawable.draw(canvas);
                } else {
                    placeHolder.setBounds(drawItem.coverBounds);
                    placeHolder.draw(canvas);
                    ArrayList<String> titleBlock = pu.wrapTitleInBlock(drawItem.coverBounds, drawItem.gameDetails.getTitle());
                    int x = 0;
                    for (String line : titleBlock) {
                        float xPosition = drawItem.coverBounds.exactCenterX() - pu.getTextWidth(line) / 2;
                        // Lines are stacked one text size apart around the cover's vertical
                        // center. With size 20, center Y 500 and 3 lines, the baselines are 20 +
                        // 500 - 30 = 490, then 510 and 530.
                        float yPosition = (pu.paint.getTextSize() + drawItem.coverBounds.exactCenterY() - (pu.paint.getTextSize() * (float) titleBlock.size()) / 2) + (float) x * pu.paint.getTextSize();
                        canvas.drawText(line, xPosition, yPosition, pu.paint);
                        x++;
                    }
                }
            } else {
                // Unselected items get no glow and no title. Placeholder text uses this mid grey
                // at whatever size the paint currently holds.
                pu.paint.setColor(Color.argb(255, 160, 160, 160));
                if (drawItem.drawable != null) {
                    drawItem.drawable.setBounds(drawItem.coverBounds);
                    drawItem.drawable.draw(canvas);
                } else {
                    placeHolder.setBounds(drawItem.coverBounds);
                    placeHolder.draw(canvas);
                    ArrayList<String> titleBlock = pu.wrapTitleInBlock(drawItem.coverBounds, drawItem.gameDetails.getTitle());
                    int x = 0;
                    for (String line : titleBlock) {
                        float xPosition = drawItem.coverBounds.exactCenterX() - pu.getTextWidth(line) / 2;
                        float yPosition = (pu.paint.getTextSize() + drawItem.coverBounds.exactCenterY() - (pu.paint.getTextSize() * (float) titleBlock.size()) / 2) + (float) x * pu.paint.getTextSize();
                        canvas.drawText(line, xPosition, yPosition, pu.paint);
                        x++;
                    }
                }

                // Ignore apps
                if (!"application".equals(drawItem.gameDetails.getFileName())) {
                    // Dark bars drawn from the item's four edge rectangles frame every
                    // non-application cover.
                    pu.paint.setColor(Color.argb(255, 25, 25, 25));
                    canvas.drawRect(drawItem.left, pu.paint);
                    canvas.drawRect(drawItem.top, pu.paint);
                    canvas.drawRect(drawItem.right, pu.paint);
                    canvas.drawRect(drawItem.bottom, pu.paint);
                }
            }
            // The overlay frame is 25 px wider than the cover on each side but only 20 px taller.
            overlay.setBounds(new Rect(drawItem.coverBounds.left - 25, drawItem.coverBounds.top - 20, drawItem.coverBounds.right + 25, drawItem.coverBounds.bottom + 20));
            overlay.draw(canvas);
            if (drawItem.gameDetails.isCompleted()) {
                BitmapDrawable completeIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.flag_complete);
                // A 40x40 flag that overlaps the cover's top-right corner, from right-30 to
                // right+10 and from top-10 to top+30.
                completeIcon.setBounds(drawItem.coverBounds.right - 30, drawItem.coverBounds.top - 10, drawItem.coverBounds.right + 10, drawItem.coverBounds.top + 30);
                completeIcon.draw(canvas);
            }
            if (drawItem.gameDetails.isFavorite()) {
                BitmapDrawable favoriteIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.flag_favorite);
                // Same size as the completed flag, anchored at the bottom-right corner instead.
                favoriteIcon.setBounds(drawItem.coverBounds.right - 30, drawItem.coverBounds.bottom - 30, drawItem.coverBounds.right + 10, drawItem.coverBounds.bottom + 10);
                favoriteIcon.draw(canvas);
            }
        }

        // Prompts, scroll bar and console title come after the items so they sit above the covers.
        drawButtonPrompts(canvas);
        drawMenuPrompts(canvas);

        // 1080 - 180 = 900. Only a bar shorter than that is drawn.
        if (scrollBarSize < (1080 - 180)) {
            drawScrollBar(canvas);
        }
        if (consoleTitle != null) {
            // Drawn at x=1175, so the 652 px title ends at x=1827.
            canvas.drawBitmap(consoleTitle, 1175, 0, pu.paint);
        }
    }

    private void drawMenuPrompts(Canvas canvas) {
        pu.setTransparentColor(Color.BLACK);
        // A rounded tab from x=860 to x=1060, centered at 960, with half its height above the
        // screen edge. The Y button at 940..980 is centered in it.
        RectF dimensions = new RectF(860f, -50f, 1060f, 50f);
        canvas.drawRoundRect(dimensions, 20f, 20f, pu.paint);
        BitmapDrawable buttonY = (BitmapDrawable) getResources().getDrawable(new DisplayUtilities().getYButton());
        buttonY.setBounds(940, 5, 980, 45);
        buttonY.draw(canvas);

        pu.getNewPaint();

        // Menu prompt for L2
        pu.setTransparentColor(Color.BLACK);

        // Second tab, positioned half off the left edge and centered vertically at y=540, with the
        // L2 label drawn at y=550.
        dimensions = new RectF(-50f, 440f, 50f, 640f);
        canvas.drawRoundRect(dimensions, 20f, 20f, pu.paint);
        pu.setTextPaint();
        pu.setColor(Color.WHITE);
        canvas.drawText("L2", 5, 550f, pu.paint);
    }

    private void drawScrollBar(Canvas canvas) {
        // The L1 and R1 jump markers are shown only when the screen is not being touched. The bar
        // itself is drawn either way.
        if (!Nostalgia.isTouching()) {
            GradientDrawable jump = new GradientDrawable();
            jump.setColors(new int[]{
                    Color.BLACK, Color.TRANSPARENT
            });
            jump.setAlpha(180);
            jump.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);

            jump.setBounds(1920 - 80, 80, 1920 - 20, 110);
            jump.draw(canvas);
            pu.paint.setTextSize(26);
            pu.paint.setColor(Color.WHITE);
            canvas.drawText("L1", 1920 - 75, 102, pu.paint);

            jump.setBounds(1920 - 80, 1080 - 180, 1920 - 20, 1080 - 150);
            jump.draw(canvas);
            canvas.drawText("R1", 1920 - 75, 922, pu.paint);
        }

        GradientDrawable bar = new GradientDrawable();
        bar.setColors(new int[]{
                Color.WHITE, Color.TRANSPARENT
        });
        bar.setAlpha(255);
        bar.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);

        // The bar runs from scrollBarPosition+110 for scrollBarSize pixels. For example, position
        // 200 and size 300 give y=310 to y=610.
        bar.setBounds(1920 - 80, Math.round(scrollBarPosition + 110), 1920 - 20, Math.round(scrollBarPosition + 110 + scrollBarSize));
        bar.draw(canvas);
    }

    private void drawSelectedTitle(Canvas canvas, GameDetails gameDetails) {
        pu.paint.setTextSize(75);
        pu.paint.setColor(Color.argb(255, 220, 220, 220));
        // wrapTitle may shrink the paint size, but lines are still spaced a fixed 75 px apart
        // starting at y=960. Two lines therefore land at 960 and 1035.
        ArrayList<String> title = wrapTitle(gameDetails.getTitle(), pu.paint);
        int y = 960;
        for (String titleLine : title) {
            Rect text = new Rect();
            pu.paint.getTextBounds(titleLine, 0, titleLine.length(), text);
            canvas.drawText(titleLine, getCenterPosition(text.right), y, pu.paint);
            y += 75;
        }
    }

    private void drawButtonPrompts(Canvas canvas) {
        // Prompts are shown only for the bare main menu. An overlay menu above it hides them.
        if (menuStack.isEmpty()) {
            pu.paint.setColor(Color.argb(255, 220, 220, 220));
            pu.paint.setTextSize(26);

            // Touch mode shows page buttons only when the scroll bar is visible; controller mode
            // shows the details and options hints instead.
            if (Nostalgia.isTouching()) {
                if (scrollBarSize < (1080 - 180)) {
                    pu.paint.setColor(Color.argb(25, 220, 220, 220));
                    BitmapDrawable pageUpButton = (BitmapDrawable) getResources().getDrawable(R.drawable.page_up);                                                // Page up
                    pageUpButton.setBounds(1920 - 80, 30, 1920 - 5, 105);
                    pageUpButton.draw(canvas);

                    BitmapDrawable pageDownButton = (BitmapDrawable) getResources().getDrawable(R.drawable.page_down);                  // Page down
                    pageDownButton.setBounds(1920 - 80, 1080 - 105, 1920 - 5, 1080 - 30);
                    pageDownButton.draw(canvas);
                }
            } else {
                BitmapDrawable uButton = (BitmapDrawable) getResources().getDrawable(new DisplayUtilities().getUButton());                                                   // U button
                uButton.setBounds(100, 970, 140, 1010);
                uButton.draw(canvas);
                canvas.drawText(Nostalgia.getAppContext().getString(R.string.button_game_details), 150, 995, pu.paint);                                      // Game Details

                BitmapDrawable aButton = (BitmapDrawable) getResources().getDrawable(R.drawable.button_r3);                                                   // R3 button
                aButton.setBounds(100, 1020, 140, 1060);
                aButton.draw(canvas);
                canvas.drawText(Nostalgia.getAppContext().getString(R.string.button_game_options), 150, 1045, pu.paint);                                     // Game Options
            }

        }
    }

    /**
     * Greedy word wrap at 770 px. If the result has 3 or more lines, the font shrinks by 1 and the
     * whole title is re-wrapped until fewer than 3 lines remain.
     */
    private ArrayList<String> wrapTitle(String title, Paint paint) {
        ArrayList<String> wrappedTitle = new ArrayList<String>();

        // Starts from the paint's current size, which drawSelectedTitle sets to 75 just before
        // calling.
        int fontSize = (int) paint.getTextSize();

        // Shrink the font until the title fits in fewer than three lines
        while (true) {
            paint.setTextSize(fontSize);
            wrappedTitle = new ArrayList<String>();

            // Only single spaces split words, so runs of spaces yield empty words that still add a
            // space to the measured width.
            String[] words = title.split(" ");

            StringBuilder currentLine = new StringBuilder();
            Rect lineLength = new Rect();

            for (String word : words) {
                // The candidate line carries a leading space. It is measured with that space and
                // trimmed only when the line is stored.
                String testLine = currentLine.toString() + " " + word;

                paint.getTextBounds(testLine, 0, testLine.length(), lineLength);

                if (lineLength.right < 770) {
                    currentLine.append(" " + word);
                } else {
                    // A word too wide even for an empty line causes an empty line to be stored
                    // before it.
                    wrappedTitle.add(currentLine.toString().trim());
                    currentLine = new StringBuilder();
                    currentLine.append(word);
                }
            }
            if (currentLine.length() > 0) {
                wrappedTitle.add(currentLine.toString().trim());
            }

            // Stops at 1 or 2 lines. The final size is also written to the shared paint so the
            // caller draws at the size used for wrapping.
            if (wrappedTitle.size() < 3) {
                pu.paint.setTextSize(fontSize);
                break;
            }

            fontSize--;
        }

        return wrappedTitle;
    }

    /**
     * Returns the appropriate position on the X axis for central alignment of text.
     *
     * @param textWidth width of the text to center
     * @return the X position at which the text starts
     */
    private int getCenterPosition(int textWidth) {
        // Literal value must == half of the design resolution
        return 1920 / 2 - textWidth / 2;
    }

    /**
     * Sets the list of items that will be drawn to the screen.
     */
    public void setDrawList(ArrayList<ListDrawable> list, boolean invalidate) {
        // The old items are cleared before the new ones are added, so the draw list holds exactly
        // the new list.
        drawList.clear();
        drawList.addAll(list);

        // With false, nothing is redrawn until something else invalidates the view.
        if (invalidate) {
            invalidate();
        }
    }

    /**
     * Sets the placeholder and console title for the system of the current list.
     */
    public void setSystemDrawables() {

        // Only the head item is checked. An empty list, missing details or filename, or an
        // application entry all fall back to the Android placeholder with no console title.
        if (drawList.isEmpty() || (drawList.peek().gameDetails == null) || (drawList.peek().gameDetails.getFileName() == null) || "application".equals(drawList.peek().gameDetails.getFileName())) {
            consoleTitle = null;
            placeHolder = getResources().getDrawable(R.drawable.placeholder_android);
        } else {
            // The head item's system key selects the placeholder and title artwork for the whole
            // list.
            String system = drawList.peek().gameDetails.getSystem();

            EmulatedSystem emulatedSystem = EmulatedSystems.systems().get(system);
            placeHolder = getResources().getDrawable(emulatedSystem.getDrawablePlaceholder());
            // Decoded and scaled once here, then reused on every frame.
            consoleTitle = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), emulatedSystem.getDrawableTitle()), 652, 120, true);
        }
    }

    public void darkenBackground(Canvas canvas) {
        pu.paint.setColor(Color.argb(180, 0, 0, 0));
        // Full-screen translucent black using the shared paint, so the paint's color stays changed
        // afterwards.
        canvas.drawRect(new Rect(0, 0, 1920, 1080), pu.paint);
    }

    /**
     * Stored only. The new size appears on the next frame triggered elsewhere.
     */
    public void setScrollBarSize(float scrollBarSize) {
        this.scrollBarSize = scrollBarSize;
    }

    /**
     * Also read only on the next frame, as an offset from y=110.
     */
    public void setScrollBarPosition(float scrollBarPosition) {
        this.scrollBarPosition = scrollBarPosition;
    }

    /**
     * Does not invalidate. While the flag is true, the prompt must be non-null for drawWaitScreen.
     */
    public void setWaiting(boolean isWaiting, String loadingPrompt) {
        this.isWaiting = isWaiting;
        this.loadingPrompt = loadingPrompt;
    }

    public boolean isWaiting() {
        return isWaiting;
    }

    /**
     * False after any completed onDraw until setDrawing(true) is called again.
     */
    public boolean isDrawing() {
        return isDrawing;
    }

    public void setDrawing(boolean isDrawing) {
        this.isDrawing = isDrawing;
    }

    /**
     * Read on every non-waiting frame to choose between the main menu and the active menu.
     */
    public void setMenuStack(MenuStack menuStack) {
        this.menuStack = menuStack;
    }
}
