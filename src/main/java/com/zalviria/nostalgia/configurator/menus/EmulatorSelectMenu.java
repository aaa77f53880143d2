/*
 * Offers the emulators installed for one system as a sorted list, and on confirm stores the chosen
 * name in the shared SystemConfiguration and writes configs through ConfigActivity. The list is
 * filled only when the menu is activated, from the InstalledSystem whose name matches the
 * configured system. The selection is an index into that list, kept in range by the move helpers.
 * Demo mode is fixed at construction by an offline token check; it changes the title and also
 * records the system through SystemValidator when an emulator is chosen. Emulator configs loaded
 * from disk are used only while drawing, to mark entries that require root.
 */
package com.zalviria.nostalgia.configurator.menus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;

import com.zalviria.nostalgia.Nostalgia;
import com.zalviria.nostalgia.R;
import com.zalviria.nostalgia.SystemValidator;
import com.zalviria.nostalgia.browser.DisplayUtilities;
import com.zalviria.nostalgia.browser.PaintUtilities;
import com.zalviria.nostalgia.browser.Validator;
import com.zalviria.nostalgia.configurator.ConfigActivity;
import com.zalviria.nostalgia.dataobjects.EmulatorConfigManager;
import com.zalviria.nostalgia.dataobjects.InputOptions;
import com.zalviria.nostalgia.dataobjects.InstalledSystem;
import com.zalviria.nostalgia.dataobjects.SystemConfiguration;
import com.zalviria.nostalgia.dataobjects.TouchInputManager;
import com.zalviria.nostalgia.menu.NostalgiaMenu;

import java.util.ArrayList;
import java.util.Collections;

public class EmulatorSelectMenu extends NostalgiaMenu
{
    private SystemConfiguration systemConfiguration;
    private ConfigActivity configActivity;
    /**
     * Empty until runExtraActivationActions fills it, and sorted, so selectedOption indexes
     * alphabetical order.
     */
    private ArrayList<String> options = new ArrayList<String>();
    /**
     * Index into options; moveUp and moveDown keep it between 0 and size-1.
     */
    private int selectedOption = 0;
    private ArrayList<InstalledSystem> installedSystems;
    private boolean demoMode;
    private EmulatorConfigManager emulatorConfigManager;

    public EmulatorSelectMenu(ConfigActivity configActivity, SystemConfiguration systemConfiguration, ArrayList<InstalledSystem> installedSystems, Context appContext)
    {
        this.systemConfiguration = systemConfiguration;
        this.configActivity = configActivity;
        this.installedSystems = installedSystems;

        Validator validator = new Validator();
        // Demo mode is on when the offline token does not validate; it is read once here and never
        // rechecked.
        demoMode = !validator.validateOfflineToken();

        emulatorConfigManager = new EmulatorConfigManager();
        // Loaded up front so draw can look up each emulator's root requirement by name.
        emulatorConfigManager.loadFromDisk();
    }

    @Override
    public void handleInput(int keyCode, InputOptions inputOptions)
    {
        // A confirms in this menu: store the choice, write the configs, then close.
        if(inputOptions.getAButton() == keyCode)
        {
            selectEmulator();
            configActivity.writeConfigs();
            this.deactivate();
        }
        else if(inputOptions.getBButton() == keyCode)
        {
            this.deactivate();
        }
        else if(KeyEvent.KEYCODE_BACK == keyCode)
        {
            this.deactivate();
        }
        else if(inputOptions.getXButton() == keyCode)
        {
            //X
        }
        else if(inputOptions.getYButton() == keyCode)
        {
            //Y
        }
        else if(inputOptions.getDownButton() == keyCode)
        {
            moveDown();
        }
        else if(inputOptions.getUpButton() == keyCode)
        {
            moveUp();
        }
        else if(inputOptions.getLeftButton() == keyCode || inputOptions.getRightButton() == keyCode)
        {
            //Left / Right
        }
        else if(inputOptions.getR1Button() == keyCode)
        {
            //R1
        }
        else if(inputOptions.getL1Button() == keyCode)
        {
            //L1
        }
        else if(KeyEvent.KEYCODE_BUTTON_L2 == keyCode || inputOptions.getR3Click() == keyCode)
        {
            //L2 / R3
        }
        else if(KeyEvent.KEYCODE_BUTTON_C == keyCode)
        {
            //C
        }
    }

    @Override
    public void handleTouchInput(TouchInputManager.TouchAction detectedAction, int x, int y)
    {
        switch(detectedAction)
        {
            // Any tap confirms the current highlight; the tap position is ignored.
            case TAP:
                selectEmulator();
                configActivity.writeConfigs();
                this.deactivate();
                break;
            case SWIPE_DOWN:
                moveDown();
                break;
            case SWIPE_LEFT:
                this.deactivate();
                break;
            case SWIPE_RIGHT:
                //Nothing
                break;
            case SWIPE_UP:
                moveUp();
                break;
            default:
                break;
        }
    }

    private void moveDown()
    {
        // Clamps at the last index: with three options, selectedOption stops at 2. With an empty
        // list, size-1 is -1, so nothing moves.
        if(selectedOption < (options.size()-1))
        {
            selectedOption++;
        }
    }

    private void moveUp()
    {
        if(selectedOption > 0)
        {
            selectedOption--;
        }
    }

