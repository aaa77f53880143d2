/*
 * Lets the user mark apps as hidden and saves each hidden title as a key in
 * Nostalgia/apps.properties on external storage. Each activation rebuilds the list in four steps:
 * read the hidden names from the properties file, deserialize app titles from
 * Nostalgia/ANDROID.DAT, drop hidden names that match no title (rewriting the file), then sort the
 * titles ignoring case. Key and touch input move a cursor through a ten-row window tracked by
 * selectedOption and pageStart, and toggling the highlighted title rewrites the file at once. draw
 * renders the window, strikes through hidden titles, and adds a scrollbar and control hints.
 */
package com.zalviria.nostalgia.browser.menus;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;

public class HideAppMenu extends NostalgiaMenu {

  private static final NostalgiaLogger LOGGER = new NostalgiaLogger("HideAppMenu", false);

  /**
   * Index into options of the highlighted title. moveDown and moveUp keep it within
   * 0..options.size()-1, and it stays 0 when the list is empty.
   */
  private int selectedOption = 0;
  /**
   * Titles read from ANDROID.DAT, sorted ignoring case. Repeated titles are kept as separate rows.
   */
  private ArrayList<String> options = new ArrayList<String>();
  /**
   * Titles marked hidden, matching the keys of apps.properties. After declareOptions, every entry
   * here is also present in options.
   */
  private ArrayList<String> ignoreList = new ArrayList<String>();
  /**
   * Index of the first of the ten visible rows. The movers keep pageStart <= selectedOption <=
   * pageStart + 9.
   */
  private int pageStart = 0;
  private NostalgiaActivity nostalgiaActivity;

  public HideAppMenu(NostalgiaActivity nostalgiaActivity){
    this.nostalgiaActivity = nostalgiaActivity;
    declareOptions();
  }

  /**
   * Both lists must be cleared first, because getIgnoredApps and getAppList only append to them.
   */
  private void declareOptions() {
    options.clear();
    ignoreList.clear();
    getIgnoredApps();
    getAppList(); // This method call must always come after getIgnoredApps(). Must check in against known installed apps and truncate list.
    validateIgnoredApps();
    // Sorting changes only the display order, and selectedOption indexes this sorted list.
    Collections.sort(options, new LowerCaseAlphaSort());
  }

  private void executeOption() {
    // With no app list there is nothing to toggle.
    if (!options.isEmpty()) {
      toggleApp(options.get(selectedOption));
    }
  }

  @Override
  public void runExtraActivationActions() {
    // A locked app closes this menu as soon as it is activated. Otherwise the lists are reloaded
    // from disk, so changes to either file show up, and the cursor and window return to the top.
    if (Nostalgia.isLocked()) {
      deactivate();
    } else {
      declareOptions();
      selectedOption = 0;
      pageStart = 0;
    }
  }

  @Override
  public void runExtraDeactivationActions() {
  }

  @Override
  public void handleInput(int keyCode, InputOptions inputOptions) {
    if (inputOptions.getAButton() == keyCode) {
      executeOption();
    } else if (inputOptions.getBButton() == keyCode) {
      // B, back and SWIPE_LEFT use the same exit: deactivate, pass configs.size() to selectSystem,
      // reload the draw list and request a redraw. The three copies should be changed together.
      deactivate();
      nostalgiaActivity.mm.selectSystem(nostalgiaActivity.mm.configs.size());
      nostalgiaActivity.ui.setDrawList(nostalgiaActivity.mm.getCurrentPageDrawables(),
          false);
      nostalgiaActivity.ui.postInvalidate();
    } else if (KeyEvent.KEYCODE_BACK == keyCode) {
      deactivate();
      nostalgiaActivity.mm.selectSystem(nostalgiaActivity.mm.configs.size());
      nostalgiaActivity.ui.setDrawList(nostalgiaActivity.mm.getCurrentPageDrawables(),
          false);
      nostalgiaActivity.ui.postInvalidate();
    } else if (inputOptions.getXButton() == keyCode || inputOptions.getYButton() == keyCode) {
    } else if (inputOptions.getDownButton() == keyCode) {
      moveDown();
    } else if (inputOptions.getUpButton() == keyCode) {
      moveUp();
    } else if (inputOptions.getLeftButton() == keyCode
        || inputOptions.getRightButton() == keyCode) {
    } else if (inputOptions.getR1Button() == keyCode) {
      // Paging is nine single steps rather than one jump, so moveDown clamps and scrolls the
      // window one row at each step. Near the end of the list it stops on the last title.
      for (int i = 0; i < 9; i++) {
        moveDown();
      }
    } else if (inputOptions.getL1Button() == keyCode) {
      for (int i = 0; i < 9; i++) {
        moveUp();
      }
    } else if (KeyEvent.KEYCODE_BUTTON_L2 == keyCode
        || inputOptions.getR3Click() == keyCode) {
    } else if (KeyEvent.KEYCODE_BUTTON_C == keyCode) {
    }
  }

