package com.zalviria.nostalgia;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a device would (see README): -Dstorage=folder, -Dpackages=pkg[=label],...,
 * -Dkeys=KEY,KEY*times,... (KeyEvent names without KEYCODE_, or POSITIVE, NEGATIVE, ITEM:n,
 * TEXT:words for the dialog that shows), -Dactivity=class to start instead of the
 * launcher, -Dsites=off for unreachable sites, -Dframes=on to save the screen while the app works. Each screen reached is saved under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        File shots = new File("target/screens");
        File[] old = shots.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        if ("off".equals(System.getProperty("sites"))) {
            Device.sitesUnreachable();
        }
        Device device = new Device(new File(System.getProperty("storage", "target/sdcard")), shots,
                System.getProperty("packages", "").split(","));
        device.frames = "on".equals(System.getProperty("frames"));
        String launcher = System.getProperty("activity", "com.zalviria.nostalgia.splash.SplashActivity");
        Activity screen = device.start(new Intent().setClassName(device.application, launcher));
        screen = show(device, null);
        for (String key : System.getProperty("keys", "").split(",")) {
            String[] repeat = key.trim().split("\\*");
            for (int i = 0; !repeat[0].isEmpty() && i < (repeat.length > 1 ? Integer.parseInt(repeat[1]) : 1); i++) {
                System.out.println("Key: " + repeat[0]);
                if (repeat[0].matches("POSITIVE|NEGATIVE|ITEM:.*|TEXT:.*")) {
                    device.answer(repeat[0]);
                } else {
                    device.press(KeyEvent.keyCodeFromString("KEYCODE_" + repeat[0]));
                }
                screen = show(device, screen);
            }
        }
    }

    /** Saves the screen, then each screen the app goes on to. */
    private static Activity show(Device device, Activity shown) throws Exception {
        Activity screen = device.current();
        device.screenshot(screen.getClass().getSimpleName());
        while (device.follow() != screen) {
            screen = device.current();
            device.screenshot(screen.getClass().getSimpleName());
        }
        return screen;
    }
}
