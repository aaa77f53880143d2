/*
 * Tests the game-data lookups against the local site server that Device starts from
 * stubs/sites/data, and the interactive fetch of one game's metadata. Each test gets fresh
 * storage, an installed NES.emu and a finished guide, so SplashActivity leads to the shelf. The
 * interactive tests follow the user's path from the shelf into FetchActivity's search dialog, its
 * list of matches, and back to the shelf. They then read the .info and .jpg files written under
 * Nostalgia/NES/metadata. The other tests call ZalviriaService directly.
 */
package com.zalviria.nostalgia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;

import com.zalviria.nostalgia.browser.NostalgiaActivity;
import com.zalviria.nostalgia.dataobjects.GameDetails;
import com.zalviria.nostalgia.datasource.ZalviriaService;
import com.zalviria.nostalgia.fetch.FetchActivity;
import com.zalviria.nostalgia.splash.SplashActivity;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Data site look-ups and the interactive fetch of one game. */
@RunWith(RobolectricTestRunner.class)
public class FetchTest {

    private File storage;
    private Device device;

    @Before
    public void setUp() throws Exception {
        // The folder name ends in System.nanoTime(), so files left by one test are not seen by the
        // next.
        storage = Device.newStorage(getClass());
        device = new Device(storage, null, "com.explusalpha.NesEmu=NES.emu");
        // Without initialGuide=1 in flags.xml, SplashActivity opens the guide instead of the
        // shelf.
        device.guideDone();
    }

    /** Opens FetchActivity from the first game's actions on the shelf, with these games (file=title) in folder. */
    private FetchActivity openInteractiveFetch(String folder, String... games) throws Exception {
        device.addSystem("NES", "NES.emu", new File(storage, folder), games);
        device.start(SplashActivity.class);
        device.follow();
        // THUMBR on the shelf's first game, then A, is the path that ends on FetchActivity, which
        // follow returns for the cast below.
        device.press(KeyEvent.KEYCODE_BUTTON_THUMBR);
        device.press(KeyEvent.KEYCODE_BUTTON_A);
        return (FetchActivity) device.follow();
    }

    @Test
    public void interactiveFetchWritesTheChosenMatchForTheGame() throws Exception {
        openInteractiveFetch("roms", "Mega Man 2 (USA).nes=Mega Man 2", "Zelda.nes=Zelda");
        // The search field is filled from the file name, lower-cased, with the extension and the
        // "(USA)" tag dropped: "Mega Man 2 (USA).nes" gives "mega man 2".
        assertEquals("mega man 2", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());

        // Replacing the text makes the search look for another title, so the written metadata can
        // be told apart from the game's own.
        device.answer("TEXT:metroid");
        device.answer("POSITIVE");
        AlertDialog matches = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Metroid", matches.getListView().getAdapter().getItem(0));
        device.answer("ITEM:0");

        // Picking a match closes FetchActivity, and follow destroys it and resumes the shelf
        // below.
        assertTrue(device.follow() instanceof NostalgiaActivity);
        // This is the same key addSystem gave the game: the MD5 of the file name, which is also
        // the ROM file's content.
        String md5 = DigestUtils.md5Hex("Mega Man 2 (USA).nes");
        GameDetails fetched = new GameDetails(new File(storage, "Nostalgia/NES/metadata/" + md5 + ".info"));
        assertEquals("Metroid", fetched.getTitle());
        assertEquals("A bounty hunter searches a maze of caverns on a distant planet.", fetched.getSummary());
        assertTrue(new File(storage, "Nostalgia/NES/metadata/" + md5 + ".jpg").length() > 0);
    }

    @Test
    public void interactiveFetchNamesAFileWithNoExtensionInAFolderWithADot() throws Exception {
        // The file has no extension but its folder has a dot, and the whole name still comes
        // through as "zelda".
        openInteractiveFetch("roms.v2", "Zelda=Zelda");
        assertEquals("zelda", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
    }

    @Test
    public void interactiveFetchWithTheSiteUnreachableOffersNoMatch() throws Exception {
        // Both site properties point at a closed port inside the block, and closing it clears them
        // so the next Device starts its own server again.
        try (AutoCloseable stopped = Device.sitesUnreachable()) {
            openInteractiveFetch("roms", "Mega Man 2 (USA).nes=Mega Man 2", "Zelda.nes=Zelda");
            device.answer("POSITIVE");
            // Searching with the filled-in text gets no answer, so the list dialog is titled with
            // fetch_opt_no_match.
            assertEquals(device.application.getString(R.string.fetch_opt_no_match),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        }
    }

    @Test
    public void fileNamesMatchTheShortestTitleOnTheSitesList() {
        ZalviriaService site = new ZalviriaService();
        // "Legend of Zelda, The" matches "The Legend of Zelda", with or without a folder path or
        // extension.
        assertEquals("The Legend of Zelda", site.findGame("/roms/Legend of Zelda, The (USA).nes", "NES"));
        assertEquals("The Legend of Zelda", site.findGame("/roms.v2/Legend of Zelda, The (USA)", "NES"));
        assertEquals("Metroid", site.findGame("Metroid (Europe) [!].nes", "NES"));
        assertEquals("Super Mario Bros.", site.findGame("Super Mario Bros. (USA).nes", "NES"));
        // An empty string means no match, both for a title the site lacks and for an unknown
        // system.
        assertEquals("", site.findGame("Kid Icarus (USA).nes", "NES"));
        assertEquals("", site.findGame("Metroid.nes", "NEVER"));
        assertEquals(Arrays.asList("Metroid", "Mega Man 2", "Super Mario Bros."), site.findTopMatches("m", "NES"));
    }

    @Test
    public void detailsTheSiteLacksLeaveTheGamesOwn() {
        // The MD5 is empty, and the site has no entry for Kid Icarus (as above), so
        // populateGameDetails must leave the set title and the empty summary as they are.
        GameDetails game = new GameDetails("NES", "", "/roms/Kid Icarus (USA).nes");
        game.setTitle("Kid Icarus");
        new ZalviriaService().populateGameDetails(game);
        assertEquals("Kid Icarus", game.getTitle());
        assertEquals("", game.getSummary());
    }
}