  /**
   * Example: with 15 titles, pageStart 0 and selectedOption 9, one call makes selectedOption 10.
   * Since 10 exceeds 0 + 9, pageStart becomes 1 and rows 1..10 are shown. With an empty list,
   * size()-1 is -1, so nothing moves.
   */
  private void moveDown() {
    if (selectedOption < options.size() - 1) {
      selectedOption++;
    }
    if (selectedOption > pageStart + 9) {
      pageStart++;
    }
  }

  /**
   * Mirror of moveDown: when the cursor rises above the first visible row, the window shifts up
   * one row. pageStart never drops below 0, because selectedOption stops at 0.
   */
  private void moveUp() {
    if (selectedOption > 0) {
      selectedOption--;
    }
    if (selectedOption < pageStart) {
      pageStart--;
    }
  }

  @Override
  public void handleTouchInput(TouchInputManager.TouchAction detectedAction, int x, int y) {
    switch (detectedAction) {
      case TAP:
        // The tap zones match the page icons drawn in touch mode. A tap right of x 1720 and below
        // y 880 pages down; right of 1720 and above y 200 pages up. Any other tap toggles the
        // highlighted title, not the row under the finger.
        if (x > 1720 && y > 880) {
          for (int i = 0; i < 9; i++) {
            moveDown();
          }
        } else if (x > 1720 && y < 200) {
          for (int i = 0; i < 9; i++) {
            moveUp();
          }
        } else {
          executeOption();
        }
        break;
      case SWIPE_DOWN:
        moveDown();
        break;
      case SWIPE_LEFT:
        deactivate();
        nostalgiaActivity.mm.selectSystem(nostalgiaActivity.mm.configs.size());
        nostalgiaActivity.ui
            .setDrawList(nostalgiaActivity.mm.getCurrentPageDrawables(), false);
        nostalgiaActivity.ui.postInvalidate();
        break;
      case SWIPE_UP:
        moveUp();
        break;
      default:
        break;
    }
  }

