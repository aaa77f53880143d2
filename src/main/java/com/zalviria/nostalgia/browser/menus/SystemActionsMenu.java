/*
 * Horizontal overlay bar of system actions (search, configure, stack, sort, help, wallpaper, input
 * mapping, lock and purchase) drawn across the top of the browser. Each activation rebuilds three
 * lists by position: menuCache (scaled icons), visibleOptions (whether each icon can be chosen)
 * and options (labels). Index n in these lists matches case n of executeOption. Left/right keys
 * move selectedOption across visible entries, and A or a tap on an icon runs the action. Every
 * action except sort first closes the menu, then calls into nostalgiaActivity or starts another
 * activity. Sort instead stacks a SortOptionMenu on the shared menuStack.
 */
package com.zalviria.nostalgia.browser.menus;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;

import com.zalviria.nostalgia.Nostalgia;
import com.zalviria.nostalgia.R;
import com.zalviria.nostalgia.WebViewActivity;
import com.zalviria.nostalgia.browser.DisplayUtilities;
import com.zalviria.nostalgia.browser.NostalgiaActivity;
import com.zalviria.nostalgia.browser.PaintUtilities;
import com.zalviria.nostalgia.browser.Validator;
import com.zalviria.nostalgia.configurator.ConfigActivity;
import com.zalviria.nostalgia.dataobjects.InputOptions;
import com.zalviria.nostalgia.dataobjects.TouchInputManager;
import com.zalviria.nostalgia.logger.NostalgiaLogger;
import com.zalviria.nostalgia.mapper.MapperActivity;
import com.zalviria.nostalgia.menu.NostalgiaMenu;
import com.zalviria.nostalgia.wallpaper.WallpaperActivity;

import java.util.ArrayList;

import tv.ouya.console.api.OuyaFacade;

public class SystemActionsMenu extends NostalgiaMenu {
    private static final NostalgiaLogger LOGGER = new NostalgiaLogger("SystemActionsMenu", false);

    private NostalgiaActivity nostalgiaActivity;
    private int selectedOption = 0;

    /**
     * Labels by position. There are always nine entries, one more than menuCache holds when the
     * app is purchased; in that case the last label is never drawn.
     */
    private ArrayList<String> options = new ArrayList<String>();
    /**
     * Null until the first activation runs declareOptions. draw, left/right navigation and taps
     * all size themselves by this list, so its length (8, or 9 with the purchase icon) decides how
     * many actions can be reached.
     */
    private ArrayList<Bitmap> menuCache;
    /**
     * Runs parallel to menuCache: false marks an icon that is dimmed and skipped by navigation and
     * taps. Entries 0 and 7, and 8 when present, are always true, which keeps the skip loops
     * inside the list.
     */
    private ArrayList<Boolean> visibleOptions = new ArrayList<Boolean>();
    private boolean isPurchased = false;
    private boolean isStacked = false;


    private SortOptionMenu sortOptionMenu;

    public SystemActionsMenu(NostalgiaActivity nostalgiaActivity) {
        super();
        isOverlay = true;
        this.nostalgiaActivity = nostalgiaActivity;
        // Captured once here, so the Stack/Unstack label stays fixed for the life of this object
        // even though the labels are rebuilt on every activation.
        this.isStacked = nostalgiaActivity.isSystemStacked();
        // Read once from the offline token check; each rebuild uses it to decide whether the
        // purchase icon is added.
        isPurchased = new Validator().validateOfflineToken();
        LOGGER.info("Is App Purchased: " + isPurchased);
    }

    /**
     * Icons must be built first: buildMenuIconCache also resets visibleOptions, which is read by
     * index alongside options.
     */
    private void declareOptions() {
        menuCache = buildMenuIconCache();
        options = getOptionNames();
    }