    private void selectEmulator()
    {
        // Needs a non-empty list; activation deactivates the menu when no emulator was found.
        systemConfiguration.setSelectedEmulator(options.get(selectedOption));

        // In demo mode the system name is also recorded through SystemValidator, after the
        // emulator has been stored.
        if(demoMode)
        {
            SystemValidator systemValidator = new SystemValidator();
            systemValidator.setDemoSystem(systemConfiguration.getSystemName());
        }
    }

    @Override
    public void runExtraActivationActions() {
        // Only the first installed system whose name equals the configured one is used. Its null
        // emulator entries are skipped and the rest are sorted in natural String order.
        for(InstalledSystem system : installedSystems)
        {
            if(system.getName().equals(systemConfiguration.getSystemName()))
            {
                for(String emulator : system.getEmulators())
                {
                    if(emulator != null)
                    {
                        options.add(emulator);
                    }
                }
                Collections.sort(options);
                break;
            }
        }

        // With no matching system, or no non-null emulators, the menu closes itself straight away.
        if(options.isEmpty())
        {
            this.deactivate();
        }
    }

    @Override
    public void runExtraDeactivationActions() {
    }

    @Override
    public void draw(Canvas canvas)
    {
        PaintUtilities pu = new PaintUtilities();
        DisplayUtilities du = new DisplayUtilities();
        pu.setTransparentColor(Color.BLACK);
        canvas.drawRect(new Rect(0, 0, 1920, 1080), pu.paint);
        pu.setTitleUnderlinePaint();

        Rect textRect = new Rect();
        String title;
        if(demoMode)
        {
            title = String.format(Nostalgia.getAppContext().getString(R.string.demo_select_prompt), systemConfiguration.getSystemName());
        }
        else
        {
            title = String.format(Nostalgia.getAppContext().getString(R.string.emulator_select_prompt), systemConfiguration.getSystemName());
        }

        pu.paint.getTextBounds(title, 0, title.length(), textRect);
        canvas.drawText(title, 960 - ((textRect.right + 40) / 2), 200, pu.paint);

        int emuCount = 0;
        for(String option: options)
        {
            pu.setOptionPaint();
            String displayOption = option;

            // The localized default entry is excluded from the root lookup; every other option is
            // looked up by name in the installed configs map.
            if(!Nostalgia.getAppContext().getString(R.string.game_opt_default).equals(option))
            {
                if (emulatorConfigManager.getInstalledEmulatorConfigs().get(option).isRequiresRoot())
                {
                    // The root suffix changes only the displayed text; selection still stores the
                    // plain option name.
                    displayOption += Nostalgia.getAppContext().getString(R.string.configure_root);
                }
            }
            pu.paint.getTextBounds(displayOption, 0, displayOption.length(), textRect);
            int border = 10;
            int optionSpacing = 50;
            int baseOffset = 300;
            int startX = 960 - (textRect.right / 2);
            // Rows sit 50 pixels apart starting at y 300 in list order. Option 2 is therefore
            // drawn at baseline 400, with its highlight spanning y 370 to 410.
            int startY = baseOffset + emuCount*optionSpacing;
            int endX = 960 + (textRect.right / 2);

            // The highlight follows the running counter, which matches selectedOption because both
            // index the same sorted list.
            if(emuCount == selectedOption)
            {
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setColors(new int[] { Color.WHITE, Color.TRANSPARENT });
                gradientDrawable.setAlpha(255);
                gradientDrawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                gradientDrawable.setBounds(startX - border, startY - 30, endX + border, startY + 10);
                gradientDrawable.draw(canvas);
            }
            pu.paint.getTextBounds(displayOption, 0, displayOption.length(), textRect);
            canvas.drawText(displayOption, startX, startY, pu.paint);
            emuCount++;
        }

        pu.setLightTextPaint();
        // The touch hints mirror handleTouchInput: a swipe left goes back and a tap selects.
        if(Nostalgia.isTouching())
        {
            pu.setLightOptionPaint();

            //Back button
            BitmapDrawable drawable = (BitmapDrawable)Nostalgia.getAppContext().getResources().getDrawable(R.drawable.swipe_left_red);
            drawable.setBounds(145, 1000, 445, 1070);
            drawable.draw(canvas);

            String option = Nostalgia.getAppContext().getString(R.string.button_back);
            Rect valueRect = new Rect();
            pu.paint.getTextBounds(option, 0, option.length(), valueRect);
            canvas.drawText(option, 295 - (valueRect.right / 2), 1045, pu.paint);

            //Select button
            option = Nostalgia.getAppContext().getString(R.string.button_tap_select);
            pu.paint.getTextBounds(option, 0, option.length(), valueRect);
            canvas.drawText(option, 1715 - valueRect.width(), 1045, pu.paint);
        }
        else
        {
            //Button: O
            BitmapDrawable drawable = (BitmapDrawable)Nostalgia.getAppContext().getResources().getDrawable(du.getOButton());
            drawable.setBounds(145, 975, 185, 1015);
            drawable.draw(canvas);
            canvas.drawText(Nostalgia.getAppContext().getString(R.string.button_select_emulator), 195, 1000, pu.paint);

            //Button: Back
            drawable = (BitmapDrawable)Nostalgia.getAppContext().getResources().getDrawable(du.getAButton());
            drawable.setBounds(145, 1020, 185, 1060);
            drawable.draw(canvas);
            canvas.drawText(Nostalgia.getAppContext().getString(R.string.button_back), 195, 1045, pu.paint);
        }
    }
}
