/*
 * Shows a full-screen list of duplicate copies of a game and launches the one the user picks. Each
 * activation rebuilds the labels and resets the cursor to the top. The labels come from the
 * activity's own duplicates list, or from the game's duplicates once setGameDetails has supplied a
 * game. Key presses and touch gestures move selectedOption, close the menu, or call executeOption,
 * which looks up the full path at the same index and starts the matching intent. draw renders the
 * list and a hint bar on a fixed 1920 by 1080 layout.
 */
package com.zalviria.nostalgia.browser.menus;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.widget.Toast;

import com.zalviria.nostalgia.Nostalgia;
import com.zalviria.nostalgia.R;
import com.zalviria.nostalgia.browser.DisplayUtilities;
import com.zalviria.nostalgia.browser.NostalgiaActivity;
import com.zalviria.nostalgia.browser.PaintUtilities;
import com.zalviria.nostalgia.dataobjects.GameDetails;
import com.zalviria.nostalgia.dataobjects.InputOptions;
import com.zalviria.nostalgia.dataobjects.TouchInputManager;
import com.zalviria.nostalgia.logger.NostalgiaLogger;
import com.zalviria.nostalgia.menu.NostalgiaMenu;

import java.util.ArrayList;

public class DuplicateSelectionMenu extends NostalgiaMenu
{
	private static final NostalgiaLogger LOGGER = new NostalgiaLogger("GameActionsMenu", false);
	private NostalgiaActivity nostalgiaActivity;
	/**
	 * When null, duplicates come from the activity; when set, they come from this game. Only
	 * setGameDetails replaces it, so the choice stays in force across activations.
	 */
	private GameDetails gameDetails;
	/**
	 * Holds display labels only. Label i matches entry i of whichever duplicates list
	 * declareOptions read, which is what lets executeOption map the cursor back to a full path.
	 */
	private ArrayList<String> options;
	private int selectedOption = 0;

	public DuplicateSelectionMenu(NostalgiaActivity nostalgiaActivity) 
	{
		this.options = new ArrayList<>();
		this.nostalgiaActivity = nostalgiaActivity;
	}
	
	private void declareOptions()
	{
		// Clearing first stops labels from an earlier activation from piling up in front of the
		// new ones.
		this.options.clear();
		if(gameDetails == null)
		{
			for(String gamePath:nostalgiaActivity.mm.getDuplicates())
			{
				// Keeps the text after the last slash, so /roms/nes/game.nes becomes game.nes. A
				// path with no slash gives lastIndexOf -1, so the whole string is kept.
				options.add(gamePath.substring(gamePath.lastIndexOf("/") + 1, gamePath.length()));
			}
		}
		else
		{
			for(String gamePath:gameDetails.getDuplicates())
			{
				options.add(gamePath.substring(gamePath.lastIndexOf("/") + 1, gamePath.length()));
			}
		}
	}
	