    private ArrayList<Bitmap> buildMenuIconCache() {
        LOGGER.info("building icon cache");
        ArrayList<Bitmap> menuCache = new ArrayList<Bitmap>();
        // Replaced rather than appended to, so repeated activations start from an empty list
        // instead of stacking a second set of flags.
        visibleOptions = new ArrayList<Boolean>();


        Bitmap bitmap = BitmapFactory.decodeResource(Nostalgia.getAppContext().getResources(), R.drawable.icon_search);
        // Each icon is scaled to 150x150, matching the 75 px half-width that draw uses to centre
        // it in its slot.
        bitmap = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
        menuCache.add(bitmap);
        visibleOptions.add(true);


        bitmap = BitmapFactory.decodeResource(Nostalgia.getAppContext().getResources(), R.drawable.icon_configure);
        bitmap = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
        menuCache.add(bitmap);

        // While locked, configure, help, wallpaper and input stay in the bar but are hidden;
        // search and lock remain selectable.
        if (!Nostalgia.isLocked()) {
            visibleOptions.add(true);
        } else {
            visibleOptions.add(false);
        }

        bitmap = BitmapFactory.decodeResource(Nostalgia.getAppContext().getResources(), R.drawable.icon_stack);
        bitmap = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
        menuCache.add(bitmap);

        // Stack and sort are also hidden when nostalgiaActivity.mm.selectedSystem equals the size
        // of mm.configs.
        if (nostalgiaActivity.mm.selectedSystem != nostalgiaActivity.mm.configs.size() && !Nostalgia.isLocked()) {
            visibleOptions.add(true);
        } else {
            visibleOptions.add(false);
        }

        bitmap = BitmapFactory.decodeResource(Nostalgia.getAppContext().getResources(), R.drawable.icon_sort);
        bitmap = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
        menuCache.add(bitmap);

        if (nostalgiaActivity.mm.selectedSystem != nostalgiaActivity.mm.configs.size() && !Nostalgia.isLocked()) {
            visibleOptions.add(true);
        } else {
            visibleOptions.add(false);
        }

        bitmap = BitmapFactory.decodeResource(Nostalgia.getAppContext().getResources(), R.drawable.icon_help);
        bitmap = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
        menuCache.add(bitmap);
        if (!Nostalgia.isLocked()) {
            visibleOptions.add(true);
        } else {
            visibleOptions.add(false);
        }

        bitmap = BitmapFactory.decodeResource(Nostalgia.getAppContext().getResources(), R.drawable.icon_wallpaper);
        bitmap = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
        menuCache.add(bitmap);

        if (!Nostalgia.isLocked()) {
            visibleOptions.add(true);
        } else {
            visibleOptions.add(false);
        }

        bitmap = BitmapFactory.decodeResource(Nostalgia.getAppContext().getResources(), R.drawable.icon_controller);
        bitmap = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
        menuCache.add(bitmap);
        if (!Nostalgia.isLocked()) {
            visibleOptions.add(true);
        } else {
            visibleOptions.add(false);
        }

        bitmap = BitmapFactory.decodeResource(Nostalgia.getAppContext().getResources(), R.drawable.icon_lock);
        bitmap = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
        menuCache.add(bitmap);
        visibleOptions.add(true);

        // The purchase icon exists only when the token check failed, so case 8 of executeOption
        // can be reached only then.
        if (!isPurchased) {
            bitmap = BitmapFactory.decodeResource(Nostalgia.getAppContext().getResources(), R.drawable.icon_purchase);
            bitmap = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
            menuCache.add(bitmap);
            visibleOptions.add(true);
        }


        return menuCache;
    }

    private ArrayList<String> getOptionNames() {
        ArrayList<String> options = new ArrayList<String>();
        options.add(Nostalgia.getAppContext().getString(R.string.ymenu_search));
        options.add(Nostalgia.getAppContext().getString(R.string.ymenu_configure));

        if (isStacked) {
            options.add(Nostalgia.getAppContext().getString(R.string.ymenu_unstack));
        } else {
            options.add(Nostalgia.getAppContext().getString(R.string.ymenu_stack));
        }

        options.add(Nostalgia.getAppContext().getString(R.string.ymenu_sort));
        options.add(Nostalgia.getAppContext().getString(R.string.ymenu_help));
        options.add(Nostalgia.getAppContext().getString(R.string.ymenu_wallpaper));
        options.add(Nostalgia.getAppContext().getString(R.string.ymenu_input));

        if (Nostalgia.isLocked()) {
            options.add(Nostalgia.getAppContext().getString(R.string.ymenu_unlock));
        } else {
            options.add(Nostalgia.getAppContext().getString(R.string.ymenu_lock));
        }


        // The purchase label depends on where the app runs. On OUYA hardware, or when the OUYA
        // package manager installed it, it is the plain purchase string. Elsewhere a non-empty
        // price from getPriceTag is appended to the unlock string after a space.
        String installer = nostalgiaActivity.getPackageManager().getInstallerPackageName("com.zalviria.nostalgia");
        if (OuyaFacade.getInstance().isRunningOnOUYAHardware() || "tv.ouya.packagemanager".equals(installer)) {
            options.add(Nostalgia.getAppContext().getString(R.string.ymenu_purchase));
        } else {
            // Not an OUYA install, show the store price if it is known
            String price = nostalgiaActivity.getPriceTag();
            if (price != null && !price.isEmpty()) {
                options.add(Nostalgia.getAppContext().getString(R.string.ymenu_unlock) + " " + price);
            } else {
                options.add(Nostalgia.getAppContext().getString(R.string.ymenu_purchase));
            }
        }

        return options;
    }

