/*
 * End-to-end Robolectric tests that drive the browser activity by key presses, as a player would.
 * Setup configures NES (fourteen ROMs, NES.emu, the demo system) and GENESIS (three ROMs, no
 * emulator named), installs five apps and gives Alpha a cover. Helpers reach each menu by a fixed
 * key path, read the active menu through the activity's private menu stack, and read started
 * intents from the intents the device records for activities outside the app. The tests cover
 * browsing, launching, details, system switching, per-game and per-system actions, the cache,
 * hidden apps, the lock, purchase and exit.
 */
package com.zalviria.nostalgia;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_BUTTON_A;
import static android.view.KeyEvent.KEYCODE_BUTTON_B;
import static android.view.KeyEvent.KEYCODE_BUTTON_C;
import static android.view.KeyEvent.KEYCODE_BUTTON_L1;
import static android.view.KeyEvent.KEYCODE_BUTTON_R1;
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

import android.content.Intent;

import com.zalviria.nostalgia.browser.NostalgiaActivity;
import com.zalviria.nostalgia.browser.Validator;
import com.zalviria.nostalgia.browser.menus.DuplicateSelectionMenu;
import com.zalviria.nostalgia.browser.menus.GameDetailsDisplay;
import com.zalviria.nostalgia.browser.menus.SearchResultSelectionMenu;
import com.zalviria.nostalgia.browser.menus.SystemSelectMenu;
import com.zalviria.nostalgia.configurator.ConfigActivity;
import com.zalviria.nostalgia.dataobjects.GameDetails;
import com.zalviria.nostalgia.dataobjects.ListDrawable;
import com.zalviria.nostalgia.dataobjects.SortEnum;
import com.zalviria.nostalgia.mapper.MapperActivity;
import com.zalviria.nostalgia.menu.MenuStack;
import com.zalviria.nostalgia.menu.NostalgiaMenu;
import com.zalviria.nostalgia.splash.SplashActivity;
import com.zalviria.nostalgia.wallpaper.WallpaperActivity;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The shelf and the menus it opens, on two configured systems and a few apps. */
@RunWith(RobolectricTestRunner.class)
public class ShelfTest {

    private File storage;
    private File roms;
    private Device device;
    /**
     * The browser activity under test; reassigned after each restart, since helpers read it.
     */
    private NostalgiaActivity shelf;

    @Before
    public void setUp() throws Exception {
        storage = Device.newStorage(getClass());
        roms = new File(storage, "roms/nes");
        device = new Device(storage, null, "com.explusalpha.NesEmu=NES.emu", "com.explusalpha.MdEmu=MD.emu", "com.retroarch=RetroArch",
                "com.example.chess=Chess", "com.example.tetris=Tetris");
        device.guideDone();
        // Kilo appears twice, as a .nes and a .zip, so the stacked shelf holds 13 titles; Lima is
        // the only other .zip.
        device.addSystem("NES", "NES.emu", roms, "Alpha.nes=Alpha", "Bravo.nes=Bravo", "Charlie.nes=Charlie",
                "Delta.nes=Delta", "Echo.nes=Echo", "Foxtrot.nes=Foxtrot", "Golf.nes=Golf", "Hotel.nes=Hotel",
                "India.nes=India", "Juliet.nes=Juliet", "Kilo (USA).nes=Kilo", "Kilo (Europe).zip=Kilo",
                "Lima.zip=Lima", "Mike.nes=Mike");
        device.addSystem("GENESIS", "", new File(storage, "roms/genesis"), "Sonic.md=Sonic", "Streets.md=Streets", "Gunstar.md=Gunstar");
        new SystemValidator().setDemoSystem("NES");
        // Copied to Alpha's cover path, so the first cover on the first page has a drawable to
        // load; the source path is relative to the working folder.
        Files.copy(new File("stubs/sites/data/gamedata/nes/Metroid.jpg").toPath(), metadata("Alpha.nes", ".jpg").toPath());
        shelf = start();
    }

    private NostalgiaActivity start() {
        device.start(SplashActivity.class);
        // Returns the activity the splash leads to; every test expects the browser here.
        return (NostalgiaActivity) device.follow();
    }

    private File metadata(String rom, String suffix) {
        // Metadata files are keyed by the MD5 hex of the ROM file name, plus a suffix such as
        // .info or .jpg.
        return new File(storage, "Nostalgia/NES/metadata/" + DigestUtils.md5Hex(rom) + suffix);
    }

