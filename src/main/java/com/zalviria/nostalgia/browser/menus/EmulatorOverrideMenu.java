/*
 * Lets the user pick which installed emulator runs a given game, or choose the default entry, and
 * saves the choice. On activation, declareOptions loads emulator configurations and finds the
 * installed system whose name matches the game's system. It lists that system's emulators followed
 * by the default label. Keys and gestures move selectedOption or confirm through selectEmulator,
 * which stores the chosen name on the game, writes the game details and rebuilds the activity's
 * system cache. setGameDetails must be called before activation, because both declareOptions and
 * selectEmulator dereference the game.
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
import com.zalviria.nostalgia.dataobjects.EmulatorConfigManager;
import com.zalviria.nostalgia.dataobjects.EmulatorConfiguration;
import com.zalviria.nostalgia.dataobjects.GameDetails;
import com.zalviria.nostalgia.dataobjects.InputOptions;
import com.zalviria.nostalgia.dataobjects.InstalledSystem;
import com.zalviria.nostalgia.dataobjects.TouchInputManager;
import com.zalviria.nostalgia.logger.NostalgiaLogger;
import com.zalviria.nostalgia.menu.NostalgiaMenu;

import java.util.ArrayList;

public class EmulatorOverrideMenu extends NostalgiaMenu
{
	private static final NostalgiaLogger LOGGER = new NostalgiaLogger("EmulatorOverrideMenu", false);
	private NostalgiaActivity nostalgiaActivity;
	private GameDetails gameDetails;
	/**
	 * Recreated on every activation. draw also uses it to look up the configuration of each listed
	 * emulator.
	 */
	private EmulatorConfigManager emulatorConfigManager;
	/**
	 * Keeps its previous contents when neither loading path succeeds, so a failed load reuses the
	 * last list, which is empty on first use.
	 */
	private ArrayList<InstalledSystem> installedSystems;
	private ArrayList<String> options;
	private int selectedOption = 0;

	public EmulatorOverrideMenu(NostalgiaActivity nostalgiaActivity) 
	{
		this.options = new ArrayList<>();
		this.installedSystems = new ArrayList<>();
		this.nostalgiaActivity = nostalgiaActivity;
	}
	
	private void declareOptions()
	{
		this.options.clear();
		this.emulatorConfigManager = new EmulatorConfigManager();
		// Configurations are read from disk first. If that reports failure, installed emulators
		// are scanned instead, and their systems are used only if the manager then reports itself
		// loaded.
		if(!this.emulatorConfigManager.loadFromDisk())
		{
			this.emulatorConfigManager.loadInstalledEmulatorConfigs();
			if(this.emulatorConfigManager.isLoaded())
			{
				this.installedSystems = this.emulatorConfigManager.getInstalledSystems();
			}
			
		}
		else
		{
			this.installedSystems = this.emulatorConfigManager.getInstalledSystems();
		}
		
		for(InstalledSystem system:this.installedSystems)
		{
			// Only the first system whose name is exactly equal contributes its emulators.
			if(system.getName().equals(gameDetails.getSystem()))
			{
				this.options.addAll(system.getEmulators());
				break;
			}
		}
		
		// When no emulators matched, the menu deactivates itself during activation.
		if(this.options.isEmpty())
		{
			this.deactivate();
		}
		
		// The default label always goes last, so with three emulators it sits at index 3. It is
		// the only entry that has no configuration behind it.
		this.options.add(Nostalgia.getAppContext().getString(R.string.game_opt_default));
	}
	
	public void setGameDetails(GameDetails gameDetails)
	{
		this.gameDetails = gameDetails;
	}

	@Override
	public void runExtraActivationActions()
	{
		this.declareOptions();
		// Set after declareOptions so every opening starts on the first emulator.
		this.selectedOption = 0;
	}

	@Override
	public void runExtraDeactivationActions()
	{

	}

	@Override
	public void handleInput(int keyCode, InputOptions inputOptions)
	{
		if(inputOptions.getAButton() == keyCode)
		{
			this.selectEmulator();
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
			
		}
		else if(inputOptions.getYButton() == keyCode)
		{
			
		}
		else if(inputOptions.getDownButton() == keyCode)
		{
			this.moveDown();
		}
		else if(inputOptions.getUpButton() == keyCode)
		{
			this.moveUp();
		}
		else if(inputOptions.getLeftButton() == keyCode)
		{
			
		}
		else if(inputOptions.getRightButton() == keyCode)
		{
			
		}
		else if(inputOptions.getR1Button() == keyCode)
		{
			
		}
		else if(inputOptions.getL1Button() == keyCode)
		{
			
		}
		else if(KeyEvent.KEYCODE_BUTTON_L2 == keyCode)
		{
			
		}
		else if(inputOptions.getR3Click() == keyCode)
		{
			
		}
		else if(9912 == keyCode)
		{
			
		}
		else if(9922 == keyCode)
		{
			
		}
	}
	
	@Override
	public void handleTouchInput(TouchInputManager.TouchAction detectedAction, int xOrg, int yOrg)
	{
		switch(detectedAction)
		{
			case TAP:
				selectEmulator();
				deactivate();
				break;

			case SWIPE_DOWN:
				moveDown();
				break;
			
			case SWIPE_LEFT:
				deactivate();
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
		// With an empty list, size() - 1 is -1 and the cursor stays at 0.
		if(selectedOption < options.size() - 1)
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
		// Stores the chosen label as the emulator. Choosing the last row therefore stores the
		// localized default string itself.
		this.gameDetails.setEmulator(this.options.get(this.selectedOption));
		// The emulator is set before the details are written, and they are written before the
		// system cache is rebuilt from them, so both include the new choice.
		this.gameDetails.getWriteThread().run();
		this.nostalgiaActivity.writeSystemCache();
		this.deactivate();
	}

	@Override
	public void draw(Canvas canvas)
	{
		PaintUtilities pu =  new PaintUtilities();
		pu.setTransparentColor(Color.BLACK);
		canvas.drawRect(new Rect(0, 0, 1920, 1080), pu.paint);
		
		pu.setTitleUnderlinePaint();
		
		Rect bounds = new Rect();
		String title = Nostalgia.getAppContext().getString(R.string.game_opt_select_emulator_prompt);
		pu.paint.getTextBounds(title, 0, title.length(), bounds);
		// Adds 40 to the measured width before halving, which shifts the title 20 pixels left of
		// true centre; a 400-pixel title starts at 740.
		canvas.drawText(title, 960 - ((bounds.right + 40) / 2), 200, pu.paint);

		
		int posx = 960;
		int posy = 300;
		int pos = 0;
		
		int x1;
		int y1;
		int x2;
		int y2;
		
		for(String item:options)
		{
			pu.setOptionPaint();
			
			String actualItem = item;
			// The default entry is skipped because it has no configuration, and every other label
			// is looked up by emulator name. Emulators that need root get the configure_root text
			// appended to the drawn label only, not to the stored option.
			if(!Nostalgia.getAppContext().getString(R.string.game_opt_default).equals(item))
			{
				EmulatorConfiguration config = this.emulatorConfigManager.getInstalledEmulatorConfigs().get(item);
				if(config.isRequiresRoot())
				{
					actualItem += Nostalgia.getAppContext().getString(R.string.configure_root);
				}
			}
			
			pu.paint.getTextBounds(actualItem, 0, actualItem.length(), bounds);
			x1 = posx - bounds.right / 2;
			// Rows step 50 pixels here, so pos 2 has its baseline at 400 and its highlight spans y
			// 370 to 410, fading from white to transparent.
			y1 = posy + (pos * 50);
			x2 = posx + bounds.right / 2;
			y2 = posy + (pos * 50);
			
			if(pos == selectedOption)
			{
				GradientDrawable fade = new GradientDrawable();
				int[] colors =
					{
						Color.WHITE,	//Start color
						0				//End color
					};

				fade.setColors(colors);
				fade.setAlpha(255);
				fade.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
				fade.setBounds(x1 - 10, y1 - 30, x2 + 10, y2 + 10);
				fade.draw(canvas);
			}
			
			pu.paint.getTextBounds(actualItem, 0, actualItem.length(), bounds);
			canvas.drawText(actualItem, x1, y1, pu.paint);
			
			pos++;			
		}
		
		pu.setLightTextPaint();
		// Touch users get the swipe-left graphic and a tap hint right-aligned at 1715. Otherwise
		// two button glyphs from DisplayUtilities label select-emulator and back.
		if(Nostalgia.isTouching())
		{
			pu.setLightOptionPaint();
			BitmapDrawable drawable = (BitmapDrawable) Nostalgia.getAppContext().getResources().getDrawable(R.drawable.swipe_left_red);
			drawable.setBounds(145, 1000, 445, 1070);
			drawable.draw(canvas);

			String back = Nostalgia.getAppContext().getString(R.string.button_back);				
			Rect bounds2 = new Rect();
			pu.paint.getTextBounds(back, 0, back.length(), bounds2);
			canvas.drawText(back, 295 - (bounds2.right / 2), 1045, pu.paint);
			
			String select = Nostalgia.getAppContext().getString(R.string.button_tap_select);
			bounds2 = new Rect();
			pu.paint.getTextBounds(select, 0, select.length(), bounds2);
			canvas.drawText(select, 1715 - bounds2.width(), 1045, pu.paint);
		}
		else
		{
			DisplayUtilities displayUtilities = new DisplayUtilities();
			BitmapDrawable drawable = (BitmapDrawable) Nostalgia.getAppContext().getResources().getDrawable(displayUtilities.getOButton());
			drawable.setBounds(145, 975, 185, 1015);
			drawable.draw(canvas);

			String select = Nostalgia.getAppContext().getString(R.string.button_select_emulator);
			canvas.drawText(select, 195, 1000, pu.paint);
		
			drawable = (BitmapDrawable) Nostalgia.getAppContext().getResources().getDrawable(displayUtilities.getAButton());
			drawable.setBounds(145, 1020, 185, 1060);
			drawable.draw(canvas);

			String back = Nostalgia.getAppContext().getString(R.string.button_back);
			canvas.drawText(back, 195, 1045, pu.paint);
		}
	}
}