    /**
     * Dispatches on selectedOption, whose indices follow the order in which buildMenuIconCache
     * adds icons.
     */
    private void executeOption() {
        switch (selectedOption) {
            case 0:
                deactivate();
                nostalgiaActivity.search();
                break;
            case 1:
                deactivate();
                // Cases that launch an activity save the selection with false and set
                // nostalgiaActivity.kill to true before startActivity; lock and purchase set kill
                // to false instead.
                nostalgiaActivity.saveSelectionState(false);
                Intent config = new Intent(nostalgiaActivity, ConfigActivity.class);
                nostalgiaActivity.kill = true;
                nostalgiaActivity.startActivity(config);
                break;
            case 2:
                deactivate();
                nostalgiaActivity.toggleStacking();
                break;
            case 3:
                // Sort is the one action that leaves this menu active. It creates a fresh
                // SortOptionMenu, activates it on the shared menuStack and invalidates the ui so
                // that it is drawn at once.
                sortOptionMenu = new SortOptionMenu(nostalgiaActivity);
                sortOptionMenu.activate(menuStack);
                nostalgiaActivity.ui.invalidate();
                break;
            case 4:
                deactivate();
                nostalgiaActivity.saveSelectionState(false);
                Intent webview = new Intent(Nostalgia.getAppContext(), WebViewActivity.class);
                nostalgiaActivity.kill = true;
                nostalgiaActivity.startActivity(webview);
                break;
            case 5:
                deactivate();
                nostalgiaActivity.saveSelectionState(false);
                Intent wallpaperIntent = new Intent(nostalgiaActivity, WallpaperActivity.class);
                nostalgiaActivity.kill = true;
                nostalgiaActivity.startActivity(wallpaperIntent);
                break;
            case 6:
                deactivate();
                nostalgiaActivity.saveSelectionState(false);
                Intent mapper = new Intent(nostalgiaActivity, MapperActivity.class);
                nostalgiaActivity.kill = true;
                nostalgiaActivity.startActivity(mapper);
                break;
            case 7:
                deactivate();
                nostalgiaActivity.kill = false;
                nostalgiaActivity.toggleLock();
                break;
            case 8:
                deactivate();
                nostalgiaActivity.kill = false;
                nostalgiaActivity.purchaseNostalgia();
                break;

        }

    }

    @Override
    public void runExtraActivationActions() {
        // Resets to index 0, which is always visible, then rebuilds icons and labels so that lock
        // state and system selection are re-read on each opening.
        selectedOption = 0;
        declareOptions();
    }

    @Override
    public void runExtraDeactivationActions() {

    }

