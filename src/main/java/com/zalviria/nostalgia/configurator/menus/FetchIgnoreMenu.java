/*
 * Lets the user choose which ROM file extensions are marked ignored in a system's configuration
 * before a metadata fetch. On activation, declareOptions resolves the system configuration and
 * starts a background thread that scans the ROM path for extensions, sorts them and clears the
 * loading flag. Meanwhile draw shows a loading screen, then the paged list, or an error screen if
 * the ROM path can't be read. Key and touch input move a ten-row selection window and toggle the
 * highlighted extension in the configuration's ignore list, which draw re-reads every frame.
 * proceedToNextAction either pops this menu or starts the fetch and clears the stack, saving
 * configurations in both cases.
 */
package com.zalviria.nostalgia.configurator.menus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.zalviria.nostalgia.dataobjects.FetchOperationEnum;
import com.zalviria.nostalgia.dataobjects.FetchOperationEnum.FetchOperation;
import com.zalviria.nostalgia.dataobjects.InputOptions;
import com.zalviria.nostalgia.dataobjects.SystemConfiguration;
import com.zalviria.nostalgia.dataobjects.TouchInputManager;
import com.zalviria.nostalgia.logger.NostalgiaLogger;
import com.zalviria.nostalgia.menu.NostalgiaMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

public class FetchIgnoreMenu extends NostalgiaMenu {

	private static final NostalgiaLogger LOGGER = new NostalgiaLogger("FetchIgnoreMenu", false);
	/**
	 * Index into options of the highlighted row; it stays within 0..size-1 once options has
	 * entries.
	 */
	private int selectedOption = 0;
	/**
	 * Index of the first of the at most ten rows drawn; the up and down handlers keep
	 * selectedOption within pageStart..pageStart+9.
	 */
	private int pageStart = 0;
	private ConfigActivity configActivity;
	/**
	 * Unique lower-cased extensions found under the ROM path. The load thread fills and sorts
	 * them, and draw reads them only once isLoading is false.
	 */
	private ArrayList<String> options = new ArrayList<String>();
	/**
	 * Copy of the configuration's ignore list, rebuilt on every list frame so rows can be drawn
	 * struck through.
	 */
	private ArrayList<String> ignoredExtensions = new ArrayList<String>();
	/**
	 * Cleared only when the ROM path itself can't be read; draw then shows the error screen
	 * instead of the list.
	 */
	private boolean isFilePathValid = true;
	private boolean isLoading = true;
	/**
	 * Either set through the setter before activation or taken from the activity's selected system
	 * on first use.
	 */
	private SystemConfiguration systemConfiguration;
	/**
	 * Fetch mode handed on to the activity when the fetch starts; the *_ALL values are unpacked in
	 * proceedToNextAction.
	 */
	private FetchOperation operation;

	public FetchIgnoreMenu(ConfigActivity configActivity, FetchOperation operation) {
		this.configActivity = configActivity;
		this.operation = operation;
	}

	public void setSystemConfiguration(SystemConfiguration systemConfiguration) {
		this.systemConfiguration = systemConfiguration;
	}

