/*
 * Offers the distinct file extensions found among a game's duplicate file names and passes the
 * chosen one to NostalgiaActivity.ignoreExtension. The list is built once, in the constructor,
 * from GameDetails.getDuplicates. Up/down keys and swipes move the cursor, and A or a tap picks
 * the highlighted entry. After a pick, pause blocks all input until the menu is activated again,
 * which also returns the cursor to the top. draw lists every option without paging and shows
 * either touch or button hints.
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
import com.zalviria.nostalgia.dataobjects.GameDetails;
import com.zalviria.nostalgia.dataobjects.InputOptions;
import com.zalviria.nostalgia.dataobjects.TouchInputManager;
import com.zalviria.nostalgia.logger.NostalgiaLogger;
import com.zalviria.nostalgia.menu.NostalgiaMenu;

import java.util.ArrayList;

public class IgnoreSelectionMenu extends NostalgiaMenu {

	private static final NostalgiaLogger LOGGER = new NostalgiaLogger(
			"IgnoreSelectionMenu", false);

	/**
	 * Index of the highlighted extension, kept within the bounds of options by the movement
	 * branches.
	 */
	private int selectedOption = 0;
	/**
	 * Lowercased extensions with no repeats, in the order they were first seen.
	 */
	private ArrayList<String> options = new ArrayList<String>();
	/**
	 * Set after a selection; while it is true, both input handlers ignore everything.
	 */
	private boolean pause = false;
	private NostalgiaActivity nostalgiaActivity;

	public IgnoreSelectionMenu(NostalgiaActivity nostalgiaActivity,
			GameDetails gameDetails) {
		this.nostalgiaActivity = nostalgiaActivity;
		declareOptions(gameDetails);
	}

	/**
	 * Runs only from the constructor, so options is never cleared. Names without a dot are
	 * skipped. Example: "Game.0A.nes" gives ".nes", and because the name ends with ".0A.nes" the
	 * option becomes ".0a.nes"; "Game.SFC" gives ".sfc". The ".0A" test uses the lowercased
	 * extension, so it matches only when the name's own extension is lowercase.
	 */
	private void declareOptions(GameDetails gameDetails) {
		selectedOption = 0;
		for (String currentGame : gameDetails.getDuplicates()) {
			if (currentGame.contains(".")) {
				String extension = currentGame.substring(
						currentGame.lastIndexOf("."), currentGame.length())
						.toLowerCase();
				if (currentGame.endsWith(".0A" + extension)) {
					extension = ".0A" + extension;
				}
				if (!options.contains(extension.toLowerCase())) {
					options.add(extension.toLowerCase());
				}
			}
		}
	}

	@Override
	public void runExtraActivationActions() {
		selectedOption = 0;
		pause = false;
	}

	@Override
	public void runExtraDeactivationActions() {
	}

	private void pause() {
		pause = true;
	}

	@Override
	public void handleInput(int keyCode, InputOptions inputOptions) {
		if (!pause) {
			// The isEmpty check stops get(selectedOption) from failing when no duplicate name had
			// an extension.
			if (inputOptions.getAButton() == keyCode && !options.isEmpty()) {
				nostalgiaActivity.ignoreExtension(options.get(selectedOption));
				pause();
			} else if (inputOptions.getBButton() == keyCode) {
				deactivate();
			} else if (KeyEvent.KEYCODE_BACK == keyCode) {
				deactivate();
			} else if (inputOptions.getXButton() == keyCode
					|| inputOptions.getYButton() == keyCode) {
			} else if (inputOptions.getDownButton() == keyCode) {
				if (selectedOption < options.size() - 1) {
					selectedOption++;
				}
			} else if (inputOptions.getUpButton() == keyCode) {
				if (selectedOption > 0) {
					selectedOption--;
				}
			} else if (inputOptions.getLeftButton() == keyCode
					|| inputOptions.getRightButton() == keyCode) {
			} else if (inputOptions.getR1Button() == keyCode) {
			} else if (inputOptions.getL1Button() == keyCode) {
			} else if (KeyEvent.KEYCODE_BUTTON_L2 == keyCode
					|| inputOptions.getR3Click() == keyCode) {
			} else if (KeyEvent.KEYCODE_BUTTON_C == keyCode) {
			}
		}
	}

	@Override
	public void handleTouchInput(TouchInputManager.TouchAction detectedAction, int x, int y) {
		if (!pause) {
			switch (detectedAction) {
			case TAP:
				// A tap anywhere picks the highlighted entry, not the one under the finger.
				if (!options.isEmpty()) {
					nostalgiaActivity.ignoreExtension(options.get(selectedOption));
					pause();
				}
				break;
			case SWIPE_DOWN:
				if (selectedOption < options.size() - 1) {
					selectedOption++;
				}
				break;
			case SWIPE_LEFT:
				deactivate();
				break;
			case SWIPE_UP:
				if (selectedOption > 0) {
					selectedOption--;
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void draw(Canvas canvas) {
		PaintUtilities pu = new PaintUtilities();
		pu.getNewPaint();
		pu.setTransparentColor(Color.BLACK);
		canvas.drawRect(new Rect(0, 0, 1920, 1080), pu.paint);
		pu.setTitleUnderlinePaint();

		Rect bounds = new Rect();
		String prompt = Nostalgia.getAppContext().getString(
				R.string.game_opt_ignore_prompt);
		pu.paint.getTextBounds(prompt, 0, prompt.length(), bounds);
		canvas.drawText(prompt, 960 - bounds.right / 2, 200, pu.paint);
		int i = 0;

		// Every option is drawn with no paging, with baselines 70 px apart from y 300.
		for (String option : options) {
			pu.setOptionPaint();
			pu.paint.getTextBounds(option, 0, option.length(), bounds);
			int left = 960 - bounds.right / 2;
			int bottom = i * 70 + 300;
			int right = bounds.right / 2 + 960;

			if (i == selectedOption) {
				GradientDrawable f = new GradientDrawable();
				f.setColors(new int[] { Color.WHITE, Color.TRANSPARENT });
				f.setAlpha(255);
				f.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
				f.setBounds(left - 10, bottom - 30, right + 10, bottom + 10);
				f.draw(canvas);
			}
			pu.setOptionPaint();
			pu.paint.getTextBounds(option, 0, option.length(), bounds);
			canvas.drawText(option, left, bottom, pu.paint);
			i++;
		}

		pu.setLightTextPaint();
		// Touch mode shows swipe and tap hints; otherwise it shows button icons with select and
		// back labels.
		if (Nostalgia.isTouching()) {
			pu.setLightOptionPaint();

			BitmapDrawable b_swipe_left = (BitmapDrawable) Nostalgia
					.getAppContext().getResources()
					.getDrawable(R.drawable.swipe_left_red);
			b_swipe_left.setBounds(145, 1000, 145 + 300, 1000 + 70);
			b_swipe_left.draw(canvas);
			prompt = Nostalgia.getAppContext().getString(R.string.button_back);
			Rect bounds1 = new Rect();
			pu.paint.getTextBounds(prompt, 0, prompt.length(), bounds1);
			canvas.drawText(prompt, 295 - bounds1.right / 2, 1045, pu.paint);

			prompt = Nostalgia.getAppContext().getString(
					R.string.button_tap_select);
			pu.paint.getTextBounds(prompt, 0, prompt.length(), bounds1);
			canvas.drawText(prompt, 1800 - 85 - bounds1.width(), 1045,
					pu.paint);
		} else {

			BitmapDrawable b_o_button = (BitmapDrawable) Nostalgia
					.getAppContext()
					.getResources()
					.getDrawable(new DisplayUtilities().getOButton());
			b_o_button.setBounds(145, 975, 145 + 40, 975 + 40);
			b_o_button.draw(canvas);
			canvas.drawText(
					Nostalgia.getAppContext().getString(R.string.button_select),
					145 + 50, 1000, pu.paint);

			BitmapDrawable b_a_button = (BitmapDrawable) Nostalgia
					.getAppContext()
					.getResources()
					.getDrawable(new DisplayUtilities().getAButton());
			b_a_button.setBounds(145, 1020, 145 + 40, 1020 + 40);
			b_a_button.draw(canvas);
			canvas.drawText(
					Nostalgia.getAppContext().getString(R.string.button_back),
					145 + 50, 1045, pu.paint);

		}
	}
}
