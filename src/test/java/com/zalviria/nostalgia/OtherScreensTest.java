/*
 * Drives the first-run guide, wallpaper chooser, button mapper, screen calibration and help page
 * through Device, with native graphics so that draws and screenshots render. Each test starts from
 * fresh storage with NES.emu installed and an NES system of two games. shelf() marks the guide
 * done and opens the shelf. systemAction() opens the Y menu and picks an entry by its position.
 * The tests then check two things: the settings held in Nostalgia's static state, and the XML
 * property files the screens leave under Nostalgia/.
 */
package com.zalviria.nostalgia;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_BUTTON_1;
import static android.view.KeyEvent.KEYCODE_BUTTON_A;
import static android.view.KeyEvent.KEYCODE_BUTTON_B;
import static android.view.KeyEvent.KEYCODE_BUTTON_THUMBR;
import static android.view.KeyEvent.KEYCODE_BUTTON_X;
import static android.view.KeyEvent.KEYCODE_BUTTON_Y;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.webkit.WebView;

import com.zalviria.nostalgia.browser.NostalgiaActivity;
import com.zalviria.nostalgia.dataobjects.InputOptions;
import com.zalviria.nostalgia.guide.GuideActivity;
import com.zalviria.nostalgia.mapper.MapperActivity;
import com.zalviria.nostalgia.scale.ScaleActivity;
import com.zalviria.nostalgia.scale.ScaleDisplay;
import com.zalviria.nostalgia.splash.SplashActivity;
import com.zalviria.nostalgia.wallpaper.WallpaperActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The guide, wallpaper, input mapping, screen calibration and help screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OtherScreensTest {

    private File storage;
    private Device device;

    @Before
    public void setUp() throws Exception {
        storage = Device.newStorage(getClass());
        device = new Device(storage, null, "com.explusalpha.NesEmu=NES.emu");
        // No guideDone here, so the guide test sees a true first start, and the other tests call
        // shelf() when they need it.
        device.addSystem("NES", "NES.emu", new File(storage, "roms"), "Alpha.nes=Alpha", "Bravo.nes=Bravo");
    }

    private NostalgiaActivity shelf() throws Exception {
        device.guideDone();
        device.start(SplashActivity.class);
        return (NostalgiaActivity) device.follow();
    }

    /**
     * Y opens the system menu, and each DPAD_RIGHT moves one entry from the first. The tests use 4
     * for help, 5 for the wallpaper and 6 for the mapper.
     */
    private Activity systemAction(int option) {
        device.press(KEYCODE_BUTTON_Y);
        for (int i = 0; i < option; i++) {
            device.press(KEYCODE_DPAD_RIGHT);
        }
        device.press(KEYCODE_BUTTON_A);
        return device.follow();
    }

    /**
     * Reads a properties XML file from Nostalgia/, and throws FileNotFoundException if the screen
     * under test never wrote it.
     */
    private Properties load(String name) throws Exception {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(new File(storage, "Nostalgia/" + name))) {
            properties.loadFromXML(in);
        }
        return properties;
    }

    /**
     * Takes alternating keys and values. An odd count throws on the last key, since there is no
     * value at i + 1.
     */
    private void save(String name, String... keyValues) throws Exception {
        Properties properties = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            properties.setProperty(keyValues[i], keyValues[i + 1]);
        }
        try (FileOutputStream out = new FileOutputStream(new File(storage, "Nostalgia/" + name))) {
            properties.storeToXML(out, null);
        }
    }

    @Test
    public void guideShowsOnTheFirstStartOnlyAndOpensTheShelf() throws Exception {
        device.start(SplashActivity.class);
        assertTrue(device.follow() instanceof GuideActivity);
        // Seven A presses and the swipe below take the guide through its panels to the end.
        for (int i = 0; i < 7; i++) {
            device.press(KEYCODE_BUTTON_A);
        }
        GuideActivity guide = (GuideActivity) device.current();
        device.touch("SWIPE:300:500:900:500");
        // Drawn once more while it closes, the guide shows its last panel.
        guide.ui.draw(new Canvas(Bitmap.createBitmap(Device.WIDTH, Device.HEIGHT, Bitmap.Config.ARGB_8888)));
        assertTrue(device.follow() instanceof NostalgiaActivity);
        // Finishing the guide records initialGuide=1 in flags.xml.
        assertEquals("1", load("flags.xml").getProperty("initialGuide"));

        // A second start reads that flag and goes straight to the shelf.
        device.start(SplashActivity.class);
        assertTrue(device.follow() instanceof NostalgiaActivity);
    }

    @Test
    public void wallpaperIsPreviewedSavedAndDrawnBehindTheShelfAfterARestart() throws Exception {
        File pictures = new File(storage, "pictures");
        pictures.mkdirs();
        // A real JPEG and a .png holding text, so one file decodes and the other fails.
        Files.copy(new File("stubs/sites/data/gamedata/nes/Metroid.jpg").toPath(), new File(pictures, "good.jpg").toPath());
        Files.write(new File(pictures, "bad.png").toPath(), "not an image".getBytes());
        shelf();
        // newScale=1 keeps screen_config.xml from being dropped at the restart below, as the
        // bounds test shows.
        save("flags.xml", "initialGuide", "1", "newScale", "1");

        assertTrue(systemAction(5) instanceof WallpaperActivity);
        // Inside pictures the sorted list is "..", "bad.png", "good.jpg". From the top, the first
        // DOWN reaches the bad file and the second reaches the good one.
        device.openFolder(pictures, "jpg", "jpeg", "png");
        // The screen is drawn after each move, as a device does, and the preview decides.
        device.press(KEYCODE_DPAD_DOWN);
        device.screenshot("bad");
        device.press(KEYCODE_BUTTON_A);
        assertEquals("a file that fails to load is not taken", "", Nostalgia.getCustomWallpaper());
        device.press(KEYCODE_DPAD_DOWN);
        device.screenshot("good");
        device.press(KEYCODE_BUTTON_A);
        // B leaves the wallpaper screen, and follow returns to the shelf beneath it.
        device.press(KEYCODE_BUTTON_B);
        NostalgiaActivity shelf = (NostalgiaActivity) device.follow();
        String good = new File(pictures, "good.jpg").getPath();
        assertEquals(good, load("screen_config.xml").getProperty("wallpaper"));
        assertNotNull(shelf.ui.getBackground());

        // Clearing the static value means the assertion after the restart can only pass if the
        // start reads screen_config.xml again.
        Nostalgia.setCustomWallpaper("");
        device.start(SplashActivity.class);
        shelf = (NostalgiaActivity) device.follow();
        assertEquals(good, Nostalgia.getCustomWallpaper());
        assertNotNull(shelf.ui.getBackground());

        assertTrue(systemAction(5) instanceof WallpaperActivity);
        // X clears the wallpaper, which is saved as an empty string and removes the shelf's
        // background.
        device.press(KEYCODE_BUTTON_X);
        device.press(KEYCODE_BUTTON_B);
        assertNull(((NostalgiaActivity) device.follow()).ui.getBackground());
        assertEquals("", load("screen_config.xml").getProperty("wallpaper"));
    }

    @Test
    public void mappedButtonsAreSavedAndUsedByTheShelf() throws Exception {
        shelf();
        assertTrue(systemAction(6) instanceof MapperActivity);
        // A new key is pressed twice to take it; a button's present key once.
        int[] keys = {KEYCODE_BUTTON_1, KEYCODE_BUTTON_1, KEYCODE_BUTTON_B, KEYCODE_BUTTON_X, KEYCODE_BUTTON_Y, KEYCODE_DPAD_UP,
                KEYCODE_DPAD_DOWN, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_RIGHT, 103, 102, 17, KEYCODE_BUTTON_THUMBR};
        for (int key : keys) {
            device.press(key);
            Thread.sleep(350);
        }
        // The A button is now BUTTON_1, both in memory and in button_mapping.xml.
        assertEquals(KEYCODE_BUTTON_1, Nostalgia.getInputOptions().getAButton());
        assertEquals(String.valueOf(KEYCODE_BUTTON_1), load("button_mapping.xml").getProperty("aButton"));

        device.press(KEYCODE_BACK);
        assertTrue(device.follow() instanceof NostalgiaActivity);
        // The old A key no longer launches the game and nothing reaches outside. BUTTON_1 does
        // launch it, and follow records the emulator's intent.
        device.press(KEYCODE_BUTTON_A);
        assertTrue(device.outside.isEmpty());
        device.press(KEYCODE_BUTTON_1);
        device.follow();
        assertEquals("com.explusalpha.NesEmu", device.outside.get(0).getComponent().getPackageName());
    }

    @Test
    public void mappingLeftEarlyKeepsTheOldButtons() throws Exception {
        shelf();
        assertTrue(systemAction(6) instanceof MapperActivity);
        // Only A is confirmed before BACK, so the mapping is not finished. The default A stays,
        // and no file is written.
        device.press(KEYCODE_BUTTON_1);
        Thread.sleep(350);
        device.press(KEYCODE_BUTTON_1);
        device.press(KEYCODE_BACK);
        assertTrue(device.follow() instanceof NostalgiaActivity);
        assertEquals(KEYCODE_BUTTON_A, Nostalgia.getInputOptions().getAButton());
        assertFalse(new File(storage, "Nostalgia/button_mapping.xml").exists());

        // The mapper's thread stops waiting for the other buttons once the screen is gone.
        Thread.sleep(500);
        for (StackTraceElement[] thread : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : thread) {
                assertFalse(frame.toString(), frame.getMethodName().equals("mapButtons"));
            }
        }
    }

    @Test
    public void buttonsAreAskedForInOrderAndTheMappingRoundTrips() throws Exception {
        InputOptions options = new InputOptions();
        // A new key returns false and leaves the index at 0, and it is only taken when the same
        // key comes again.
        assertFalse("a new key is taken first", options.setCurrentKey(KEYCODE_BUTTON_1));
        assertEquals(0, options.getSettingKeyValue());
        assertTrue("the same key again confirms it", options.setCurrentKey(KEYCODE_BUTTON_1));
        int[] order = {KEYCODE_BUTTON_B, KEYCODE_BUTTON_X, KEYCODE_BUTTON_Y, KEYCODE_DPAD_UP, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_LEFT,
                KEYCODE_DPAD_RIGHT, 103, 102, 17};
        for (int i = 0; i < order.length; i++) {
            // Each confirmed key after A steps the index by one, from 1 to 10 over these ten keys.
            assertEquals(i + 1, options.getSettingKeyValue());
            assertTrue(options.setCurrentKey(order[i]));
        }
        // The twelfth key, THUMBR, takes the index to 99 instead of 11.
        assertTrue(options.setCurrentKey(KEYCODE_BUTTON_THUMBR));
        assertEquals(99, options.getSettingKeyValue());

        options.writeConfigFile();
        // settle lets any app thread that writes button_mapping.xml finish before a new
        // InputOptions reads it back.
        device.settle();
        assertEquals(KEYCODE_BUTTON_1, new InputOptions().getAButton());
    }

    @Test
    public void calibrationOffsetsScalesSavesAndTheNextStartUsesIt() throws Exception {
        // With no screen_config.xml the screen saves its defaults and closes at once.
        assertTrue(device.start(ScaleActivity.class).isFinishing());
        // That first run leaves newScale=1 in flags.xml.
        assertEquals("1", load("flags.xml").getProperty("newScale"));

        Activity scale = device.start(ScaleActivity.class);
        ScaleDisplay calibration = (ScaleDisplay) scale.findViewById(R.id.scale);
        // Each RIGHT adds 2 to the x offset, so two RIGHTs give 4.
        for (int key : new int[] {KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN}) {
            device.press(key);
        }
        assertEquals(4, calibration.getXOffset());
        // B puts the offset back to 0 and the x scale to 0.75, which is the base for the steps
        // below.
        device.press(KEYCODE_BUTTON_B);
        assertTrue(calibration.isOffsetting());
        assertEquals(0, calibration.getXOffset());
        assertEquals(0.75f, calibration.getXScale(), 0.001f);

        // One RIGHT gives an offset of 2, then A switches from offsetting to scaling.
        device.press(KEYCODE_DPAD_RIGHT);
        device.press(KEYCODE_BUTTON_A);
        assertTrue(calibration.isScaling());
        // Each RIGHT while scaling adds 0.005 to the x scale: 0.75 + 10 × 0.005 = 0.8.
        for (int i = 0; i < 10; i++) {
            device.press(KEYCODE_DPAD_RIGHT);
            device.press(KEYCODE_DPAD_UP);
        }
        device.press(KEYCODE_BUTTON_A);
        assertFalse(calibration.isScaling() || calibration.isOffsetting());
        // With neither mode active, a second A saves screen_config.xml and finishes the screen.
        device.press(KEYCODE_BUTTON_A);
        assertTrue(scale.isFinishing());
        Properties saved = load("screen_config.xml");
        assertEquals(0.8f, Float.parseFloat(saved.getProperty("xScale")), 0.001f);
        assertEquals(0.7f, Float.parseFloat(saved.getProperty("yScale")), 0.001f);
        // The offset takes the deviation built up while scaling: 2 + 10 * 960 * 0.005, truncated.
        int xOffset = Integer.parseInt(saved.getProperty("x_offset"));
        // The float sum 2 + 48 may fall just under 50 before it is truncated, so 49 is also
        // accepted.
        assertTrue(String.valueOf(xOffset), xOffset == 49 || xOffset == 50);

        // Resetting the static scale means the next assertion proves the start loads the saved
        // one.
        Nostalgia.setXScale(1f);
        shelf();
        assertEquals(0.8f, Nostalgia.getXScale(), 0.001f);
        assertEquals(xOffset, Nostalgia.getXOffset());

        // A touch keeps the defaults for the screen as drawn, here one of 1280x1024.
        scale = device.start(ScaleActivity.class);
        device.screenshot("scale");
        ((ScaleDisplay) scale.findViewById(R.id.scale)).draw(new Canvas(Bitmap.createBitmap(1280, 1024, Bitmap.Config.ARGB_8888)));
        device.touch("TAP:960:540");
        assertTrue(scale.isFinishing());
        saved = load("screen_config.xml");
        assertEquals(1280 / 1920f, Float.parseFloat(saved.getProperty("xScale")), 0.001f);
        // Each offset takes its own scale: (1024 - 1080) / 2 * 1024 / 1080, truncated.
        assertEquals("-26", saved.getProperty("y_offset"));
    }

    @Test
    public void screenValuesOutsideTheirBoundsAreNotTakenAtStart() throws Exception {
        save("flags.xml", "initialGuide", "1", "newScale", "1");
        save("screen_config.xml", "xScale", "0.4", "yScale", "1.5", "x_offset", "960", "y_offset", "-539", "wallpaper", "/none.png");
        device.start(SplashActivity.class);
        device.follow();
        // 0.4 and 960 are refused, leaving 1 and 0, while 1.5 and -539 are taken. The missing
        // /none.png is not taken as the wallpaper.
        assertEquals(1f, Nostalgia.getXScale(), 0.001f);
        assertEquals(1.5f, Nostalgia.getYScale(), 0.001f);
        assertEquals(0, Nostalgia.getXOffset());
        assertEquals(-539, Nostalgia.getYOffset());
        assertEquals("", Nostalgia.getCustomWallpaper());

        // Without the newScale flag the saved screen is dropped.
        save("flags.xml", "initialGuide", "1");
        device.start(SplashActivity.class);
        device.follow();
        assertFalse(new File(storage, "Nostalgia/screen_config.xml").exists());
    }

    @Test
    public void helpShowsTheHelpPage() throws Exception {
        shelf();
        // Entry 4 of the system menu opens WebViewActivity on the bundled help.html.
        Activity help = systemAction(4);
        assertTrue(help instanceof WebViewActivity);
        assertEquals("file:///android_asset/help.html", shadowOf(findWebView(help)).getLastLoadedUrl());
        assertTrue(new String(help.getAssets().open("help.html").readAllBytes()).contains("Y: system menu"));
        device.press(KEYCODE_BACK);
        assertTrue(device.follow() instanceof NostalgiaActivity);
    }

    private static WebView findWebView(Activity activity) {
        // The page's WebView is the first child of the activity's content view.
        return (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }
}