    private void press(int... keys) {
        for (int key : keys) {
            device.press(key);
        }
    }

    private NostalgiaMenu activeMenu() throws Exception {
        Field field = NostalgiaActivity.class.getDeclaredField("menuStack");
        field.setAccessible(true);
        MenuStack menus = (MenuStack) field.get(shelf);
        // Null when no menu is open, so callers can assert that a menu closed.
        return menus.isEmpty() ? null : menus.getActiveMenu();
    }

    private String selected() {
        return shelf.mm.getCurrentGame().getTitle();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<String>();
        for (ListDrawable cover : shelf.mm.getCurrentPageDrawables()) {
            titles.add(cover.gameDetails.getTitle());
        }
        return titles;
    }

    private Intent started() {
        // Follows first so a pending start is processed; then returns the last intent that left
        // the app, or null if none did.
        device.follow();
        return device.outside.isEmpty() ? null : device.outside.get(device.outside.size() - 1);
    }

    private Properties info(String rom) throws Exception {
        Properties info = new Properties();
        try (FileInputStream in = new FileInputStream(metadata(rom, ".info"))) {
            // The .info files are XML properties, hence loadFromXML rather than load.
            info.loadFromXML(in);
        }
        return info;
    }

    /** C, then up or down in SystemSelectMenu (NES, GENESIS, apps), then A. */
    private void switchSystem(int key, int times) {
        press(KEYCODE_BUTTON_C);
        for (int i = 0; i < times; i++) {
            press(key);
        }
        press(KEYCODE_BUTTON_A);
    }

    /** Y, then right to the option of SystemActionsMenu, then A. */
    private void systemAction(int option) {
        press(KEYCODE_BUTTON_Y);
        for (int i = 0; i < option; i++) {
            press(KEYCODE_DPAD_RIGHT);
        }
        press(KEYCODE_BUTTON_A);
    }

    /** R3, then down to the option of GameActionsMenu, then A. */
    private void gameAction(int option) {
        press(KEYCODE_BUTTON_THUMBR);
        for (int i = 0; i < option; i++) {
            press(KEYCODE_DPAD_DOWN);
        }
        press(KEYCODE_BUTTON_A);
    }

    @Test
    public void browseMovesPagesLoadsCoversAndComesBackToTheLastGame() throws Exception {
        assertEquals("NES", shelf.mm.getSystemName());
        // 13 titles in pages of 12, so the first page is full.
        assertEquals(12, titles().size());
        assertNotNull(shelf.mm.getCurrentPageDrawables().get(0).drawable);
        // Alpha is index 0: right to 1, then down a row of 6 to 7, Hotel.
        press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN);
        assertEquals("Hotel", selected());
        float bar = shelf.mm.getScrollBarPosition();
        // The next page starts at 12 and holds only Mike, the 13th title.
        press(KEYCODE_BUTTON_R1);
        assertEquals("Mike", selected());
        assertEquals("[Mike]", titles().toString());
        assertTrue(shelf.mm.getScrollBarPosition() > bar);
        press(KEYCODE_BUTTON_L1);
        assertEquals("Alpha", selected());