	private void declareOptions() {

		LOGGER.info("Starting ignore menu options declaration");

		// Reset on every activation so a reopened menu doesn't keep the extensions or flags of the
		// previous system.
		options.clear();
		ignoredExtensions.clear();
		isLoading = true;
		isFilePathValid = true;

		LOGGER.info("Cleared global lists");

		if (systemConfiguration == null) {

			LOGGER.warning("System configuration was not passed, gathering from activity");

			// Falls back to the configuration of the activity's currently selected system.
			systemConfiguration = configActivity.getSystemConfigurations().get(configActivity.selectedSystem);

			if (systemConfiguration == null) {

				LOGGER.error("Attempt to load system configuration from activity failed - closing menu");

				// the target system could not be found, just close
				menuStack.deactivateMenu();
				return;

			} else {

				LOGGER.info("Loaded system configuration from activity: " + systemConfiguration.getSystemName());
			}
		}

		LOGGER.info("Loading file extensions for ignore menu from ROM path: " + systemConfiguration.getRomPath());
		LOGGER.info("Current Setting for recursive search: " + systemConfiguration.isRecursive());

		// The directory scan runs off the UI thread; draw keeps showing the loading screen until
		// this thread clears isLoading.
		Thread loadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// loadFileExtensions may clear isFilePathValid while it runs, which is why the
				// check below comes after this call.
				options.addAll(loadFileExtensions(systemConfiguration.getRomPath(), systemConfiguration.isRecursive()));

				// With no extensions there is nothing to choose, so this moves straight on, on the
				// UI thread, to the fetch or the next system without waiting for input. A path that
				// could not be read shows its error screen instead.
				if (options.isEmpty() && isFilePathValid) {
					LOGGER.warning("No files had extensions, moving on");
					configActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							proceedToNextAction();
						}
					});
					return;
				}

				LOGGER.info("Applying any already ignored extension settings");
				if (systemConfiguration.getIgnoreList() != null) {
					ignoredExtensions.addAll(systemConfiguration.getIgnoreList());
				}

				LOGGER.info("Sorting Extensions");
				// Sorting happens before isLoading is cleared, so the list screen never shows the
				// unsorted order.
				Collections.sort(options);
				isLoading = false;
				configActivity.ui.postInvalidate();
			}
		});
		loadThread.start();
	}

	/**
	 * When more than two menus are stacked, only this one is popped so the menu below takes over.
	 * Otherwise the fetch starts and the whole stack closes. The ignore toggles are saved by
	 * writeConfigs after either branch.
	 */
	private void proceedToNextAction() {
		if (menuStack.size() > 2) {
			LOGGER.info("deactivating ignore menu");
			deactivate();
		} else {
			LOGGER.info("Initiating fetch against " + systemConfiguration.getSystemName() + " with option " + operation);

			// Each *_ALL mode maps to its base mode with the flag set to true, e.g. MISSING_ALL
			// becomes fetchMetaData(MISSING, true). Any other mode is passed unchanged with false.
			if (FetchOperationEnum.FetchOperation.ALL_ALL.equals(operation)) {
				configActivity.fetchMetaData(FetchOperation.ALL, true);
			} else if (FetchOperationEnum.FetchOperation.MISSING_ALL.equals(operation)) {
				configActivity.fetchMetaData(FetchOperation.MISSING, true);
			} else if (FetchOperation.REFRESH_ALL.equals(operation)) {
				configActivity.fetchMetaData(FetchOperation.REFRESH, true);
			} else {
				configActivity.fetchMetaData(operation, false);
			}
			menuStack.clear();
		}
		configActivity.writeConfigs();
	}

	/**
	 * Returns the distinct extensions of files under path, descending into subfolders when
	 * isRecursive is set. The result order is not defined, so the caller sorts it.
	 */
	private ArrayList<String> loadFileExtensions(String path, boolean isRecursive) {

		ArrayList<String> extensions = new ArrayList<String>();
		// The set removes duplicates both within one folder and across results merged from
		// subfolders.
		HashSet<String> uniqueExtensions = new HashSet<String>();
		File file = new File(path);

		LOGGER.info("Loading files for directory: " + path);
		LOGGER.info("File (" + path + ") exists? " + file.exists());
		LOGGER.info("File (" + path + ") is a directory? " + file.isDirectory());
		LOGGER.info("File (" + path + ") is readable? " + file.canRead());
		LOGGER.info("File (" + path + ") is writable? " + file.canWrite());
		LOGGER.info("File (" + path + ") is executable? " + file.canExecute());

		// listFiles returns null for a path that is missing or can't be listed, so this count is
		// only logged, inside a try.
		try {
			int files = file.listFiles().length;
			LOGGER.info("File (" + path + ") has children? " + files + " files");
		} catch (Exception e) {
			LOGGER.error("Failed to load files for " + path);
		}

		if (file.exists() && file.isDirectory() && file.canRead()) {
			for (File f : file.listFiles()) {
				// When isRecursive is false, a directory falls through to the name check below
				// like a file.
				if (f.isDirectory() && isRecursive) {
					ArrayList<String> recursiveExtensions = loadFileExtensions(f.getPath(), isRecursive);
					uniqueExtensions.addAll(recursiveExtensions);
				} else {
					// Names without a dot are skipped, as are names ending in .info or .jpg in any
					// letter case.
					if (f.getName().contains(".") && !f.getName().toLowerCase(Locale.US).endsWith(".info") && !f.getName().toLowerCase(Locale.US).endsWith(".jpg")) {
						// The extension runs from the last dot to the end, e.g. "Game.NES" gives
						// ".NES", which is stored as ".nes".
						String extension = f.getName().substring(f.getName().lastIndexOf("."), f.getName().length());
						// A case-sensitive check for a ".0A" part just before the extension keeps
						// it. For example, "disk.0A.zip" gives ".0A.zip", stored as ".0a.zip".
						if (f.getName().endsWith(".0A" + extension)) {
							extension = ".0A" + extension;
						}
						uniqueExtensions.add(extension.toLowerCase(Locale.US));
					}
				}
			}
		} else if (path.equals(systemConfiguration.getRomPath())) {
			// unreadable ROM path: skip to the next system if there is one. An unreadable
			// subfolder is only left out.
			isFilePathValid = false;
			// This runs on the load thread. With more than two menus stacked, the menu is popped
			// so the next system comes up; otherwise the error screen is left showing.
			if (menuStack.size() > 2) {
				deactivate();
			}
		}

		extensions.addAll(uniqueExtensions);

		return extensions;
	}

	/**
	 * Toggles the highlighted extension in the configuration's ignore list; the next frame picks
	 * up the change through ignoredExtensions.
	 */
	private void executeOption() {

		if (systemConfiguration == null) {
			systemConfiguration = configActivity.getSystemConfigurations().get(configActivity.selectedSystem);
		}

		// A null ignore list or an empty options list (for example while still loading) throws
		// here; the exception is caught and only logged, so the press does nothing.
		try {
			if (systemConfiguration.getIgnoreList().contains(options.get(selectedOption))) {
				systemConfiguration.removeIgnoreText(options.get(selectedOption));
			} else {
				systemConfiguration.addIgnoreText(options.get(selectedOption));
			}
		} catch (Exception e) {
			LOGGER.warning("Failed to select valid ignore option");
		}

	}

	@Override
	public void runExtraActivationActions() {
		declareOptions();
		// The selection is reset after the load thread has been started; the thread doesn't touch
		// these two fields.
		selectedOption = 0;
		pageStart = 0;
	}

	@Override
	public void runExtraDeactivationActions() {
		// unused
	}

	/**
	 * Input is acted on in any state, including the loading and error screens.
	 */
	@Override
	public void handleInput(int keyCode, InputOptions inputOptions) {
		if (inputOptions.getAButton() == keyCode) {
			executeOption();
		} else if (inputOptions.getBButton() == keyCode) {
			// B and Back close the whole menu stack, not just this menu.
			menuStack.clear();
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			menuStack.clear();
		} else if (inputOptions.getXButton() == keyCode) {
			// X moves on to the next system or starts the fetch, as in proceedToNextAction.
			proceedToNextAction();
		} else if (inputOptions.getYButton() == keyCode) {
		} else if (inputOptions.getDownButton() == keyCode) {
			if (selectedOption < (options.size() - 1)) {
				selectedOption++;
			}
			// Scrolls the window one row when the selection leaves it at the bottom, e.g. going
			// from 9 to 10 with pageStart 0 makes pageStart 1, showing rows 1..10.
			if (selectedOption > pageStart + 9) {
				pageStart++;
			}
		} else if (inputOptions.getUpButton() == keyCode) {
			if (selectedOption > 0) {
				selectedOption--;
			}

			// Scrolls back one row when the selection moves above the window, e.g. selection 0
			// with pageStart 1 makes pageStart 0.
			if (selectedOption < pageStart) {
				pageStart--;
			}
		} else if (inputOptions.getLeftButton() == keyCode) {
			// left
		} else if (inputOptions.getRightButton() == keyCode) {
			// right
		} else if (inputOptions.getR1Button() == keyCode) {
		} else if (inputOptions.getL1Button() == keyCode) {
		} else if (KeyEvent.KEYCODE_BUTTON_L2 == keyCode) {
		} else if (inputOptions.getR3Click() == keyCode) {
		} else if (KeyEvent.KEYCODE_BUTTON_C == keyCode) {
		}
	}

	/**
	 * Touch mirrors the keys: tap toggles, vertical swipes move the selection, swipe left closes
	 * the stack and swipe right proceeds.
	 */
	@Override
	public void handleTouchInput(TouchInputManager.TouchAction detectedAction, int x, int y) {
		switch(detectedAction){
			case TAP:
				// toggle current
				executeOption();
				break;
			case SWIPE_DOWN:
				if (selectedOption < (options.size() - 1)) {
					selectedOption++;
				}
				if (selectedOption > pageStart + 9) {
					pageStart++;
				}
				break;
			case SWIPE_LEFT:
				// left
				menuStack.clear();
				break;
			case SWIPE_RIGHT:
				// right, go fetch
				proceedToNextAction();
				break;
			case SWIPE_UP:
				if (selectedOption > 0) {
					selectedOption--;
				}

				if (selectedOption < pageStart) {
					pageStart--;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Lays out a 1920x1080 frame. Text is centred by subtracting half its measured width from 960.
	 */
	@Override
	public void draw(Canvas g2d) {
		if(isFilePathValid){
			if (isLoading) {
				PaintUtilities pu = new PaintUtilities();

				pu.paint.setColor(Color.argb(180, 0, 0, 0));
				// Dims the area behind the loading prompt, leaving the list screen's full-frame
				// background for later.
				g2d.drawRect(new Rect(80, 80, 1840, 930),
						pu.paint);

				GradientDrawable gd = new GradientDrawable();
				gd.setColors(new int[] { Color.BLACK, Color.TRANSPARENT });
				gd.setAlpha(180);
				gd.setBounds(80, 930, 1840, 1080);
				gd.draw(g2d);

				Bitmap scaleMe = BitmapFactory.decodeResource(configActivity.getResources(),R.drawable.watermark);
				// The watermark resource is decoded and scaled again on every loading frame.
				Bitmap watermark = Bitmap.createScaledBitmap(scaleMe, 900, 514, true);
				g2d.drawBitmap(watermark,
            510,
            300,
            pu.paint);

				pu.paint.setTextSize(75);
				pu.paint.setColor(Color.argb(255, 220, 220, 220));
				pu.paint.setShadowLayer(1, 2, 2, Color.BLACK);
				Rect text = new Rect();
				String loadingPrompt = Nostalgia.getAppContext().getString(R.string.fetch_ignore_loading);
				pu.paint.getTextBounds(loadingPrompt, 0, loadingPrompt.length(), text);
				g2d.drawText(loadingPrompt,
						960 - (text.right / 2),
						200,
						pu.paint);
			} else {

				// Refreshed from the configuration each frame so a toggle made by executeOption
				// shows at once.
				ignoredExtensions.clear();
				if (systemConfiguration.getIgnoreList() != null) {
					ignoredExtensions.addAll(systemConfiguration.getIgnoreList());
				}

				PaintUtilities pu = new PaintUtilities();
				pu.setTransparentColor(Color.BLACK);
				g2d.drawRect(new Rect(0,0,1920,1080),
						pu.paint);

				Rect bounds = new Rect();
				pu.setTitleUnderlinePaint();
				String prompt = String.format(Nostalgia.getAppContext().getString(R.string.fetch_ignore_prompt), systemConfiguration.getSystemName());
	      pu.paint.getTextBounds(prompt, 0, prompt.length(), bounds);

				g2d.drawText(prompt,
						960 - (bounds.right / 2),
						200,
						pu.paint);

				// Draws at most ten rows starting at pageStart, or fewer near the end of the list.
				for (int i = pageStart; i < Math.min(pageStart + 10, options.size()); i++) {
					if (ignoredExtensions.contains(options.get(i))) {
						pu.setOptionStrikeThroughPaint();
					} else {
						pu.setOptionPaint();
					}
					pu.paint.getTextBounds(options.get(i), 0, options.get(i).length(), bounds);
					int left = 960 - (bounds.right / 2);
					// Each row's baseline sits 70 pixels below the one above, so ten rows span
					// baselines 300 to 930.
					int bottom = (i - pageStart) * 70 + 300;
					int right = 960 + (bounds.right / 2);

					// The highlight is a white-to-transparent gradient padded 10 pixels on each
					// side of the text, from 30 above the baseline to 10 below.
					if (i == selectedOption) {
						GradientDrawable gd = new GradientDrawable();
						gd.setColors(new int[] { Color.WHITE, Color.TRANSPARENT });
						gd.setAlpha(255);
						gd.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
						gd.setBounds(left - 10, bottom - 30, right + 10, bottom + 10);
						gd.draw(g2d);
					}

					g2d.drawText(options.get(i), left, bottom, pu.paint);
				}

				if (options.size() > 10) {
					// The bar covers ten of size rows of a 700-pixel track. For example, with 20
					// extensions it is 350 pixels tall and moves 17.5 pixels per selected row, so
					// row 19 puts it at 270+332.5.
					float scrollBarSize = ((700f / (float) options.size()) * 10);
					float scrollBarPosition = ((700f - scrollBarSize) / (float) options.size()) * selectedOption;

					GradientDrawable gd = new GradientDrawable();
					gd.setColors(new int[] { Color.WHITE, Color.TRANSPARENT });
					gd.setAlpha(255);
					gd.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
					gd.setBounds(1500, Math.round(270 + scrollBarPosition), 1560, Math.round(270 + scrollBarPosition + scrollBarSize));
					gd.draw(g2d);
				}

				pu.setLightTextPaint();

				// Touch hints use swipe images; otherwise button icons from DisplayUtilities are
				// drawn next to the same labels.
				if(Nostalgia.isTouching()){
					pu.setLightOptionPaint();

					BitmapDrawable bd2 = (BitmapDrawable)Nostalgia.getAppContext().getResources().getDrawable(R.drawable.swipe_left_red);
					bd2.setBounds(145, 1000, 445, 1070);
					bd2.draw(g2d);

					prompt = Nostalgia.getAppContext().getString(R.string.button_back);
					Rect bounds2 = new Rect();
					pu.paint.getTextBounds(prompt, 0, prompt.length(), bounds2);
					g2d.drawText(prompt, 295 - (bounds2.right / 2), 1045, pu.paint);

					prompt = Nostalgia.getAppContext().getString(R.string.button_tap_toggle_extension);
					pu.paint.getTextBounds(prompt, 0, prompt.length(), bounds2);
					g2d.drawText(prompt, 1715 - bounds2.width(), 1045, pu.paint);

					bd2 = (BitmapDrawable)Nostalgia.getAppContext().getResources().getDrawable(R.drawable.swipe_right_green);
					bd2.setBounds(145, 940, 445, 1010);
					bd2.draw(g2d);

					// The label matches proceedToNextAction: more than two stacked menus means
					// moving to the next system, otherwise starting the fetch.
					if (menuStack.size() > 2) {
						prompt = Nostalgia.getAppContext().getString(R.string.button_next_system);
					} else {
						prompt = Nostalgia.getAppContext().getString(R.string.button_fetch_start);
					}
					pu.paint.getTextBounds(prompt, 0, prompt.length(), bounds2);
					g2d.drawText(prompt,
              295 - (bounds2.right / 2),
              985,
              pu.paint);

				} else {
					BitmapDrawable bd = (BitmapDrawable)Nostalgia.getAppContext().getResources().getDrawable(new DisplayUtilities().getUButton());
					bd.setBounds(145, 975, 185, 1015);
					bd.draw(g2d);

					if (menuStack.size() > 2) {
						g2d.drawText(Nostalgia.getAppContext().getString(R.string.button_next_system), 195, 995, pu.paint);
					} else {
						g2d.drawText(Nostalgia.getAppContext().getString(R.string.button_fetch_start), 195, 995, pu.paint);
					}

					bd = (BitmapDrawable)Nostalgia.getAppContext().getResources().getDrawable(new DisplayUtilities().getAButton());
					bd.setBounds(145, 1020, 185, 1060);
					bd.draw(g2d);

					g2d.drawText(Nostalgia.getAppContext().getString(R.string.button_back), 195, 1045, pu.paint);
				}
			}
		}else{ // file path invalid

      // Error screen shown after the ROM path couldn't be read; only the back hint and a toggle
      // label are offered.
      PaintUtilities pu = new PaintUtilities();
      pu.setTransparentColor(Color.BLACK);
      g2d.drawRect(new Rect(0,0,1920,1080),
        pu.paint);

      Rect bounds = new Rect();
      pu.setTitleUnderlinePaint();
      String prompt = Nostalgia.getAppContext().getString(R.string.fetch_ignore_error);
      pu.paint.getTextBounds(prompt, 0, prompt.length(), bounds);

      g2d.drawText(prompt,
        960 - (bounds.right / 2),
        200,
        pu.paint);

      pu.setOptionPaint();
      String message = Nostalgia.getAppContext().getString(R.string.fetch_ignore_dir_missing);
      pu.paint.getTextBounds(message, 0, message.length(), bounds);
      int left = 960 - (bounds.right / 2);
      int bottom = 300;

      g2d.drawText(message, left, bottom, pu.paint);

			if(Nostalgia.isTouching()) {
				prompt = Nostalgia.getAppContext().getString(R.string.button_back);
				Rect bounds2 = new Rect();
				pu.paint.getTextBounds(prompt, 0, prompt.length(), bounds2);

				BitmapDrawable bd2 = (BitmapDrawable) Nostalgia.getAppContext().getResources().getDrawable(R.drawable.swipe_left);
				// The swipe image is stretched to twice the measured width of the back label.
				bd2.setBounds(145, 1010, 145 + (bounds2.right * 2), 1070);
				bd2.draw(g2d);

				g2d.drawText(Nostalgia.getAppContext().getString(R.string.button_back), 175, 1045, pu.paint);
			} else {
				BitmapDrawable bd = (BitmapDrawable) Nostalgia.getAppContext().getResources().getDrawable(new DisplayUtilities().getOButton());
				bd.setBounds(145, 975, 185, 1015);
				bd.draw(g2d);

				g2d.drawText(Nostalgia.getAppContext().getString(R.string.button_toggle_extension), 195, 1000, pu.paint);

				bd = (BitmapDrawable) Nostalgia.getAppContext().getResources().getDrawable(new DisplayUtilities().getAButton());
				bd.setBounds(145, 1020, 185, 1060);
				bd.draw(g2d);

				g2d.drawText(Nostalgia.getAppContext().getString(R.string.button_back), 195, 1045, pu.paint);
			}
		}
	}
}
