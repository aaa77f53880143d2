/*
 * Renders the emulator configuration screen on a fixed 1920x1080 coordinate layout. Each frame it
 * picks one of four views: a loading screen, a no-emulators screen, the top menu of a menu stack,
 * or the paged list of system configurations. All the state it draws from is pushed in through
 * setters, and onDraw only reads it, so callers update that state and then trigger a redraw. The
 * list shows up to three configuration cards starting at pageStart and highlights the selected
 * setting on the selected card. While a fetch runs, the fetch and delete-cache prompts give way to
 * a progress bar. Prompts appear as swipe gestures or controller button icons depending on
 * Nostalgia.isTouching().
 */
package com.zalviria.nostalgia.configurator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;

import com.zalviria.nostalgia.Nostalgia;
import com.zalviria.nostalgia.R;
import com.zalviria.nostalgia.browser.DisplayUtilities;
import com.zalviria.nostalgia.browser.PaintUtilities;
import com.zalviria.nostalgia.dataobjects.SystemConfiguration;
import com.zalviria.nostalgia.logger.NostalgiaLogger;
import com.zalviria.nostalgia.menu.MenuStack;
import com.zalviria.nostalgia.systems.EmulatedSystem;
import com.zalviria.nostalgia.systems.EmulatedSystems;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ConfigDisplay extends View {

    private static final NostalgiaLogger LOGGER = new NostalgiaLogger("ConfigDisplay", false);

    /**
     * Bitmaps keyed by system name, drawn at the left of each card; a system with no entry simply
     * gets no picture.
     */
    private HashMap<String, Bitmap> consoleArt = new HashMap<String, Bitmap>();
    /**
     * Together with isSystemCacheEmpty, decides which branch onDraw takes; the failure screen only
     * shows once loading is marked done.
     */
    private boolean isMenuLoaded = false;
    private boolean isSystemCacheEmpty = false;
    private ArrayList<SystemConfiguration> systemConfigurations = new ArrayList<SystemConfiguration>();
    /**
     * Index of the first configuration shown; the visible page covers pageStart through pageStart
     * + 2.
     */
    private int pageStart = 0;
    /**
     * Index into systemConfigurations, not into the visible page; the card whose list index equals
     * it gets the stronger alpha and the setting highlight.
     */
    public int selectedSystem = 0;
    /**
     * Row highlighted on the selected card: 0 is the emulator, 1 the ROM directory, 2 the
     * subfolders flag.
     */
    private int selectedSetting = 0;
    /**
     * A negative value means no fetch is running; a value from 0 to 1 is the fraction of the
     * progress bar to fill.
     */
    float progressBar = -1;
    /**
     * Compared by name against each visible card to decide which card shows the progress bar.
     */
    String fetchingSystem = "";
    private PaintUtilities pu = new PaintUtilities();
    private MenuStack menuStack;

    public ConfigDisplay(final Context context) {
        this(context, null, 0);
    }

    public ConfigDisplay(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConfigDisplay(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // An empty path means no custom wallpaper, and so does a file that is gone or no picture.
        // The wallpaper is stretched to the fixed 1920x1080 layout that all coordinates in this
        // view use.
        if (!Nostalgia.getCustomWallpaper().isEmpty()) {
            Drawable wallpaper = Drawable.createFromPath(Nostalgia.getCustomWallpaper());
            if (wallpaper != null) {
                wallpaper.setBounds(0, 0, 1920, 1080);
                setBackground(wallpaper);
            }
        }
    }

    public void setMenuStack(MenuStack menuStack) {
        this.menuStack = menuStack;
    }

    /**
     * Loading is checked first, so the failure screen and the menus only appear after
     * setMenuLoaded(true). setMenuStack must have been called before then, since the stack is
     * dereferenced once loading is done and the cache is not empty.
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        new DisplayUtilities().setDisplayParameters(canvas);
        if (!isMenuLoaded) {
            drawWaitScreen(canvas);
        } else if (isMenuLoaded && isSystemCacheEmpty) {
            drawFailureScreen(canvas);
        } else if (!menuStack.isEmpty()) {
            menuStack.getActiveMenu().draw(canvas);
        } else {
            drawMainMenu(canvas);
        }
    }

    /**
     * Draws a dimmed panel, a fading strip below it, the watermark scaled to 900x514 at (510,
     * 300), and the loading text centered at baseline 800.
     */
    private void drawWaitScreen(Canvas canvas) {
        pu.paint.setColor(Color.argb(180, 0, 0, 0));
        canvas.drawRect(new Rect(140, 80, 1770, 930), pu.paint);
        GradientDrawable gd = new GradientDrawable();
        gd.setColors(new int[]{
                Color.BLACK,
                Color.TRANSPARENT
        });
        gd.setAlpha(180);
        gd.setBounds(140, 930, 1770, 1080);
        gd.draw(canvas);
        canvas.drawBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.watermark), 900, 514, true), 510, 300, pu.paint);
        String message = Nostalgia.getAppContext().getString(R.string.prompt_loading);
        pu.paint.setTextSize(75);
        pu.paint.setColor(Color.argb(255, 220, 220, 220));
        pu.paint.setShadowLayer(1, 2, 2, Color.BLACK);
        int y = 800;
        Rect text = new Rect();
        pu.paint.getTextBounds(message, 0, message.length(), text);
        // text.right serves as the width; a 600 px message starts at x 660.
        canvas.drawText(message, getCenterPosition(text.right), y, pu.paint);
    }

    /**
     * The swipe image spans x 145 to 445, and the label is centered on x 295, its midpoint. This
     * row (y 940 to 1010) sits above the right-swipe row (y 1000 to 1070), so both prompts can
     * stack.
     */
    private void drawLeftSwipe(Canvas canvas) {
        pu.setLightOptionPaint();
        Rect bounds = new Rect();
        BitmapDrawable swipeLeft = (BitmapDrawable) Nostalgia.getAppContext().getResources().getDrawable(R.drawable.swipe_left_yellow);
        swipeLeft.setBounds(145, 940, 445, 1010);
        swipeLeft.draw(canvas);
        String prompt = Nostalgia.getAppContext().getString(R.string.configure_delete_cache);
        pu.paint.getTextBounds(prompt, 0, prompt.length(), bounds);
        canvas.drawText(prompt, 295 - bounds.right / 2, 985, pu.paint);
    }

    private void drawRightSwipe(Canvas canvas) {
        pu.setLightOptionPaint();
        Rect bounds = new Rect();
        BitmapDrawable swipeRight = (BitmapDrawable) Nostalgia.getAppContext().getResources().getDrawable(R.drawable.swipe_right_green);
        swipeRight.setBounds(145, 1000, 445, 1070);
        swipeRight.draw(canvas);
        String prompt = Nostalgia.getAppContext().getString(R.string.configure_start_fetch);
        pu.paint.getTextBounds(prompt, 0, prompt.length(), bounds);
        canvas.drawText(prompt, 295 - bounds.right / 2, 1045, pu.paint);
    }

    /**
     * In touch mode, draws the tap-to-select hint right-aligned to x 1715 and page up/down icons
     * at the right edge. Otherwise it draws the A button icon with the given prompt text to its
     * right.
     */
    private void drawButtonPrompts(Canvas canvas, String prompt) {
        if( Nostalgia.isTouching()) {
            pu.setLightOptionPaint();
            Rect bounds = new Rect();
            String string = Nostalgia.getAppContext().getString(R.string.button_tap_select);
            pu.paint.getTextBounds(string, 0, string.length(), bounds);
            canvas.drawText(string, 1715 - bounds.width(), 1045, pu.paint);
            pu.paint.setColor(Color.argb(25, 220, 220, 220));
            BitmapDrawable pageUpButton = (BitmapDrawable) getResources().getDrawable(R.drawable.page_up);
            pageUpButton.setBounds(1840, 30, 1915, 105);
            pageUpButton.draw(canvas);
            BitmapDrawable pageDownButton = (BitmapDrawable) getResources().getDrawable(R.drawable.page_down);
            pageDownButton.setBounds(1840, 975, 1915, 1050);
            pageDownButton.draw(canvas);
        }
        else{
            pu.paint.setColor(Color.argb(255,220,220,220));
            pu.paint.setTextSize(26);
            BitmapDrawable aButton = (BitmapDrawable) getResources().getDrawable(new DisplayUtilities().getAButton());
            aButton.setBounds(145,1020,185,1060);
            aButton.draw(canvas);
            canvas.drawText(prompt, 195,1045,pu.paint);
        }
    }

    /**
     * Dims the whole screen and centers the message at (960, 540). Below it goes either a red
     * swipe-left Back prompt in touch mode, or an A button icon just under the message around x
     * 960.
     */
    private void drawFailureScreen(Canvas canvas) {
        pu.paint.setColor(Color.argb(180, 0, 0, 0));
        canvas.drawRect(new Rect(0, 0, 1920, 1080), pu.paint);
        String m = Nostalgia.getAppContext().getString(R.string.configure_no_emulators);
        pu.paint.setColor(Color.argb(255, 160, 160, 160));
        pu.paint.setTextSize(26);
        Rect lineLength = new Rect();
        pu.paint.getTextBounds(m, 0, m.length(), lineLength);
        canvas.drawText(m, 960 - lineLength.right / 2, 540, pu.paint);

        if( Nostalgia.isTouching()){
            pu.setLightOptionPaint();
            BitmapDrawable swipeLeft = (BitmapDrawable) Nostalgia.getAppContext().getResources().getDrawable(R.drawable.swipe_left_red);
            swipeLeft.setBounds(145, 1000, 445, 1070);
            swipeLeft.draw(canvas);
            String prompt = "Back";
            Rect bounds = new Rect();
            pu.paint.getTextBounds(prompt, 0, prompt.length(), bounds);
            canvas.drawText(prompt,295-bounds.right/2,1045,pu.paint);
        }
        else{
            BitmapDrawable aButton = (BitmapDrawable) getResources().getDrawable(new DisplayUtilities().getAButton());
            aButton.setBounds(new Rect(943,575,977,610));
            aButton.draw(canvas);
        }
    }

    //Get a centered position for a value
    private int getCenterPosition(int width) {
        // 960 is half the 1920 layout width, so a width of 400 gives x 760.
        return 960 - width / 2;
    }


    private void drawMainMenu(final Canvas canvas) {
        pu.paint.setColor(Color.argb(180, 0, 0, 0));
        int x = 0;

        //Draw faded background rect
        Rect background = new Rect(140, 80, 1770, 930);
        canvas.drawRect(background, pu.paint);

        //Draw faded button prompt bar
        GradientDrawable gd = new GradientDrawable();
        gd.setColors(new int[]{
                Color.BLACK,
                Color.TRANSPARENT
        });
        gd.setAlpha(180);
        gd.setBounds(140, 930, 1770, 1080);
        gd.draw(canvas);

        NinePatchDrawable configDark = (NinePatchDrawable) getResources().getDrawable(R.drawable.config_box);
        // i walks the list while x counts the on-screen slot from 0 to 2. Each slot is 305 px
        // apart starting at y 90, so slot 2 spans y 700 to 1000.
        for (int i = pageStart; i < pageStart + 3; i++) {
            // Stops early when the page runs past the end, so the last page may show fewer than
            // three cards.
            if (i >= systemConfigurations.size()) break;
            if (i == selectedSystem) {
                configDark.setAlpha(200);
            } else {
                configDark.setAlpha(160);
            }
            configDark.setBounds(new Rect(150, (x * 305) + 90, 1760, (x * 305) + 390));
            configDark.draw(canvas);
            pu.paint.setTextSize(56);
            // The negative skew slants the system name; it is reset to 0 below so the setting
            // lines are upright.
            pu.paint.setTextSkewX(-0.5f);

            pu.paint.setColor(Color.WHITE);
            final String systemName = systemConfigurations.get(i).getSystemName();
            // The configuration's name must exist in EmulatedSystems.systems(), since the
            // looked-up system is dereferenced for its display name.
            EmulatedSystem system = EmulatedSystems.systems().get(systemName);
            canvas.drawText(system.getFancyName(), 600, (x * 305) + 150, pu.paint);
            if (consoleArt.containsKey(systemName)) {
                canvas.drawBitmap(consoleArt.get(systemName), 165, (x * 305) + 105, pu.paint);
            }
            pu.paint.setTextSize(36);
            pu.paint.setTextSkewX(0);
            String emu_name = Nostalgia.getAppContext().getString(R.string.configure_emulator) + " " + systemConfigurations.get(i).getSelectedEmulator();
            // Removes every "/mnt" and then keeps only the last path segment, so
            // "/mnt/sdcard/roms/snes" shows as "snes". A path ending in "/" shows an empty name.
            String path = systemConfigurations.get(i).getRomPath().replace("/mnt","");
            String rom_path = Nostalgia.getAppContext().getString(R.string.configure_directory) + " " + path.substring(path.lastIndexOf("/") + 1, path.length());
            String v = Nostalgia.getAppContext().getString(R.string.configure_subfolders) + " " + String.valueOf(systemConfigurations.get(i).isRecursive());


            //Draw a focus box for the selected option
            if (selectedSetting == 0 && i == selectedSystem) {
                pu.paint.setColor(Color.argb(100, 0, 200, 200));
                Rect bounds = new Rect();
                pu.paint.getTextBounds(emu_name, 0, emu_name.length(), bounds);
                GradientDrawable g = new GradientDrawable();
                int[] c = {
                        Color.rgb(160, 160, 160),
                        Color.TRANSPARENT
                };
                g.setColors(c);
                g.setAlpha(255);
                g.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                g.setBounds(590, 180 + (x * 305), 615 + bounds.right, 240 - 5 + (x * 305));
                g.draw(canvas);
            } else if (selectedSetting == 1 && i == selectedSystem) {
                pu.paint.setColor(Color.argb(100, 0, 200, 200));
                Rect bounds = new Rect();
                pu.paint.getTextBounds(rom_path, 0, rom_path.length(), bounds);
                GradientDrawable g = new GradientDrawable();
                int[] c = {
                        Color.rgb(160, 160, 160),
                        Color.TRANSPARENT
                };
                g.setColors(c);
                g.setAlpha(255);
                g.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                g.setBounds(590, 230 + (x * 305), 615 + bounds.right, 290 - 5 + (x * 305));
                g.draw(canvas);
            } else if (selectedSetting == 2 && i == selectedSystem) {
                pu.paint.setColor(Color.argb(100, 0, 200, 200));
                Rect bounds = new Rect();
                pu.paint.getTextBounds(v, 0, v.length(), bounds);
                GradientDrawable g = new GradientDrawable();
                int[] c = {
                        Color.rgb(160, 160, 160),
                        Color.TRANSPARENT
                };
                g.setColors(c);
                g.setAlpha(255);
                g.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                g.setBounds(590, 280 + (x * 305), 615 + bounds.right, 340 - 5 + (x * 305));
                g.draw(canvas);
            }


            pu.paint.setColor(Color.WHITE);
            canvas.drawText(emu_name, 600, 220 + (x * 305), pu.paint);
            canvas.drawText(rom_path, 600, 220 + 50 + (x * 305), pu.paint);
            canvas.drawText(v, 600, 220 + 100 + (x * 305), pu.paint);

            //The fetch rom art option
            if (progressBar < 0.0f) {
                pu.paint.setColor(Color.WHITE);
                if (!systemConfigurations.get(i).getRomPath().isEmpty() && i == selectedSystem) {
                    pu.paint.setTextSize(26);
                    // The presence of <external storage>/Nostalgia/<systemName>.DAT is what offers
                    // the delete-cache option.
                    File f = new File(Environment.getExternalStorageDirectory() + "/Nostalgia/" + systemConfigurations.get(selectedSystem).getSystemName() + ".DAT");
                    if (f.exists()) {
                            if (Nostalgia.isTouching()) {
                                drawLeftSwipe(canvas);
                            } else { //Draw the delete cache data button
                                int rightOffset = 1740;
                                String space = " ";
                                // Lays out from the right. The fetch label ends at 1740 and the
                                // delete label sits left of it, leaving 70 px for the U button.
                                // The 35 px Y button goes 5 px left of the delete label. With a
                                // fetch width of 200 and a delete width of 150, deleteLabelStart
                                // is 1740 - 270 - 150 = 1320, and the Y button spans 1280 to 1315.
                                int fetchLabelWidth = pu.getTextWidth(Nostalgia.getAppContext().getString(R.string.configure_start_fetch)) + 70;
                                int deleteLabelWidth = pu.getTextWidth(Nostalgia.getAppContext().getString(R.string.configure_delete_cache));
                                int deleteLabelStart = rightOffset - fetchLabelWidth - deleteLabelWidth;
                                canvas.drawText(Nostalgia.getAppContext().getString(R.string.configure_delete_cache) + space, deleteLabelStart, (x * 305)+365, pu.paint);
                                int buttonRight = deleteLabelStart-5;
                                int buttonLeft = buttonRight-35;
                                BitmapDrawable yButton = (BitmapDrawable) getResources().getDrawable(new DisplayUtilities().getYButton());
                                yButton.setBounds(new Rect(buttonLeft,(x*305)+340,buttonRight,(x*305)+375));
                                yButton.draw(canvas);
                            }
                    }
                    if( Nostalgia.isTouching() ){
                        drawRightSwipe(canvas);
                    }
                    else {
                        //Draw the update rom metadata
                        pu.paint.setTextSize(26);
                        int rightOffset = 1740;
                        String space = " ";
                        int labelWidth = pu.getTextWidth(Nostalgia.getAppContext().getString(R.string.configure_start_fetch));
                        // The fetch label is right-aligned to 1740, and the U button ends 5 px
                        // before it; a label 200 px wide puts the button at 1500 to 1535.
                        canvas.drawText(Nostalgia.getAppContext().getString(R.string.configure_start_fetch) + space, rightOffset - labelWidth, (x * 305) + 365, pu.paint);
                        BitmapDrawable uButton = (BitmapDrawable) getResources().getDrawable(new DisplayUtilities().getUButton());
                        uButton.setBounds(new Rect(rightOffset -35-5 -labelWidth,(x*305)+340,rightOffset- labelWidth -5,(x*305)+375));
                        uButton.draw(canvas);
                    }
                }
            } else {
                // Only the card matching fetchingSystem shows the bar. The black frame is 340 px
                // wide, and the fill is inset 4 px and grows 332 * progressBar from x 1364;
                // progress 0.5 ends at 1530.
                if (fetchingSystem.equals(systemConfigurations.get(i).getSystemName())) {
                    pu.paint.setColor(Color.BLACK);
                    canvas.drawRoundRect(new RectF(1360, 340 + (x * 305), 1700, 375 + (x * 305)), 5, 5, pu.paint);
                    pu.paint.setColor(Color.argb(100, 0, 200, 200));
                    canvas.drawRoundRect(new RectF(1364, 340 + (4 + (x * 305)), 1364 + (332 * progressBar), 375 + (x * 305) - 4), 5, 5, pu.paint);

                }
            }
            x++;
        }

        //Check if the rom data cache is available
        if (progressBar < 0.0f && !systemConfigurations.get(selectedSystem).getRomPath().isEmpty()) {

            File f = new File(Environment.getExternalStorageDirectory() + "/Nostalgia/" + systemConfigurations.get(selectedSystem).getSystemName() + ".DAT");
            if (f.exists()) {
                if( Nostalgia.isTouching()) {
                    drawLeftSwipe(canvas);
                }
            }
            if( Nostalgia.isTouching()) {
                drawRightSwipe(canvas);
            }
        }
        //Draw scrollbar
        if( systemConfigurations.size() > 3) {
            drawScrollBar(canvas);
        }
        drawButtonPrompts(canvas,Nostalgia.getAppContext().getString(R.string.button_exit));
    }

    private void drawScrollBar(Canvas canvas) {
        // The bar height is about three-sizeths of the 920 px track, and its top moves linearly
        // with selectedSystem, so the last index puts the bar's bottom at 1000. With 6
        // configurations, 920/6 is integer division giving 153, times 3 is 459; the top for index
        // 5 is (920 - 459)/5*5 = 461, so the bar spans y 541 to 1000.
        float scrollHeight = (920/systemConfigurations.size())*3;
        float scrollTop =((float)920-scrollHeight)/(systemConfigurations.size()-1)*selectedSystem;
        GradientDrawable g = new GradientDrawable();
        g.setColors(new int[]{
                Color.WHITE,
                Color.TRANSPARENT
        });
        g.setAlpha(255);
        g.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        g.setBounds(1770,Math.round(80+scrollTop),1830,Math.round(80+scrollTop+scrollHeight));
        g.draw(canvas);
    }

    /**
     * Stores the caller's map itself, and no redraw is requested; the caller triggers one.
     */
    public void setConsoleArt(HashMap<String, Bitmap> consoleArt) {
        this.consoleArt = consoleArt;
    }

    public void setMenuLoaded(boolean menuLoaded) {
        this.isMenuLoaded = menuLoaded;
    }

    public void setSystemCacheEmpty(boolean systemCacheEmpty) {
        this.isSystemCacheEmpty = systemCacheEmpty;
    }

    /**
     * Passing a negative value brings back the fetch and delete prompts in place of the bar.
     */
    public void setProgressBar(float progressBar) {
        this.progressBar = progressBar;
    }

    public void setFetchingSystem(String fetchingSystem) {
        this.fetchingSystem = fetchingSystem;
    }

    /**
     * Stores the caller's list itself; its order is the on-screen order, and indices into it are
     * what selectedSystem and pageStart refer to.
     */
    public void setSystemConfigurations(ArrayList<SystemConfiguration> systemConfigurations) {
        this.systemConfigurations = systemConfigurations;
    }

    public void setSelectedSetting(int selectedSetting) {
        this.selectedSetting = selectedSetting;
    }

    public void setSelectedSystem(int selectedSystem) {
        this.selectedSystem = selectedSystem;
    }

    /**
     * The value is the list index of the first card on the page, not a pixel offset.
     */
    public void setPageStart(int scrollPosition) {
        this.pageStart = scrollPosition;
    }
}
