package com.zalviria.nostalgia;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a device would (see README): -Dstorage=folder, -Dpackages=pkg[=label],...,
 * -Dkeys=KEY,KEY*times,... (KeyEvent names without KEYCODE_, or POSITIVE, NEGATIVE, ITEM:n,
 * TEXT:words for the dialog that shows, TAP:x:y, LONG:x:y, SWIPE:x:y:toX:toY for touches, or
 * WAIT:ms to let time pass),
 * -Dactivity=class to start instead of the
 * launcher, -Dsites=off for unreachable sites, -Dframes=on to save the screen while the app works.
 * Each screen reached is saved under target/screens/. The app's private data (its files and
 * preferences) is kept beside the storage folder, in [storage].appdata, from one start to the next.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        File shots = new File("target/screens");
        empty(shots);
        if ("off".equals(System.getProperty("sites"))) {
            Device.sitesUnreachable();
        }
        File storage = new File(System.getProperty("storage", "target/sdcard")).getAbsoluteFile();
        Device device = new Device(storage, shots, System.getProperty("packages", "").split(","));
        // The app's own data (its files and preferences) stays on the device between starts.
        File appData = new File(storage.getPath() + ".appdata");
        copy(appData, device.application.getDataDir());
        device.frames = "on".equals(System.getProperty("frames"));
        String launcher = System.getProperty("activity", "com.zalviria.nostalgia.splash.SplashActivity");
        Activity screen = device.start(new Intent().setClassName(device.application, launcher));
        screen = show(device, null);
        for (String key : System.getProperty("keys", "").split(",")) {
            String[] repeat = key.trim().split("\\*");
            for (int i = 0; screen != null && !repeat[0].isEmpty() && i < (repeat.length > 1 ? Integer.parseInt(repeat[1]) : 1); i++) {
                System.out.println("Key: " + repeat[0]);
                if (repeat[0].startsWith("WAIT:")) {
                    Thread.sleep(Long.parseLong(repeat[0].substring(5)));
                    continue;
                } else if (repeat[0].matches("POSITIVE|NEGATIVE|ITEM:.*|TEXT:.*")) {
                    device.answer(repeat[0]);
                } else if (repeat[0].matches("(TAP|LONG|SWIPE):.*")) {
                    device.touch(repeat[0]);
                } else {
                    device.press(KeyEvent.keyCodeFromString("KEYCODE_" + repeat[0]));
                }
                screen = show(device, screen);
            }
        }
        copy(device.application.getDataDir(), appData);
    }

    private static void empty(File folder) {
        File[] old = folder.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
    }

    private static void copy(File from, File to) throws IOException {
        for (String folder : new String[] {"files", "shared_prefs"}) {
            // What the app deleted is gone from the copy too.
            empty(new File(to, folder));
            File[] files = new File(from, folder).listFiles();
            new File(to, folder).mkdirs();
            for (int i = 0; files != null && i < files.length; i++) {
                Files.copy(files[i].toPath(), new File(new File(to, folder), files[i].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Saves the screen, unless it has closed itself after the first one, then each screen the app
     * goes on to or comes back to; null once the app has closed its last screen.
     */
    private static Activity show(Device device, Activity shown) throws Exception {
        Activity screen = device.current();
        if (shown == null || !screen.isFinishing()) {
            device.screenshot(screen.getClass().getSimpleName());
        }
        Activity next;
        while ((next = device.follow()) != screen) {
            screen = next;
            if (screen == null) {
                System.out.println("The app has closed; the keys after this are ignored.");
                return null;
            }
            device.screenshot(screen.getClass().getSimpleName());
        }
        return screen;
    }
}