  /**
   * Hides the app if it is shown, otherwise shows it again,
   * and saves the hidden list.
   */
  public void toggleApp(String appName) {
    try {
      // The file is read again on each toggle and the whole Properties set is written back, so
      // keys already in the file are kept alongside this change.
      Properties props = new Properties();
      if (new File(Environment.getExternalStorageDirectory().getPath()
          + "/Nostalgia/apps.properties").exists()) {
        try (FileInputStream in = new FileInputStream(new File(Environment.getExternalStorageDirectory().getPath()
            + "/Nostalgia/apps.properties"))) {
          props.load(in);
        }
      }

      if (ignoreList.contains(appName)) {
        props.remove(appName);
        ignoreList.remove(appName);
      } else {
        // Do not allow hiding the last available app
        if (ignoreList.size() == (options.size() - 1)) {
          // Example: with 5 titles and 4 hidden, trying to hide the fifth shows this toast and
          // changes nothing. The unchanged properties are still written below.
          Toast.makeText(Nostalgia.getAppContext(),
              Nostalgia.getAppContext().getString(R.string.alert_hide_all),
              Toast.LENGTH_LONG).show();

        } else {
          props.setProperty(appName, "hide");
          ignoreList.add(appName);
        }
      }
      // The file is written on every path, including a refused hide. FileOutputStream creates the
      // file if needed, but it needs the Nostalgia directory to exist; otherwise
      // FileNotFoundException is logged.
      try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory().getPath()
          + "/Nostalgia/apps.properties"))) {
        props.store(out, null);
      }
    } catch (FileNotFoundException e) {
      LOGGER.error(e);
    } catch (IOException e) {
      LOGGER.error(e);
    }
  }

  /**
   * Checks to make sure the app ignore list matches up with apps on list.
   * If there is drift between mismatches, app ignore list is rewritten.
   */
  private void validateIgnoredApps() {
    // drift counts hidden names that no longer match any title.
    int drift = 0;
    // Looping over a copy lets entries be removed from ignoreList without a
    // ConcurrentModificationException.
    ArrayList<String> previousIgnoreList = new ArrayList<String>();
    previousIgnoreList.addAll(ignoreList);
    for (String ignoredApp : previousIgnoreList) {
      if (!options.contains(ignoredApp)) {
        ignoreList.remove(ignoredApp);
        drift++;
      }
    }
    // Example: hidden {A, B} with titles {A, C} removes B and sets drift to 1, so the file is
    // rewritten holding only A=hide. With no drift, the file is not touched.
    if (drift > 0) {
      LOGGER.info("Drift in app ignore list identified. Overwriting ignore list");
      try {
        // Starting from an empty Properties means the rewrite keeps only the remaining hidden
        // names and drops any other keys the file held.
        Properties props = new Properties();

        for (String ignoredRom : ignoreList) {
          props.setProperty(ignoredRom, "hide");
        }

        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory().getPath()
            + "/Nostalgia/apps.properties"))) {
          props.store(out, null);
        }


      } catch (FileNotFoundException e) {
        LOGGER.error(e);
      } catch (IOException e) {
        LOGGER.error(e);
      }
    }
  }

  /**
   * Appends every key of apps.properties to ignoreList without clearing the list first; values are
   * not read. A missing file leaves the list unchanged, and read errors are logged, not thrown.
   */
  public void getIgnoredApps() {
    try {
      Properties props = new Properties();
      if (new File(Environment.getExternalStorageDirectory().getPath()
          + "/Nostalgia/apps.properties").exists()) {
        try (FileInputStream in = new FileInputStream(new File(Environment.getExternalStorageDirectory().getPath()
            + "/Nostalgia/apps.properties"))) {
          props.load(in);
        }
      }

      for (Object ignore : props.keySet()) {
        ignoreList.add(String.valueOf(ignore));
      }

    } catch (FileNotFoundException e) {
      LOGGER.error(e);
    } catch (IOException e) {
      LOGGER.error(e);
    }
  }

	/*
	 * This method reads the app list from the ANDROID.DAT file.
	 */
    @SuppressWarnings("unchecked")
    public void getAppList() {
        File fd = new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/ANDROID.DAT");
        ArrayList<GameDetails> gl = new ArrayList<GameDetails>();
        // If the file is missing, or any read below fails, gl stays an empty list and no titles
        // are added.
        if (fd.exists()){
            try {
                // resolveClass checks each class named in the stream with isAppListClass before
                // loading it. Any other type ends the read with InvalidClassException, which is
                // caught below as an IOException.
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(fd)) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc)
                            throws IOException, ClassNotFoundException {
                        if (!isAppListClass(desc.getName())) {
                            throw new InvalidClassException(desc.getName(), "Unexpected class in app list");
                        }
                        return super.resolveClass(desc);
                    }
                }) {
                    // The cast is unchecked: element types are not verified here, and the loop
                    // below calls getTitle on each entry as a GameDetails.
                    gl = (ArrayList<GameDetails>) in.readObject();
                }
            } catch (StreamCorruptedException e1) {
                LOGGER.error(e1);
            } catch (FileNotFoundException e1) {
                LOGGER.error(e1);
            } catch (IOException e1) {
                LOGGER.error(e1);
            } catch (ClassNotFoundException e) {
                LOGGER.error(e);
            }
        }

        // Titles are appended in file order; declareOptions sorts them afterwards.
        Iterator<GameDetails> itr = gl.iterator();
        while (itr.hasNext()){
            GameDetails g = itr.next();
            options.add(g.getTitle());
        }
	}

  /**
   * Accepts primitive arrays and any java.lang, java.util or GameDetails-package class, including
   * arrays of them. For example, "[Lcom.zalviria.nostalgia.dataobjects.GameDetails;" loses the
   * "[" and the L...; wrapper before the prefix test, and "[I" passes as a one-letter primitive
   * array.
   */
  private static boolean isAppListClass(String name) {
    String type = name;
    boolean array = false;
    // Strips every leading '[' so nested arrays reduce to their element descriptor; for example,
    // "[[I" becomes "I".
    while (type.startsWith("[")) {
      type = type.substring(1);
      array = true;
    }
    if (array) {
      // After stripping, a single character is a primitive type code.
      if (type.length() == 1) {
        return true;
      }
      // Names that are not arrays skip this unwrapping and go straight to the prefix test.
      if (type.startsWith("L") && type.endsWith(";")) {
        type = type.substring(1, type.length() - 1);
      }
    }
    // Package prefix with its trailing dot: "com.zalviria.nostalgia.dataobjects.".
    String dataPackage = GameDetails.class.getName()
        .substring(0, GameDetails.class.getName().lastIndexOf('.') + 1);
    return type.startsWith("java.lang.") || type.startsWith("java.util.")
        || type.startsWith(dataPackage);
  }

  @Override
  public void draw(Canvas canvas) {
    PaintUtilities pu = new PaintUtilities();
    pu.setTransparentColor(Color.BLACK);
    // Drawing uses a 1920x1080 coordinate space. 960 is its horizontal centre, and each text line
    // is centred on it using its measured bounds.
    canvas.drawRect(new Rect(0, 0, 1920, 1080), pu.paint);

    Rect bounds = new Rect();
    pu.setTitleUnderlinePaint();

    String prompt = Nostalgia.getAppContext().getString(R.string.apps_prompt);
    pu.paint.getTextBounds(prompt, 0, prompt.length(), bounds);
    canvas.drawText(prompt, 960 - bounds.right / 2, 200, pu.paint);

    // Draws at most ten rows, starting at pageStart, with baselines 70 px apart from y 300. Hidden
    // titles use the strike-through paint.
    for (int i = pageStart; i < Math.min(pageStart + 10, options.size()); i++) {
      if (ignoreList.contains(options.get(i))) {
        pu.setOptionStrikeThroughPaint();
      } else {
        pu.setOptionPaint();
      }
      pu.paint.getTextBounds(options.get(i), 0, options.get(i).length(), bounds);
      int left = 960 - bounds.right / 2;
      int bottom = (i - pageStart) * 70 + 300;
      int right = bounds.right / 2 + 960;

      // The highlight gradient is drawn before the text so the title sits on top of it.
      if (i == selectedOption) {
        GradientDrawable f = new GradientDrawable();
        f.setColors(new int[]{Color.WHITE, Color.TRANSPARENT});
        f.setAlpha(255);
        f.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        f.setBounds(left - 10, bottom - 30, right + 10, bottom + 10);
        f.draw(canvas);
      }
      pu.paint.getTextBounds(options.get(i), 0, options.get(i).length(), bounds);
      canvas.drawText(options.get(i), left, bottom, pu.paint);
    }

    if (options.size() > 10) {
      // The bar's length is ten rows' share of a 700 px track, and its offset grows with
      // selectedOption. Example: 20 titles give a 350 px bar; selectedOption 19 gives an offset of
      // (350 / 20) * 19 = 332.5, so after adding 270 and rounding, the bar spans 603 to 953.
      float scrollBarSize = ((700.0f) / options.size()) * 10;
      float scrollBarPosition = ((700.0f - scrollBarSize) / options.size()) * selectedOption;

      GradientDrawable f = new GradientDrawable();
      f.setColors(new int[]{Color.WHITE, Color.TRANSPARENT});
      f.setAlpha(255);
      f.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
      f.setBounds(1500, Math.round(270f + scrollBarPosition), 1560, Math.round(270f
          + scrollBarPosition + scrollBarSize));
      f.draw(canvas);
    }

    pu.setLightTextPaint();

    // In touch mode, swipe and tap hints are shown, and the page icons sit inside the tap zones
    // tested in handleTouchInput. Otherwise button prompts are shown.
    if (Nostalgia.isTouching()) {
      pu.setLightOptionPaint();

      BitmapDrawable b_swipe_left = (BitmapDrawable) Nostalgia.getAppContext().getResources()
          .getDrawable(R.drawable.swipe_left_red);
      b_swipe_left.setBounds(145, 1000, 145 + 300, 1000 + 70);
      b_swipe_left.draw(canvas);
      prompt = Nostalgia.getAppContext().getString(R.string.button_back);
      Rect bounds1 = new Rect();
      pu.paint.getTextBounds(prompt, 0, prompt.length(), bounds1);
      canvas.drawText(prompt, 295 - bounds1.right / 2, 1045, pu.paint);

      prompt = Nostalgia.getAppContext().getString(R.string.button_tap_hide);
      pu.paint.getTextBounds(prompt, 0, prompt.length(), bounds1);
      canvas.drawText(prompt, 1800 - 85 - bounds1.width(), 1045, pu.paint);

      pu.paint.setColor(Color.argb(25, 220, 220, 220));
      BitmapDrawable b_page_up = (BitmapDrawable) Nostalgia.getAppContext().getResources()
          .getDrawable(R.drawable.page_up);
      b_page_up.setBounds(1840, 30, 1915, 105);
      b_page_up.draw(canvas);

      BitmapDrawable b_page_down = (BitmapDrawable) Nostalgia.getAppContext().getResources()
          .getDrawable(R.drawable.page_down);
      b_page_down.setBounds(1840, 975, 1840 + 75, 975 + 75);
      b_page_down.draw(canvas);
    } else {

      BitmapDrawable b_o_button = (BitmapDrawable) Nostalgia.getAppContext().getResources()
          .getDrawable(new DisplayUtilities().getOButton());
      b_o_button.setBounds(145, 975, 145 + 40, 975 + 40);
      b_o_button.draw(canvas);
      canvas.drawText(Nostalgia.getAppContext().getString(R.string.button_hide_app), 145 + 50, 1000, pu.paint);

      BitmapDrawable b_a_button = (BitmapDrawable) Nostalgia.getAppContext().getResources()
          .getDrawable(new DisplayUtilities().getAButton());
      b_a_button.setBounds(145, 1020, 145 + 40, 1020 + 40);
      b_a_button.draw(canvas);
      canvas.drawText(Nostalgia.getAppContext().getString(R.string.button_back), 145 + 50, 1045, pu.paint);

    }
  }
}
