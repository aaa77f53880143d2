/*
 * Robolectric tests that pin down the shelf's rules: grid moves and page clamping, the seven sort
 * orders, stacking of duplicate ROMs into NES.DAT, hidden apps, and the lock. Each test gets fresh
 * storage and a device with three apps. The shelf helper adds an NES system of generated ROMs,
 * starts at the splash and follows it to the browser to reach its MenuManager. The sort and stack
 * tests call the data classes directly, without any activity.
 */
package com.zalviria.nostalgia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalviria.nostalgia.browser.MenuManager;
import com.zalviria.nostalgia.browser.NostalgiaActivity;
import com.zalviria.nostalgia.dataobjects.GameDetails;
import com.zalviria.nostalgia.dataobjects.SortEnum.SortType;
import com.zalviria.nostalgia.dataobjects.SystemConfiguration;
import com.zalviria.nostalgia.datasource.DataSourceUtilities;
import com.zalviria.nostalgia.datasource.Stacker;
import com.zalviria.nostalgia.splash.SplashActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the shelf rests on: the grid, sorting, stacking, hidden apps and the lock. */
@RunWith(RobolectricTestRunner.class)
public class ShelfRulesTest {

    private File storage;
    /**
     * Simulated device over that storage, with apps given as package=label; it starts activities
     * and hands back the ones they open.
     */
    private Device device;

    @Before
    public void setUp() throws Exception {
        storage = Device.newStorage(getClass());
        device = new Device(storage, null, "com.example.chess=Chess", "com.example.tetris=Tetris", "com.example.go=Go");
        device.guideDone();
    }

    /**
     * Reduces games to titles in list order, so a sort result compares as one string such as
     * [apple, Kiwi, Mango, The Zoo].
     */
    private static List<String> titles(List<GameDetails> games) {
        List<String> titles = new ArrayList<String>();
        for (GameDetails game : games) {
            titles.add(game.getTitle());
        }
        return titles;
    }

    /**
     * Titles are zero-padded (Game 00 to Game 14 for 15), so title order matches index order.
     */
    private MenuManager shelf(int games) throws Exception {
        String[] list = new String[games];
        for (int i = 0; i < games; i++) {
            list[i] = String.format("Game %02d.nes=Game %02d", i, i);
        }
        // With zero games no system is added, so the shelf opens on the apps, which the
        // hidden-apps test relies on.
        if (games > 0) {
            device.addSystem("NES", "", new File(storage, "roms"), list);
        }
        device.start(SplashActivity.class);
        return ((NostalgiaActivity) device.follow()).mm;
    }

    @Test
    public void gridMovesStopAtRowEdgesAndPagesStopAtTheEnds() throws Exception {
        // 15 games in 6 columns fill rows 0-5, 6-11 and 12-14; a page of 12 is two rows.
        MenuManager grid = shelf(15);
        assertEquals(6, grid.getColumns());
        assertEquals(12, grid.getPageSize());

        grid.setSelectedPosition(-1);
        assertEquals(0, grid.getSelectedPosition());
        grid.setSelectedPosition(5);
        // Position 6 is right of 5 but starts the next row, so the move is refused.
        grid.setSelectedPosition(6);
        assertEquals("a move right from the last column stays", 5, grid.getSelectedPosition());
        grid.setSelectedPosition(11);
        // 17 lies past the last game in row 2, so the selection lands on 14 and the page moves
        // down one row, from 0 to 6.
        grid.setSelectedPosition(17);
        assertEquals("a move down past the end goes to the last game", 14, grid.getSelectedPosition());
        assertEquals("the page scrolled by one row", 6, grid.getPageStart());

        // A start of 18 would follow a page (6 to 17) that already shows game 14, so it is
        // refused.
        grid.setPageStart(grid.getPageStart() + grid.getPageSize());
        assertEquals("no page after one that reaches the end", 6, grid.getPageStart());
        grid.setPageStart(-6);
        grid.setPageStart(-12);
        assertEquals(0, grid.getPageStart());
        assertEquals(0, grid.getSelectedPosition());
        // 15 games make 3 rows and a page shows 2, so the bar is two thirds of 790, about 526.67.
        assertEquals(790f / 3 * 2, grid.getScrollBarSize(), 0.01f);
    }

    @Test
    public void eachSortOrdersTheGamesAsItsNameSays() throws Exception {
        new File(storage, "Nostalgia/NES/metadata").mkdirs();
        List<GameDetails> games = new ArrayList<GameDetails>();
        for (String spec : new String[] {"The Zoo|1990|fc", "apple|1995|", "Mango||f", "Kiwi|1985|c"}) {
            // The -1 limit keeps trailing empty fields, so apple|1995| still yields field[2] as an
            // empty string.
            String[] field = spec.split("\\|", -1);
            GameDetails game = new GameDetails("NES", field[0], "/roms/" + field[0] + ".nes");
            game.setTitle(field[0]);
            game.setReleaseDate(field[1]);
            game.setFavorite(field[2].contains("f"));
            game.setCompleted(field[2].contains("c"));
            games.add(game);
        }
        // Only Kiwi gets a cover file, so it is the one game the two cover sorts move; the rest
        // keep title order.
        new FileWriter(new File(storage, "Nostalgia/NES/metadata/Kiwi.jpg")).close();
        DataSourceUtilities util = new DataSourceUtilities();
        // Ties fall back to title order ignoring case, so apple precedes Kiwi, and The Zoo sorts
        // under T; RELEASE puts undated Mango last.
        String[][] expected = {
                {"ALPHA", "[apple, Kiwi, Mango, The Zoo]"},
                {"RELEASE", "[Kiwi, The Zoo, apple, Mango]"},
                {"COVERS_FIRST", "[apple, Mango, The Zoo, Kiwi]"},
                {"COVERS_LAST", "[Kiwi, apple, Mango, The Zoo]"},
                {"FAVORITE", "[Mango, The Zoo, apple, Kiwi]"},
                {"COMPLETE_FIRST", "[Kiwi, The Zoo, apple, Mango]"},
                {"COMPLETE_LAST", "[apple, Mango, Kiwi, The Zoo]"}};
        for (String[] sort : expected) {
            // A fresh copy per sort keeps every run starting from the same input order, whether or
            // not the sort works in place.
            assertEquals(sort[0], sort[1], titles(util.sortGameDetails(new ArrayList<GameDetails>(games), SortType.valueOf(sort[0]), "NES")).toString());
        }
    }