	private void executeOption()
	{
		// The selection state is saved and the menu closed before the launch attempt. Both
		// therefore happen even when the launch fails and a toast is shown instead.
		this.nostalgiaActivity.saveSelectionState(true);
		
		this.deactivate();
		
		if(this.gameDetails == null)
		{
			// The path is read again from the activity at selectedOption. This relies on that list
			// keeping the order it had when the labels were built.
			Intent game = this.nostalgiaActivity.mm.getGameIntent(this.nostalgiaActivity.mm.getDuplicates().get(this.selectedOption));
			if(game != null)
			{
				// Set just before startActivity, and only when an intent was produced; a null
				// intent leaves it untouched.
				this.nostalgiaActivity.kill = false;
				try
				{
					this.nostalgiaActivity.startActivity(game);
				} 
				catch (ActivityNotFoundException e)
				{
					Toast.makeText(Nostalgia.getAppContext(), Nostalgia.getAppContext().getString(R.string.alert_failed_start), Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Nostalgia.getAppContext(), Nostalgia.getAppContext().getString(R.string.alert_emulator_missing), Toast.LENGTH_LONG).show();
			}	
		}
		else
		{
			// In this branch the intent is built from both the game and the chosen duplicate path.
			Intent game = this.nostalgiaActivity.mm.getGameIntent(gameDetails, this.gameDetails.getDuplicates().get(this.selectedOption));
			if(game != null)
			{
				// Only this branch empties the menu stack, and only when an intent exists.
				this.menuStack.clear();
				this.nostalgiaActivity.kill = false;
				try
				{
					this.nostalgiaActivity.startActivity(game);
				} 
				catch (ActivityNotFoundException e)
				{
					Toast.makeText(Nostalgia.getAppContext(), Nostalgia.getAppContext().getString(R.string.alert_failed_start), Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Nostalgia.getAppContext(), Nostalgia.getAppContext().getString(R.string.alert_emulator_missing), Toast.LENGTH_LONG).show();
			}	
		}
	}
	
	public void setGameDetails(GameDetails gameDetails)
	{
		this.gameDetails = gameDetails;
	}

	@Override
	public void runExtraActivationActions()
	{
		this.declareOptions();
		// Resetting after declareOptions means every opening starts on the first duplicate, even
		// if the list got shorter since the last time.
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
			this.executeOption();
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
			// Clamps the cursor to the last index. With an empty list, size() - 1 is -1, so the
			// cursor stays at 0.
			if(selectedOption < options.size() - 1)
			{
				selectedOption++;
			}
		}
		else if(inputOptions.getUpButton() == keyCode)
		{
			if(selectedOption > 0)
			{
				selectedOption--;
			}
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
		else if(KeyEvent.KEYCODE_BUTTON_C == keyCode)
		{
			
		}
	}
	
	@Override
	public void handleTouchInput(TouchInputManager.TouchAction detectedAction, int xOrg, int yOrg)
	{
		switch(detectedAction)
		{
			case TAP:
				executeOption();
				break;

			case SWIPE_DOWN:
				if(selectedOption < options.size() - 1)
				{
					selectedOption++;
				}
				break;
			
			case SWIPE_LEFT:
				deactivate();
				break;
			
			case SWIPE_UP:
				if(selectedOption > 0)
				{
					selectedOption--;
				}
				break;
			
			default:
				break;
		}
	}

	@Override
	public void draw(Canvas canvas)
	{
		PaintUtilities pu =  new PaintUtilities();
		pu.getNewPaint();
		
		pu.setTransparentColor(Color.BLACK);
		canvas.drawRect(new Rect(0, 0, 1920, 1080), pu.paint);
		
		pu.setTitleUnderlinePaint();
		
		Rect bounds = new Rect();
		String title = Nostalgia.getAppContext().getString(R.string.duplicate_prompt);
		pu.paint.getTextBounds(title, 0, title.length(), bounds);
		// Centres the title on x 960 by subtracting half its measured right edge, so a
		// 400-pixel-wide title starts at 760.
		canvas.drawText(title, 960 - (bounds.right / 2), 200, pu.paint);

		int posx = 960;
		int posy = 300;
		int pos = 0;
		
		int x1;
		int y1;
		int x2;
		int y2;
		
		for(String item:this.options)
		{
			pu.setOptionPaint();
			pu.paint.getTextBounds(item, 0, item.length(), bounds);
			x1 = posx - (bounds.right / 2);
			// Rows step 70 pixels from a baseline at 300, so the third option (pos 2) sits at y
			// 440.
			y1 = posy + (pos * 70);
			x2 = posx + (bounds.right / 2);
			y2 = posy + (pos * 70);
			
			if(pos == this.selectedOption)
			{
				GradientDrawable fade = new GradientDrawable();
				int[] colors =
					{
						Color.rgb(160, 160, 160),	//Start color
						0							//End color
					};

				fade.setColors(colors);
				fade.setAlpha(255);
				fade.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
				// The highlight runs from 30 above to 10 below the baseline and 10 pixels past
				// each end of the text; for pos 2 that is y 410 to 450. It fades from grey to
				// fully transparent (0) left to right.
				fade.setBounds(x1 - 10, y1 - 30, x2 + 10, y2 + 10);
				fade.draw(canvas);
			}
			
			pu.setOptionPaint();
			
			Rect bounds2 = new Rect();
			pu.paint.getTextBounds(item, 0, item.length(), bounds2);
			canvas.drawText(item, x1, y1, pu.paint);
			
			pos++;			
		}
		
		pu.setLightTextPaint();
		// Touch users see a swipe-left graphic with a back label and a right-aligned tap hint.
		// Otherwise two button glyphs from DisplayUtilities sit beside the start and back labels.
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
			// Subtracting the full width right-aligns the tap hint so that it ends at x 1715.
			canvas.drawText(select, 1715 - bounds2.width(), 1045, pu.paint);
		}
		else
		{
			DisplayUtilities displayUtilities = new DisplayUtilities();
			BitmapDrawable drawable = (BitmapDrawable) Nostalgia.getAppContext().getResources().getDrawable(displayUtilities.getOButton());
			drawable.setBounds(145, 975, 185, 1015);
			drawable.draw(canvas);

			String select = Nostalgia.getAppContext().getString(R.string.button_game_start);
			canvas.drawText(select, 195, 1000, pu.paint);
		
			drawable = (BitmapDrawable) Nostalgia.getAppContext().getResources().getDrawable(displayUtilities.getAButton());
			drawable.setBounds(145, 1020, 185, 1060);
			drawable.draw(canvas);

			String back = Nostalgia.getAppContext().getString(R.string.button_back);
			canvas.drawText(back, 195, 1045, pu.paint);
		}
	}
}
