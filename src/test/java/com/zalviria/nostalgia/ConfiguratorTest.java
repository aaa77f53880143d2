/*
 * Runs the configurator end to end under Robolectric, driving it only with controller key presses.
 * Before each test, setUp fills roms/nes, installs two emulators and presses its way from the
 * splash screen into the configurator. The tests then choose emulators, folders and fetch types,
 * and check what lands in Nostalgia/NES.DAT, the metadata folder, the saved configs and toasts.
 * Every key sequence depends on the order of menu rows, so a change to a menu's rows changes what
 * each press selects.
 */
package com.zalviria.nostalgia;

import static android.view.KeyEvent.KEYCODE_BUTTON_A;
import static android.view.KeyEvent.KEYCODE_BUTTON_B;
import static android.view.KeyEvent.KEYCODE_BUTTON_X;
import static android.view.KeyEvent.KEYCODE_BUTTON_Y;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.zalviria.nostalgia.browser.NostalgiaActivity;
import com.zalviria.nostalgia.configurator.ConfigActivity;
import com.zalviria.nostalgia.dataobjects.GameDetails;
import com.zalviria.nostalgia.dataobjects.SystemConfiguration;
import com.zalviria.nostalgia.menu.MenuStack;
import com.zalviria.nostalgia.splash.SplashActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The configurator and its fetch, against the stand-in data site. */
@RunWith(RobolectricTestRunner.class)
public class ConfiguratorTest {

    private File storage;
    private File roms;
    private Device device;
    private ConfigActivity config;

    @Before
    public void setUp() throws IOException {
        // Runs before every test, so each test starts with a freshly filled roms/nes and a new
        // Device.
        storage = Device.newStorage(getClass());
        roms = new File(storage, "roms/nes");
        roms.mkdirs();
        // Five .nes files and a readme.txt. The two Metroid regions become one entry with
        // duplicates, and readme.txt shows whether .txt is ignored.
        for (String name : new String[] {"Super Mario Bros. (USA).nes", "Legend of Zelda, The (USA).nes", "Metroid (USA).nes",
                "Metroid (Europe).nes", "Mega Man 2 (USA).nes", "readme.txt"}) {
            // Each file holds its own name, so no two files share an MD5, and each .nes file gets
            // its own .info file.
            write(new File(roms, name), name);
        }
        // Each emulator is given as package=pretty name.
        device = new Device(storage, null, "com.explusalpha.NesEmu=NES.emu", "com.explusalpha.MdEmu=MD.emu");
        device.guideDone();
        device.start(SplashActivity.class);
        device.follow();
        // Y, right and then A, on the screen that follow() reached, open the configurator.
        press(KEYCODE_BUTTON_Y, KEYCODE_DPAD_RIGHT, KEYCODE_BUTTON_A);
        config = (ConfigActivity) device.follow();
    }

    static void write(File file, String text) throws IOException {
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
    }

    private void press(int... keys) {
        for (int key : keys) {
            device.press(key);
        }
    }

    /** Chooses NES.emu and the ROM folder for NES, the first system. */
    private void configureNes() {
        press(KEYCODE_BUTTON_A, KEYCODE_BUTTON_A, KEYCODE_DPAD_DOWN, KEYCODE_BUTTON_A);
        device.openFolder(roms);
        press(KEYCODE_BUTTON_X);
    }

    /** X, then the fetch type at this row of FetchTypeMenu, then starts it from FetchIgnoreMenu. */
    private void fetch(int fetchType) {
        press(KEYCODE_BUTTON_X);
        // The number of down presses picks the row. For example, fetch(2) presses down twice and
        // selects the third row, which these tests use as Missing, fetch(4) as Refresh and
        // fetch(0) as Everything.
        for (int i = 0; i < fetchType; i++) {
            press(KEYCODE_DPAD_DOWN);
        }
        press(KEYCODE_BUTTON_A, KEYCODE_BUTTON_X);
    }

    private List<String> titles() throws Exception {
        List<String> titles = new ArrayList<String>();
        // Titles keep the order of NES.DAT, so order-sensitive assertions depend on how the fetch
        // orders the list.
        for (GameDetails game : Device.readList(new File(storage, "Nostalgia/NES.DAT"))) {
            titles.add(game.getTitle());
        }
        return titles;
    }