    @Override
    public void handleInput(int keycode, InputOptions inputOptions) {


        // Only A, B, Back and left/right change anything; the other listed keys fall into empty
        // branches and are consumed.
        if (inputOptions.getAButton() == keycode) {
            executeOption();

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
        }
        // Up
        else if (inputOptions.getUpButton() == keycode) {
        }
        // Left, skipping hidden options
        else if (inputOptions.getLeftButton() == keycode) {
            // Left moves one step, then keeps stepping back over hidden entries; index 0 is always
            // visible, so the loop cannot go below it. Locked example: from 7 the loop passes 6
            // down to 1 and lands on 0.
            if (selectedOption > 0) {
                selectedOption--;
                while (!visibleOptions.get(selectedOption)) {
                    selectedOption--;
                }
            }
        }
        // Right, skipping hidden options
        else if (inputOptions.getRightButton() == keycode) {
            // Right is capped at the last icon. The last entry (lock, or purchase when present) is
            // always visible, so the skip loop stops inside the list. Locked example: from 0 the
            // loop passes 1 to 6 and lands on 7.
            if (selectedOption < menuCache.size() - 1) {
                selectedOption++;
                while (!visibleOptions.get(selectedOption)) {
                    selectedOption++;
                }
            }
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
                // Taps on the icon bar pick the option under the finger, taps elsewhere close the menu
                int iconWidth = 1920 / menuCache.size();
                if (y < 250) {
                    // x / iconWidth is integer division, so the slot index is already truncated
                    // before ceil sees it. For example, x = 500 gives 500 / 213 = 2 (stack), and x
                    // = 1918 gives 9, which the bounds check rejects.
                    int tappedOption = (int) Math.ceil(x / iconWidth);
                    if (tappedOption >= 0 && tappedOption < menuCache.size()
                            && tappedOption < visibleOptions.size() && visibleOptions.get(tappedOption)) {
                        selectedOption = tappedOption;
                        executeOption();
                    }
                    // A tap inside the bar on a hidden icon or past the last slot does nothing and
                    // keeps the menu open; only taps at y = 250 or below close it.
                    break;
                }
                deactivate();
                break;
            case SWIPE_LEFT:
                deactivate();
                break;
            // Swipe left and swipe up both close the menu; swipes never move the selection here.
            case SWIPE_UP:
                deactivate();
                break;
            default:
                break;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        PaintUtilities pu = new PaintUtilities();
        pu.getNewPaint();

        // The selection tab is drawn first and the black bar last. The bar covers the tab's upper
        // part, so only its bottom (y 250 to 302) shows below the bar as a white-edged tab holding
        // the A icon.
        pu.setColor(Color.WHITE);
        // Draw outer border
        RectF rectangle = new RectF(858, 200, 1062, 302);
        canvas.drawRoundRect(rectangle, 20, 20, pu.paint);

        // Fill the space below
        Rect filler = new Rect(0, 245, 1920, 252);
        // A strip from y 245 to 252, of which the bar leaves y 250 to 252 visible: a 2 px white
        // line under the bar.
        canvas.drawRect(filler, pu.paint);

        pu.setColor(Color.BLACK);

        // Inner border
        RectF innerRect = new RectF(860, 200, 1060, 300);
        // Inset 2 px from the white shape on the sides and bottom, leaving a white outline around
        // a black tab.
        canvas.drawRoundRect(innerRect, 20, 20, pu.paint);
        // A Button pop out
        BitmapDrawable aButton = (BitmapDrawable) Nostalgia.getAppContext().getResources().getDrawable(new DisplayUtilities().getAButton());
        aButton.setBounds(940, 255, 980, 295);
        aButton.draw(canvas);


        // In touch mode the tap hint uses the light option paint, so the colour is set back to
        // black afterwards because the bar below reuses the same paint.
        if (Nostalgia.isTouching()) {
            pu.setLightOptionPaint();
            Rect textBounds = new Rect();
            String backText = Nostalgia.getAppContext().getString(R.string.button_tap_option);
            pu.paint.getTextBounds(backText, 0, backText.length(), textBounds);
            canvas.drawText(backText, 1715 - textBounds.width(), 1045, pu.paint);
            //Reset paint
            pu.setColor(Color.BLACK);

        }
        // Bar
        Rect bar = new Rect(0, 0, 1920, 250);
        canvas.drawRect(bar, pu.paint);

        // Uses the same slot width as touch handling. With 9 icons, iconWidth is 213 and
        // centerOffset 106, so each 150 px icon starts at 106 - 75 + 213x; icon 2 starts at x =
        // 457.
        int iconWidth = 1920 / menuCache.size();
        int centerOffset = iconWidth / 2;
        for (int x = 0; x < menuCache.size(); x++) {
            pu.setColor(Color.WHITE);

            if (x == selectedOption) {

                GradientDrawable gradient = new GradientDrawable();
                gradient.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
                int[] colorBlend = new int[]{Color.WHITE, Color.TRANSPARENT};
                gradient.setColors(colorBlend);
                gradient.setAlpha(255);

                // A 200 px wide glow, white at the top fading to transparent, centred on the
                // selected slot and covering the full bar height.
                gradient.setBounds(centerOffset - 100 + (iconWidth * x), 0, centerOffset + 100 + (iconWidth * x), 250);
                gradient.draw(canvas);

                Rect textRect = new Rect();
                pu.setTextPaint();
                pu.setTransparentPaint();
                pu.paint.getTextBounds(options.get(x), 0, options.get(x).length(), textRect);
                // Only the selected action gets a label, centred under its icon on the baseline y
                // = 230.
                canvas.drawText(options.get(x), centerOffset - (textRect.right / 2) + (iconWidth * x), 230, pu.paint);
            }

            // Dimming comes only from the paint: hidden icons keep their slot, so positions stay
            // the same whether the app is locked or not.
            if (visibleOptions.get(x)) {
                pu.setTransparentPaint();
            } else {
                pu.setHiddenPaint();
            }

            canvas.drawBitmap(menuCache.get(x), centerOffset - 75 + (iconWidth * x), 50, pu.paint);
        }

    }

}
