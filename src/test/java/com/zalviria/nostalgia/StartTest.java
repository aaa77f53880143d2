/*
 * The tests start the app from its splash screen on a storage folder of its own, follow it to the
 * app shelf and check what start-up left on the screen and on storage. startWith installs the
 * named packages, checks that the shelf's first page lists them, and returns the list file
 * start-up wrote, keyed by title. Each test then checks store details, covers and emulator
 * configs, with the sites reachable or not. The empty-shelf test drives the hide menu with key
 * presses and checks that nothing changes.
 */
package com.zalviria.nostalgia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.zalviria.nostalgia.browser.NostalgiaActivity;
import com.zalviria.nostalgia.dataobjects.EmulatorConfigManager;
import com.zalviria.nostalgia.dataobjects.GameDetails;
import com.zalviria.nostalgia.dataobjects.ListDrawable;
import com.zalviria.nostalgia.splash.SplashActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * JUnit builds a new instance for each test method, so newStorage runs once per test.
     */
    private final File storage = Device.newStorage(getClass());

    /**
     * Each argument is "package=label"; the shelf must show them as Chess, GBA.emu, Other,
     * whatever order they are passed in, so callers must pass those three labels.
     */
    private HashMap<String, GameDetails> startWith(String... packages) throws Exception {
        Device device = new Device(storage, null, packages);
        device.guideDone();
        device.start(SplashActivity.class);
        // The cast fails the test if the splash went on to any other screen.
        NostalgiaActivity shelf = (NostalgiaActivity) device.follow();

        List<String> titles = new ArrayList<String>();
        for (ListDrawable cover : shelf.mm.getCurrentPageDrawables()) {
            titles.add(cover.gameDetails.getTitle());
        }
        assertEquals("android", shelf.mm.getSystemName());
        assertEquals("[Chess, GBA.emu, Other]", titles.toString());

        HashMap<String, GameDetails> apps = new HashMap<String, GameDetails>();
        // The file read, not the shelf's drawables, holds the store details the tests check; a
        // title seen twice keeps its last entry.
        for (GameDetails app : Device.readList(new File(storage, "Nostalgia/ANDROID.DAT"))) {
            apps.put(app.getTitle(), app);
        }
        return apps;
    }

    @Test
    public void startListsTheAppsWithTheirStoreDetailsAndFindsTheSitesEmulators() throws Exception {
        // GBA.emu is passed as an ordinary app, and the last assertion shows it is also the one
        // emulator found as installed.
        HashMap<String, GameDetails> apps = startWith("com.example.chess=Chess", "com.example.other=Other", "com.explusalpha.GbaEmu=GBA.emu");

        assertEquals("Example Games", apps.get("Chess").getDeveloper());
        assertEquals("A board game of chess against the console or a friend.", apps.get("Chess").getSummary());
        assertTrue(new File(storage, "Nostalgia/Android/Chess.png").length() > 0);
        // An app with no developer gives an empty string, not null.
        assertEquals("", apps.get("Other").getDeveloper());

        EmulatorConfigManager emulators = new EmulatorConfigManager();
        assertTrue(emulators.loadFromDisk());
        assertEquals("[GBA.emu]", emulators.getInstalledEmulatorConfigs().keySet().toString());
    }

    @Test
    public void startWithNoAppsShowsAnEmptyListAndItsHideMenu() throws Exception {
        // No packages are passed, so the shelf opens with an empty first page.
        Device device = new Device(storage, null);
        device.guideDone();
        device.start(SplashActivity.class);
        NostalgiaActivity shelf = (NostalgiaActivity) device.follow();
        assertTrue(shelf.mm.getCurrentPageDrawables().isEmpty());
        // R3 opens the hide menu on the app list; A there has no app to hide.
        device.press(KeyEvent.KEYCODE_BUTTON_THUMBR);
        device.press(KeyEvent.KEYCODE_BUTTON_A);
        // The shelf stays current and no apps.properties is written, so A with no app selected
        // changes nothing.
        assertSame(shelf, device.current());
        assertFalse(new File(storage, "Nostalgia/apps.properties").exists());
    }

    @Test
    public void startWithTheSitesUnreachableListsTheAppsAsInstalled() throws Exception {
        // The handle is closed when the block ends, even when an assertion throws.
        try (AutoCloseable stopped = Device.sitesUnreachable()) {
            HashMap<String, GameDetails> apps = startWith("com.example.chess=Chess", "com.example.other=Other", "com.explusalpha.GbaEmu=GBA.emu");

            // With no sites, the apps still list as in startWith, but with empty store details and
            // no cover or emulator config saved.
            assertEquals("", apps.get("Chess").getDeveloper());
            assertFalse(new File(storage, "Nostalgia/Android/Chess.png").exists());
            assertFalse(new File(storage, "Nostalgia/emu_conf/gba.emu.conf").exists());
            EmulatorConfigManager emulators = new EmulatorConfigManager();
            assertTrue(emulators.loadFromDisk());
            assertTrue(emulators.getInstalledEmulatorConfigs().isEmpty());
        }
    }
}
