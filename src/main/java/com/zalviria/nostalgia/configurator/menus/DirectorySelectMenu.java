/*
 * Lets the user pick a ROM folder for one system by browsing directories, then saves the chosen
 * path into the shared SystemConfiguration and writes configs through ConfigActivity. Key and
 * touch input both feed the same private helpers, which forward movement and directory opening to
 * a FileBrowser, so draw reflects the browser's current directory, page and selection. Confirming
 * with the X button or a swipe right runs in a fixed order: store the browser's current directory
 * as the ROM path, write the configs, then deactivate. The cancel paths deactivate without
 * touching the configuration.
 */
package com.zalviria.nostalgia.configurator.menus;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;

import com.zalviria.nostalgia.Nostalgia;
import com.zalviria.nostalgia.R;
import com.zalviria.nostalgia.browser.DisplayUtilities;
import com.zalviria.nostalgia.browser.PaintUtilities;
import com.zalviria.nostalgia.configurator.ConfigActivity;
import com.zalviria.nostalgia.dataobjects.InputOptions;
import com.zalviria.nostalgia.dataobjects.SystemConfiguration;
import com.zalviria.nostalgia.dataobjects.TouchInputManager;
import com.zalviria.nostalgia.menu.FileBrowser;
import com.zalviria.nostalgia.menu.NostalgiaMenu;

public class DirectorySelectMenu extends NostalgiaMenu
{
    private SystemConfiguration systemConfiguration;
    private ConfigActivity configActivity;
    private FileBrowser fileBrowser;

    /**
     * Builds a browser with a null start path first, and replaces it below only when a ROM path is
     * already saved.
     */
    public DirectorySelectMenu(ConfigActivity configActivity, SystemConfiguration systemConfiguration)
    {
        fileBrowser = new FileBrowser(14, null, null);
        this.systemConfiguration = systemConfiguration;
        this.configActivity = configActivity;

        // Null and the empty string both count as unset; any other value is passed to the browser
        // as its start directory, whether or not it exists.
        if(this.systemConfiguration.getRomPath() != null && !"".equals(this.systemConfiguration.getRomPath()))
        {
            fileBrowser = new FileBrowser(14, null, this.systemConfiguration.getRomPath());
        }
    }

    @Override
    public void handleInput(int keyCode, InputOptions inputOptions)
    {
        // A only opens the highlighted entry; X is the key that commits the selection.
        if(inputOptions.getAButton() == keyCode)
        {
            fileBrowser.openDirectory();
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
            // The path must be stored before writeConfigs so the new value is the one persisted,
            // and the menu closes only after the save call returns.
            selectRomDirectory();
            configActivity.writeConfigs();
            this.deactivate();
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
            // R1 and L1 page by nine single-step moves, so paging goes through moveDown and moveUp
            // and respects whatever limits the browser applies to each step.
            for(int i=0; i<9; i++)
            {
                moveDown();
            }
        }
        else if(inputOptions.getL1Button() == keyCode)
        {
            for(int i=0; i<9; i++)
            {
                moveUp();
            }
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
            case TAP:
                // These tap regions line up with the page icons drawn at the right edge. x above
                // 1720 with y above 880 covers page_down at 1840–1915 by 975–1050, and y below 200
                // covers page_up at 30–105. Any other tap, for example (900, 500), opens the
                // highlighted directory.
                if(x > 1720 && y > 880)
                {
                    //Down
                    for(int i=0; i<9; i++)
                    {
                        moveDown();
                    }
                }
                else if(x > 1720 && y < 200)
                {
                    //Up
                    for(int i=0; i<9; i++)
                    {
                        moveUp();
                    }
                }
                else
                {
                    fileBrowser.openDirectory();
                }
                break;
            case SWIPE_DOWN:
                moveDown();
                break;
            case SWIPE_LEFT:
                this.deactivate();
                break;
            case SWIPE_RIGHT:
                // Same order as the X button: store the path, write the configs, then close.
                selectRomDirectory();
                configActivity.writeConfigs();
                this.deactivate();
                break;
            case SWIPE_UP:
                moveUp();
                break;
            default:
                break;
        }
    }

    /**
     * Thin wrappers, so the key and touch paths make the same call into the browser.
     */
    private void moveDown()
    {
        fileBrowser.moveSelectionDown();
    }

    private void moveUp()
    {
        fileBrowser.moveSelectionUp();
    }

    /**
     * Stores the directory currently open in the browser, not the highlighted child, so the user
     * opens the target folder first and then confirms.
     */
    private void selectRomDirectory()
    {
        systemConfiguration.setRomPath(fileBrowser.getCurrentDirectoryPath());
    }