    @Test
    public void stackingGroupsTitlesAndSkipsIgnoredOrMissingFiles() throws Exception {
        // The four Zelda ROMs differ only in bracketed tags and extension, and stacking groups
        // them into one entry.
        SystemConfiguration nes = device.addSystem("NES", "", new File(storage, "roms"), "Zelda (U).nes=Zelda (U)",
                "Zelda (E).nes=Zelda (E)", "Zelda [!].zip=Zelda [!]", "Zelda (U) [!].nes=Zelda (U) [!]", "Solo.nes=Solo", "Gone.nes=Gone");
        // A listed ROM missing on disk is left out of every list written below.
        new File(storage, "roms/Gone.nes").delete();
        new Stacker().persistStackSetting(nes);
        File list = new File(storage, "Nostalgia/NES.DAT");

        assertEquals(2, Device.readList(list).size());
        assertEquals("Solo", Device.readList(list).get(0).getTitle());
        assertEquals(0, Device.readList(list).get(0).getDuplicates().size());
        assertEquals(4, Device.readList(list).get(1).getDuplicates().size());
        assertEquals(2, nes.getTitles());

        // Unstacked, each remaining ROM is its own entry: four Zelda files and Solo make 5.
        new Stacker().toggleStack(nes);
        assertFalse(nes.isStacked());
        assertEquals(5, Device.readList(list).size());

        // The ignore text matches regardless of case, so .ZIP drops Zelda [!].zip from the group
        // when stacking is turned back on.
        nes.addIgnoreText(".ZIP");
        new Stacker().toggleStack(nes);
        assertEquals(3, Device.readList(list).get(1).getDuplicates().size());
        // The lower-case spelling removes the entry added as .ZIP, and the rewrite brings the zip
        // copy back.
        nes.removeIgnoreText(".zip");
        new Stacker().persistStackSetting(nes);
        assertEquals(4, Device.readList(list).get(1).getDuplicates().size());

        // A system with no metadata folder yet stacks to no list.
        SystemConfiguration snes = new SystemConfiguration("SNES");
        snes.setRomPath(new File(storage, "roms").getPath());
        new Stacker().toggleStack(snes);
        assertFalse(new File(storage, "Nostalgia/SNES.DAT").exists());
    }

    @Test
    public void hidingEveryAppShowsTheFirstAgainAndDropsUnknownNames() throws Exception {
        Properties hidden = new Properties();
        for (String app : new String[] {"Chess", "Go", "Tetris", "Removed App"}) {
            hidden.setProperty(app, "hide");
        }
        storage.mkdirs();
        hidden.store(new java.io.FileOutputStream(new File(storage, "Nostalgia/apps.properties")), null);

        // No systems, so the shelf opens on the apps; with all hidden, the first app, Chess, is
        // shown alone.
        MenuManager apps = shelf(0);
        assertEquals("android", apps.getSystemName());
        assertEquals("Chess", apps.getCurrentGame().getTitle());
        assertEquals(1, apps.getCurrentPageDrawables().size());
        Properties rewritten = new Properties();
        rewritten.load(new FileInputStream(new File(storage, "Nostalgia/apps.properties")));
        // Starting rewrites the file: Chess is unhidden and the unknown name dropped; the TreeSet
        // gives the keys a stable order.
        assertEquals("[Go, Tetris]", new java.util.TreeSet<Object>(rewritten.keySet()).toString());
    }

    @Test
    public void lockReplacesThePasswordAndUnlockNeedsTheSavedOne() {
        assertTrue(Nostalgia.lock("first"));
        // Locking while locked succeeds and replaces the password, so only the newer one unlocks.
        assertTrue(Nostalgia.lock("second"));
        assertFalse(Nostalgia.unlock("first"));
        assertTrue(Nostalgia.isLocked());
        assertTrue(Nostalgia.unlock("second"));
        assertFalse(Nostalgia.isLocked());
        assertFalse("nothing to unlock once PASS.DAT is gone", Nostalgia.unlock("second"));

        Nostalgia.lock("third");
        // The lock state is read back from PASS.DAT in the files folder, so with the file deleted
        // setLockValue reports unlocked.
        new File(device.application.getFilesDir(), "PASS.DAT").delete();
        Nostalgia.setLockValue();
        assertFalse(Nostalgia.isLocked());
    }
}