    @Test
    public void configureFetchAndDeleteTheCacheThenOpenTheShelf() throws Exception {
        List<String> systems = new ArrayList<String>();
        for (SystemConfiguration system : config.getSystemConfigurations()) {
            systems.add(system.getSystemName());
        }
        // configureNes assumes NES is the first row.
        assertEquals("[NES, GENESIS, MASTERSYSTEM, SEGACD]", systems.toString());

        configureNes();
        // After configureNes, this down and A leave NES recursive, as the assertions below check.
        press(KEYCODE_DPAD_DOWN, KEYCODE_BUTTON_A);
        SystemConfiguration nes = config.getSystemConfigurations().get(0);
        assertEquals("NES.emu", nes.getSelectedEmulator());
        assertEquals(roms.getPath(), nes.getRomPath());
        assertTrue(nes.isRecursive());

        // FetchIgnoreMenu lists .nes and .txt; the second is ignored before the fetch starts.
        press(KEYCODE_BUTTON_X, KEYCODE_BUTTON_A, KEYCODE_DPAD_DOWN, KEYCODE_BUTTON_A, KEYCODE_BUTTON_X);
        // Four entries for five .nes files: both Metroid files share one entry, and readme.txt is
        // gone because .txt was ignored.
        assertEquals("[The Legend of Zelda, Mega Man 2, Metroid, Super Mario Bros.]", titles().toString());
        // Index 2 is Metroid in the order asserted just above.
        GameDetails metroid = Device.readList(new File(storage, "Nostalgia/NES.DAT")).get(2);
        assertEquals(2, metroid.getDuplicates().size());
        assertEquals("A bounty hunter searches a maze of caverns on a distant planet.", metroid.getSummary());
        // One .info file per ROM, five, even though NES.DAT lists only four games.
        assertEquals(5, new File(storage, "Nostalgia/NES/metadata").list((dir, name) -> name.endsWith(".info")).length);
        assertTrue(new File(storage, "Nostalgia/NES/metadata/" + metroid.getMd5() + ".jpg").length() > 0);

        // Y deletes the cached list.
        press(KEYCODE_BUTTON_Y);
        assertFalse(new File(storage, "Nostalgia/NES.DAT").exists());

        // B leaves the configurator, and the configs read back from the shelf still hold the ROM
        // path and the ignored extension.
        press(KEYCODE_BUTTON_B);
        assertTrue(device.follow() instanceof NostalgiaActivity);
        ArrayList<SystemConfiguration> saved = ((NostalgiaActivity) device.current()).readConfigs();
        assertEquals(roms.getPath(), saved.get(0).getRomPath());
        assertEquals(".txt", saved.get(0).getIgnoreList().get(0));
    }

    @Test
    public void configuratorOpenedFirstWaitsForStorageAndSkipsAWallpaperThatIsGone() {
        // With storage permissions denied, the configurator must stay open, and a wallpaper path
        // to a missing file must not stop it.
        shadowOf(device.application).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Nostalgia.setCustomWallpaper(new File(storage, "gone.png").getPath());
        config = (ConfigActivity) device.start(ConfigActivity.class);
        assertFalse(config.isFinishing());
        assertEquals(4, config.getSystemConfigurations().size());
    }

    @Test
    public void fetchForAFolderThatIsGoneStaysOnItsErrorScreen() throws Exception {
        configureNes();
        // File.delete fails on a non-empty directory, so the files are removed first.
        for (File rom : roms.listFiles()) {
            rom.delete();
        }
        roms.delete();
        press(KEYCODE_BUTTON_X, KEYCODE_BUTTON_A);
        // menuStack is private and is read by reflection; a non-empty stack means the error screen
        // is still showing.
        Field menus = ConfigActivity.class.getDeclaredField("menuStack");
        menus.setAccessible(true);
        assertFalse(((MenuStack) menus.get(config)).isEmpty());
    }