        switchSystem(KEYCODE_DPAD_DOWN, 1);
        assertEquals("GENESIS", shelf.mm.getSystemName());
        // GENESIS lists Gunstar, Sonic, Streets in title order, so right selects Sonic, the game
        // restored after returning from the config screen.
        press(KEYCODE_DPAD_RIGHT);
        systemAction(1);
        assertTrue(device.follow() instanceof ConfigActivity);
        // B leaves the config screen; the browser it reopens must come back on the same system and
        // game.
        press(KEYCODE_BUTTON_B);
        shelf = (NostalgiaActivity) device.follow();
        assertEquals("GENESIS", shelf.mm.getSystemName());
        assertEquals("Sonic", selected());
    }

    @Test
    public void startLaunchesTheEmulatorTheChosenCopyOrTheApp() throws Exception {
        press(KEYCODE_BUTTON_A);
        // A on Alpha starts NES.emu with a VIEW intent whose data is the ROM path.
        assertEquals("com.explusalpha.NesEmu/com.imagine.BaseActivity", started().getComponent().flattenToString());
        assertEquals(Intent.ACTION_VIEW, started().getAction());
        assertEquals(new File(roms, "Alpha.nes").getPath(), started().getData().getPath());

        // Down to Golf (6), then four right to Kilo (10).
        press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT);
        assertEquals("Kilo", selected());
        press(KEYCODE_BUTTON_A);
        // A stacked title asks which copy to start instead of launching.
        assertTrue(activeMenu() instanceof DuplicateSelectionMenu);
        // The second entry of the copy list is the USA .nes file.
        press(KEYCODE_DPAD_DOWN, KEYCODE_BUTTON_A);
        assertEquals(new File(roms, "Kilo (USA).nes").getPath(), started().getData().getPath());

        new File(roms, "Lima.zip").delete();
        // Lima (11) now points at a deleted file, so starting it only shows the missing-game
        // toast.
        press(KEYCODE_DPAD_RIGHT, KEYCODE_BUTTON_A);
        assertTrue(ShadowToast.showedToast(shelf.getString(R.string.alert_missing_game)));

        switchSystem(KEYCODE_DPAD_DOWN, 2);
        assertEquals("android", shelf.mm.getSystemName());
        press(KEYCODE_BUTTON_A);
        // Chess is the first app, so A on the apps shelf starts its package.
        assertEquals("com.example.chess", started().getComponent().getPackageName());
    }

    @Test
    public void detailsShowTheGameAndStartIt() throws Exception {
        press(KEYCODE_BUTTON_X);
        GameDetailsDisplay details = (GameDetailsDisplay) activeMenu();
        assertNotNull(details);
        press(KEYCODE_BUTTON_A);
        assertEquals(new File(roms, "Alpha.nes").getPath(), started().getData().getPath());
    }

    @Test
    public void switchSystemListsOnlySystemsWithGamesAndTheApps() throws Exception {
        press(KEYCODE_BUTTON_C);
        SystemSelectMenu menu = (SystemSelectMenu) activeMenu();
        press(KEYCODE_DPAD_DOWN);
        // The entry after NES is GENESIS, system 1.
        assertEquals(1, menu.getRealSystem());
        press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN);
        // The apps entry reports -1; the extra press leaves the menu there.
        assertEquals(-1, menu.getRealSystem());
        press(KEYCODE_BUTTON_A);
        // All five apps are listed by label in title order.
        assertEquals("[Chess, MD.emu, NES.emu, RetroArch, Tetris]", titles().toString());
    }

    @Test
    public void gameActionsMarkOverrideIgnoreRestoreAndDelete() throws Exception {
        // Options 3 and 4 mark favorite and completed; both are written to Alpha's .info file and
        // to the shown game.
        gameAction(3);
        gameAction(4);
        assertEquals("true", info("Alpha.nes").getProperty("isFavorite"));
        assertEquals("true", info("Alpha.nes").getProperty("isCompleted"));
        assertTrue(shelf.mm.getCurrentGame().isFavorite() && shelf.mm.getCurrentGame().isCompleted());

        // Override: the list holds the NES emulators, then default. RetroArch takes the ROM as an
        // extra, with the extras of its config and its own settings file.
        gameAction(5);
        press(KEYCODE_BUTTON_A);
        assertEquals("RetroArch - Nestopia", shelf.mm.getCurrentGame().getEmulator());
        press(KEYCODE_BUTTON_A);
        assertEquals(new File(roms, "Alpha.nes").getPath(), started().getStringExtra("ROM"));
        assertEquals("/data/data/com.retroarch/cores/nestopia_libretro_android.so", started().getStringExtra("LIBRETRO"));
        assertTrue(new File(started().getStringExtra("CONFIGFILE")).exists());
        gameAction(5);
        // Two NES emulator entries precede default, so two downs reach it; with default the game
        // starts with the system's NES.emu again.
        press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_BUTTON_A);
        assertEquals("default", shelf.mm.getCurrentGame().getEmulator());
        press(KEYCODE_BUTTON_A);
        assertEquals("com.explusalpha.NesEmu", started().getComponent().getPackageName());

        // Ignore .zip from Lima: Lima goes, and Kilo keeps only its .nes copy; restore brings both back.
        press(KEYCODE_BUTTON_R1, KEYCODE_DPAD_UP);
        for (int i = 0; i < 5; i++) {
            press(KEYCODE_DPAD_RIGHT);
        }
        assertEquals("Lima", selected());
        gameAction(2);
        assertFalse(titles().contains("Lima"));
        // The ignore entry is the file extension, which also removes the Kilo .zip copy.
        assertEquals("[.zip]", shelf.mm.configs.get(0).getIgnoreList().toString());
        gameAction(3);
        press(KEYCODE_BUTTON_A, KEYCODE_BUTTON_B);
        // Read from disk, showing the restore was saved and not only applied on screen.
        assertTrue(shelf.readConfigs().get(0).getIgnoreList().isEmpty());
        assertTrue(titles().contains("Lima"));

        // Delete: metadata and cover, then everything with the ROM.
        press(KEYCODE_BUTTON_L1);
        gameAction(1);
        // The first delete choice removes only the metadata and cover; the ROM stays and the
        // selection moves on to Bravo.
        device.answer("ITEM:0");
        device.answer("POSITIVE");
        assertFalse(metadata("Alpha.nes", ".info").exists() || metadata("Alpha.nes", ".jpg").exists());
        assertTrue(new File(roms, "Alpha.nes").exists());
        assertEquals("Bravo", selected());
        gameAction(1);
        // The third choice also deletes the ROM file itself.
        device.answer("ITEM:2");
        device.answer("POSITIVE");
        assertFalse(new File(roms, "Bravo.nes").exists());
        assertEquals("Charlie", selected());
    }

    @Test
    public void markedAndOverriddenGameKeepsItsPlaceInTheCacheAndAfterARestart() throws Exception {
        // The game whose metadata file is listed first, the one the cache rebuild reads first.
        File cache = new File(storage, "Nostalgia/NES.DAT");
        List<GameDetails> games = Device.readList(cache);
        int index = -1;
        // Only the first matching file sets index, because the inner loop stops running once index
        // is set.
        for (File file : new File(storage, "Nostalgia/NES/metadata").listFiles()) {
            for (int i = 0; index < 0 && i < games.size(); i++) {
                if (file.getName().equals(games.get(i).getMd5() + ".info")) {
                    index = i;
                }
            }
        }
        String title = games.get(index).getTitle();
        // index / 6 downs reach its row and index % 6 rights its column; for index 8 that is one
        // down and two right.
        for (int i = 0; i < index / 6 + index % 6; i++) {
            press(i < index / 6 ? KEYCODE_DPAD_DOWN : KEYCODE_DPAD_RIGHT);
        }
        gameAction(4);
        gameAction(3);
        gameAction(5);
        // A takes the first override entry, RetroArch - Nestopia.
        press(KEYCODE_BUTTON_A);
        int found = 0;
        for (GameDetails game : Device.readList(cache)) {
            if (game.getTitle().equals(title)) {
                found++;
                assertTrue(game.isCompleted() && game.isFavorite());
                assertEquals("RetroArch - Nestopia", game.getEmulator());
            }
        }
        // The three changes must land on one cache entry, not add a second copy of the game.
        assertEquals(1, found);
        shelf = start();
        // After a restart the game is still on the shelf.
        assertTrue(titles().contains(title));
    }

    @Test
    public void hideAppsKeepsThemInAppsPropertiesButNeverAll() throws Exception {
        switchSystem(KEYCODE_DPAD_DOWN, 2);
        // In the hide list A toggles Chess, down and A toggles MD.emu, and B closes, leaving three
        // apps shown.
        press(KEYCODE_BUTTON_THUMBR, KEYCODE_BUTTON_A, KEYCODE_DPAD_DOWN, KEYCODE_BUTTON_A, KEYCODE_BUTTON_B);
        assertEquals("[NES.emu, RetroArch, Tetris]", titles().toString());
        Properties hidden = new Properties();
        hidden.load(new FileInputStream(new File(storage, "Nostalgia/apps.properties")));
        assertEquals("[Chess, MD.emu]", new java.util.TreeSet<Object>(hidden.keySet()).toString());

        // This sequence goes on to hide the apps still shown; the test expects the alert_hide_all
        // toast instead of an empty shelf.
        press(KEYCODE_BUTTON_THUMBR, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_BUTTON_A, KEYCODE_DPAD_DOWN, KEYCODE_BUTTON_A,
                KEYCODE_DPAD_DOWN, KEYCODE_BUTTON_A);
        assertEquals(shelf.getString(R.string.alert_hide_all), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void systemActionsSearchSortStackAndOpenTheirScreens() throws Exception {
        systemAction(0);
        // Search takes its text from the dialog; o matches titles, so a results menu opens.
        device.answer("TEXT:o");
        device.answer("POSITIVE");
        SearchResultSelectionMenu results = (SearchResultSelectionMenu) activeMenu();
        assertNotNull(results);
        press(KEYCODE_BUTTON_B);
        systemAction(0);
        // No title contains zzz, so only a toast is shown.
        device.answer("TEXT:zzz");
        device.answer("POSITIVE");
        assertEquals(shelf.getString(R.string.search_nothing_found), ShadowToast.getTextOfLatestToast());

        // Completed first puts the one completed game ahead of the others, and the choice is kept.
        press(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT);
        gameAction(4);
        systemAction(3);
        // The sixth entry of the sort menu is COMPLETE_FIRST, saved to the system's config.
        press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_BUTTON_A);
        assertEquals(SortEnum.SortType.COMPLETE_FIRST, shelf.readConfigs().get(0).getSortOption());
        assertEquals("Charlie", titles().get(0));

        systemAction(2);
        // Toggling stacking off lists each of the 14 ROMs; toggling it back regroups the two Kilo
        // copies into 13.
        assertEquals(14, Device.readList(new File(storage, "Nostalgia/NES.DAT")).size());
        systemAction(2);
        assertEquals(13, Device.readList(new File(storage, "Nostalgia/NES.DAT")).size());

        systemAction(4);
        assertEquals(WebViewActivity.class.getName(), device.follow().getClass().getName());
        // Options 4 to 6 each open another activity, so the browser is restarted before the next
        // one.
        shelf = start();
        systemAction(5);
        assertTrue(device.follow() instanceof WallpaperActivity);
        shelf = start();
        systemAction(6);
        assertTrue(device.follow() instanceof MapperActivity);
        // Each button's present key, so that the mapper's thread ends.
        for (int key : new int[] {KEYCODE_BUTTON_A, KEYCODE_BUTTON_B, KEYCODE_BUTTON_X, KEYCODE_BUTTON_Y, KEYCODE_DPAD_UP,
                KEYCODE_DPAD_DOWN, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_RIGHT, KEYCODE_BUTTON_R1, KEYCODE_BUTTON_L1, 17, KEYCODE_BUTTON_THUMBR}) {
            press(key);
            Thread.sleep(350);
        }
    }

    @Test
    public void lockHidesMenusUntilTheRightPasswordEvenAfterARestart() throws Exception {
        systemAction(7);
        device.answer("TEXT:1234");
        device.answer("POSITIVE");
        assertEquals(shelf.getString(R.string.alert_locked), ShadowToast.getTextOfLatestToast());

        // After a restart, only search, unlock and purchase are offered: right from search is unlock.
        shelf = start();
        assertTrue(Nostalgia.isLocked());
        systemAction(1);
        assertEquals(shelf.getString(R.string.unlock_prompt), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        device.answer("TEXT:999");
        device.answer("POSITIVE");
        assertEquals(shelf.getString(R.string.alert_unlock_fail), ShadowToast.getTextOfLatestToast());
        systemAction(1);
        device.answer("TEXT:1234");
        device.answer("POSITIVE");
        assertEquals(shelf.getString(R.string.alert_unlocked), ShadowToast.getTextOfLatestToast());
        assertFalse(Nostalgia.isLocked());
    }

    @Test
    public void purchaseShowsTheStorePriceAndStaysInDemoMode() throws Exception {
        assertEquals("$4.99", shelf.getPriceTag());
        systemAction(8);
        assertNull(started());
        assertFalse(new Validator().validateOfflineToken());
    }

    @Test
    public void exitAsksThenSavesTheConfigsAndCloses() throws Exception {
        // Deleted first, so the count of two proves the exit wrote the configs anew.
        new File(storage, "Nostalgia/CONFIG.DAT").delete();
        press(KEYCODE_BACK);
        // Both BACK and B ask before leaving; a negative answer keeps the browser open.
        device.answer("NEGATIVE");
        assertFalse(shelf.isFinishing());
        press(KEYCODE_BUTTON_B);
        device.answer("POSITIVE");
        assertTrue(shelf.isFinishing());
        assertEquals(2, shelf.readConfigs().size());
    }
}
