package com.zalviria.nostalgia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalviria.nostalgia.browser.NostalgiaActivity;
import com.zalviria.nostalgia.dataobjects.ListDrawable;
import com.zalviria.nostalgia.splash.SplashActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startReachesTheShelfListingTheInstalledApps() throws Exception {
        File storage = Files.createTempDirectory("sdcard").toFile();
        Device device = new Device(storage, null, "com.example.chess=Chess", "com.example.tetris=Tetris");
        device.start(SplashActivity.class);
        NostalgiaActivity shelf = (NostalgiaActivity) device.follow();

        List<String> titles = new ArrayList<String>();
        for (ListDrawable cover : shelf.mm.getCurrentPageDrawables()) {
            titles.add(cover.gameDetails.getTitle());
        }
        assertEquals("android", shelf.mm.getSystemName());
        assertTrue(titles.toString(), titles.contains("Chess") && titles.contains("Tetris"));
        assertTrue(new File(storage, "Nostalgia/ANDROID.DAT").exists());
    }
}