    @Override
    public void runExtraActivationActions() {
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
        // Fills a 1920x1080 backdrop; all positions below assume that size, with 960 as the
        // horizontal centre.
        canvas.drawRect(new Rect(0, 0, 1920, 1080), pu.paint);
        pu.setTitleUnderlinePaint();

        //Current dir
        Rect textRect = new Rect();
        String currentDirectory = fileBrowser.getCurrentDirectoryPath();
        pu.paint.getTextBounds(currentDirectory, 0, currentDirectory.length(), textRect);
        // Centred by halving the measured right edge of the text: a path 400 pixels wide starts at
        // x 760.
        canvas.drawText(currentDirectory, 960 - (textRect.right / 2), 150, pu.paint);

        //Title
        String title = String.format(Nostalgia.getAppContext().getString(R.string.directory_select_prompt), systemConfiguration.getSystemName());
        pu.paint.getTextBounds(title, 0, title.length(), textRect);
        // The extra 40 added to the width shifts the title 20 pixels left of true centre.
        canvas.drawText(title, 960 - ((textRect.right + 40) / 2), 200, pu.paint);

        int maxX = 0;
        for(String option: fileBrowser.getCurrentPage())
        {
            pu.paint.getTextBounds(option, 0, option.length(), textRect);
            int border = 10;
            int optionSpacing = 50;
            int baseOffset = 300;
            int startX = 960 - (textRect.right / 2);
            // The row comes from the entry's index relative to the first entry of the current
            // page. Index 17 on a page starting at 14 is row 3, drawn at 300 + 3*50 = 450.
            int startY = baseOffset + (fileBrowser.getFilesPositionInList(option)-fileBrowser.getDirectoryPageStart())*optionSpacing;
            int endX = 960 + (textRect.right / 2);
            if(endX > maxX)
            {
                maxX = endX;
            }

            // The selected entry is matched by string equality and its highlight is drawn before
            // the text, so the label sits on top. The box spans from 30 above to 10 below the
            // baseline, with 10 pixels of padding on each side.
            if(option.equals(fileBrowser.getSelectedChildString()))
            {
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setColors(new int[] { Color.WHITE, Color.TRANSPARENT });
                gradientDrawable.setAlpha(255);
                gradientDrawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                gradientDrawable.setBounds(startX - border, startY - 30, endX + border, startY + 10);
                gradientDrawable.draw(canvas);
            }

            pu.setOptionPaint();
            pu.paint.getTextBounds(option, 0, option.length(), textRect);
            canvas.drawText(option, startX, startY, pu.paint);
        }

        //Scroll bar
        if(fileBrowser.getFileListLength() > fileBrowser.getPageSize() )
        {
            // The track is 700 pixels tall and starts at y 270. With 100 files and a page size of
            // 14, the bar is 700/100*14 = 98 long and each file moves it (700-98)/100 = 6.02.
            // Selected file 50 therefore puts the bar at y 571 to 669.
            float visualScrollbarLength = (700.0F / fileBrowser.getFileListLength()) * fileBrowser.getPageSize();
            float ratioScrolled = (700.0F-visualScrollbarLength)/ fileBrowser.getFileListLength();
            float scrolledDistance = ratioScrolled * fileBrowser.getSelectedFile();

            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColors(new int[] { Color.WHITE, Color.TRANSPARENT });
            gradientDrawable.setAlpha(255);
            gradientDrawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
            gradientDrawable.setBounds(1500, Math.round(270.0F + scrolledDistance), 1560, Math.round(270.0F + scrolledDistance + visualScrollbarLength));
            gradientDrawable.draw(canvas);
        }

        pu.setLightTextPaint();
        // Touch mode shows swipe and tap hints plus the page icons that the tap regions in
        // handleTouchInput target; otherwise it shows controller button icons taken from
        // DisplayUtilities.
        if(Nostalgia.isTouching())
        {
            pu.setLightOptionPaint();

            BitmapDrawable drawable = (BitmapDrawable)Nostalgia.getAppContext().getResources().getDrawable(R.drawable.swipe_left_red);
            drawable.setBounds(145, 1000, 445, 1070);
            drawable.draw(canvas);

            String option = Nostalgia.getAppContext().getString(R.string.button_exit);
            Rect valueRect = new Rect();
            pu.paint.getTextBounds(option, 0, option.length(), valueRect);
            canvas.drawText(option, 295 - (valueRect.right / 2), 1045, pu.paint);

            drawable = (BitmapDrawable)Nostalgia.getAppContext().getResources().getDrawable(R.drawable.swipe_right_green);
            drawable.setBounds(145, 940, 445, 1010);
            drawable.draw(canvas);

            option = Nostalgia.getAppContext().getString(R.string.button_tap_select_dir);
            pu.paint.getTextBounds(option, 0, option.length(), valueRect);
            canvas.drawText(option, 295 - (valueRect.right / 2), 985, pu.paint);

            //Open dir
            option = Nostalgia.getAppContext().getString(R.string.button_tap_open);
            pu.paint.getTextBounds(option, 0, option.length(), valueRect);
            canvas.drawText(option, 1715 - valueRect.width(), 1045, pu.paint);

            //Up
            pu.paint.setColor(Color.argb(25, 220, 220, 220));
            BitmapDrawable buttonDrawable = (BitmapDrawable)Nostalgia.getAppContext().getResources().getDrawable(R.drawable.page_up);
            buttonDrawable.setBounds(1840, 30, 1915, 105);
            buttonDrawable.draw(canvas);

            //Down
            buttonDrawable = (BitmapDrawable)Nostalgia.getAppContext().getResources().getDrawable(R.drawable.page_down);
            buttonDrawable.setBounds(1840, 975, 1915, 1050);
            buttonDrawable.draw(canvas);
        }
        else
        {
            //Button: Rom Directory
            BitmapDrawable drawable = (BitmapDrawable)Nostalgia.getAppContext().getResources().getDrawable(du.getUButton());
            drawable.setBounds(145, 930, 185, 970);
            drawable.draw(canvas);
            canvas.drawText(Nostalgia.getAppContext().getString(R.string.button_select_directory), 195, 955, pu.paint);

            //Button: Open
            drawable = (BitmapDrawable)Nostalgia.getAppContext().getResources().getDrawable(du.getOButton());
            drawable.setBounds(145, 975, 185, 1015);
            drawable.draw(canvas);
            canvas.drawText(Nostalgia.getAppContext().getString(R.string.button_open_directory), 195, 1000, pu.paint);

            //Button: Exit
            drawable = (BitmapDrawable)Nostalgia.getAppContext().getResources().getDrawable(du.getAButton());
            drawable.setBounds(145, 1020, 185, 1060);
            drawable.draw(canvas);
            canvas.drawText(Nostalgia.getAppContext().getString(R.string.button_exit), 195, 1045, pu.paint);
        }
    }
}