    @Test
    public void demoModeAllowsAnEmulatorForTheFirstChosenSystemOnly() {
        // Choosing an emulator for the first system records NES as the demo system.
        press(KEYCODE_BUTTON_A, KEYCODE_BUTTON_A);
        assertEquals("NES", new SystemValidator().getDemoSystem());

        // Three downs reach the second system's row, and demo mode refuses it with a toast.
        press(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_BUTTON_A);
        assertEquals(config.getString(R.string.alert_demo_restriction), ShadowToast.getTextOfLatestToast());
        press(KEYCODE_BUTTON_A);
        assertEquals("", config.getSystemConfigurations().get(1).getSelectedEmulator());
    }

    @Test
    public void fetchTypesTakeExistingMetadataAsTheCodeSays() throws Exception {
        configureNes();
        fetch(0);
        // The .info file is named by the MD5 of the ROM's bytes and holds XML properties.
        File metroid = new File(storage, "Nostalgia/NES/metadata/"
                + DigestUtils.md5Hex(Files.readAllBytes(new File(roms, "Metroid (USA).nes").toPath())) + ".info");
        Properties info = new Properties();
        try (FileInputStream in = new FileInputStream(metroid)) {
            info.loadFromXML(in);
        }
        // An edited title shows whether a later fetch reused this metadata or looked the game up
        // again.
        info.setProperty("game_title", "Metroid Mine");
        try (FileOutputStream out = new FileOutputStream(metroid)) {
            info.storeToXML(out, null);
        }
        // A new ROM that has no metadata yet.
        write(new File(roms, "Kid Icarus (USA).nes"), "Kid Icarus");

        // Refresh reads the metadata already there and asks the site for nothing, so a new ROM
        // gets no entry.
        fetch(4);
        assertTrue(titles().contains("Metroid Mine"));
        // A name taken from a file keeps the text before the bracket, so "Kid Icarus (USA).nes"
        // becomes "Kid Icarus " with its trailing space.
        assertFalse(titles().contains("Kid Icarus "));

        // Missing keeps the metadata there and looks up only the new ROM, which the site doesn't
        // list, so it is named from its file.
        fetch(2);
        assertTrue(titles().contains("Metroid Mine"));
        assertTrue(titles().toString(), titles().contains("Kid Icarus "));

        // Everything looks each ROM up again.
        fetch(0);
        // Everything replaces the edited metadata.
        assertFalse(titles().contains("Metroid Mine"));

        // Missing takes a user .info beside a ROM; one that can't be read gives an entry named
        // from the file.
        write(new File(roms, "Mega Man 2 (USA).info"), "not a list of properties");
        fetch(2);
        assertTrue(titles().toString(), titles().contains("Mega Man 2 "));
    }

    @Test
    public void fetchWithTheSiteUnreachableNamesTheGamesFromTheirFiles() throws Exception {
        configureNes();
        // Closing restores the sites when the try block ends, even if the fetch throws.
        try (AutoCloseable stopped = Device.sitesUnreachable()) {
            fetch(0);
        }
        // Nothing is ignored in this test, so readme is listed too. Without site data, no "The" is
        // moved, so "Legend of Zelda, The " stays as its file name gives it.
        assertEquals("[Legend of Zelda, The , Mega Man 2 , Metroid , readme, Super Mario Bros. ]", titles().toString());
    }

    @Test
    public void scanSkipsIgnoredFilesAndKeepsOneFilePerCdImage() throws Exception {
        configureNes();
        // Two track files and their .cue, plus a zip, a BIOS and an image. Only Game.cue is
        // expected to be listed.
        for (String name : new String[] {"Game (Track 1).bin", "Game (Track 2).bin", "Game.cue", "neogeo.zip", "nes bios.nes", "cover.jpg"}) {
            write(new File(roms, name), name);
        }
        fetch(0);
        List<String> files = new ArrayList<String>();
        for (GameDetails game : Device.readList(new File(storage, "Nostalgia/NES.DAT"))) {
            // Only the file names are compared, not the full paths.
            files.add(new File(game.getFileName()).getName());
        }
        assertTrue(files.toString(), files.contains("Game.cue"));
        for (String skipped : new String[] {"Game (Track 1).bin", "Game (Track 2).bin", "neogeo.zip", "nes bios.nes", "cover.jpg"}) {
            assertFalse(skipped, files.contains(skipped));
        }
    }
}
