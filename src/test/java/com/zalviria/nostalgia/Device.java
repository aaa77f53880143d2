package com.zalviria.nostalgia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.android.vending.billing.UnpaidBillingService;
import com.zalviria.nostalgia.dataobjects.GameDetails;
import com.zalviria.nostalgia.dataobjects.InputOptions;
import com.zalviria.nostalgia.dataobjects.SystemConfiguration;
import com.zalviria.nostalgia.datasource.Stacker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.commons.codec.digest.DigestUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import sites.SiteServer;

/**
 * Plays the device and its user around the app under Robolectric: the external storage, the
 * installed apps and emulators, the store's billing service, the outside sites (the stand-in
 * server, unless their addresses are given), the user's grant of storage, the screens the app
 * starts, the keys pressed and what the screen shows.
 */
@SuppressWarnings("unchecked")
public class Device {

    public static final int WIDTH = 1920;
    public static final int HEIGHT = 1080;

    public final Application application = RuntimeEnvironment.getApplication();
    /** Intents the app started for other apps, such as an emulator or an installed app. */
    public final List<Intent> outside = new ArrayList<Intent>();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
    private final File shots;
    private int shotCount = 0;
    private int toastCount = 0;
    /** Also saves the screen while the app is busy, at most every 100 ms. */
    public boolean frames = false;
    private long lastFrame = 0;
    /** Where each of the app's threads was last seen, and since when. */
    private final java.util.Map<Thread, Object[]> threadsAt = new java.util.HashMap<Thread, Object[]>();

    /**
     * @param storage  the folder that stands for external storage, where Nostalgia/ lives
     * @param shots    where screenshots go, or null for none
     * @param packages the installed apps and emulators, each as package or package=label
     */
    public Device(File storage, File shots, String... packages) {
        this.shots = shots;
        new File(storage, "Nostalgia").mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // The app reads the button mapping when it is created; on a device storage is there by then.
        Nostalgia.setInputOptions(new InputOptions());
        for (String spec : packages) {
            if (!spec.trim().isEmpty()) {
                install(spec.trim());
            }
        }
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
                new UnpaidBillingService("$4.99"));
        if (System.getProperty("nostalgia.datasite") == null) {
            try {
                int port = new SiteServer(new File("stubs/sites/data"), 0).getPort();
                System.setProperty("nostalgia.datasite", "http://localhost:" + port + "/gamedata");
                System.setProperty("nostalgia.appstore", "http://localhost:" + port + "/appstore/api/v1/apps");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** An empty folder, under target/, to stand for a new device's external storage. */
    public static File newStorage(Class<?> test) {
        return new File("target/sdcards/" + test.getSimpleName() + System.nanoTime()).getAbsoluteFile();
    }

    /**
     * Points both sites at a closed port on this machine, as if their server were stopped, until
     * the returned handle is closed.
     */
    public static AutoCloseable sitesUnreachable() {
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("nostalgia.datasite", "http://localhost:" + socket.getLocalPort() + "/gamedata");
            System.setProperty("nostalgia.appstore", "http://localhost:" + socket.getLocalPort() + "/appstore/api/v1/apps");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return () -> {
            System.clearProperty("nostalgia.datasite");
            System.clearProperty("nostalgia.appstore");
        };
    }

    /** Installs an app with a launcher activity, as package or package=label. */
    public void install(String spec) {
        String packageName = spec.contains("=") ? spec.substring(0, spec.indexOf('=')) : spec;
        String label = spec.contains("=") ? spec.substring(spec.indexOf('=') + 1) : packageName.substring(packageName.lastIndexOf('.') + 1);
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(application.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(packageName, packageName + ".MainActivity");
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    /** Starts an activity as the launcher or the device does, and waits until it has settled. */
    public Activity start(Intent intent) {
        Class<? extends Activity> screen;
        try {
            screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (!screens.isEmpty()) {
            ActivityController<? extends Activity> previous = screens.get(screens.size() - 1);
            previous.pause().stop();
            if (previous.get().isFinishing()) {
                previous.destroy();
                screens.remove(previous);
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        grantAsked(controller);
        settle();
        return controller.get();
    }

    public Activity start(Class<? extends Activity> screen) {
        return start(new Intent(application, screen));
    }

    /** The user allows what the activity asked for, in the system's dialog that pauses it. */
    private void grantAsked(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null) {
            controller.pause();
            shadowOf(application).grantPermissions(asked.requestedPermissions);
            int[] results = new int[asked.requestedPermissions.length];
            shadowOf(application).getNextStartedActivity();
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
            controller.resume();
        }
    }

    /** The screen on top, or null once the app has closed its last one. */
    public Activity current() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
    }

    /**
     * Follows each screen the app starts, until it starts no more; intents for other apps are
     * kept in outside. As Android does, a screen that closes itself is destroyed and the one below
     * it resumes.
     */
    public Activity follow() {
        Intent next;
        while (true) {
            if ((next = shadowOf(application).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && application.getPackageName().equals(next.getComponent().getPackageName())) {
                    start(next);
                } else {
                    System.out.println("Started outside the app: " + next + " data " + next.getData() + " extras " + next.getExtras());
                    outside.add(next);
                }
            } else if (current() != null && current().isFinishing()) {
                screens.remove(screens.size() - 1).pause().stop().destroy();
                if (current() != null) {
                    screens.get(screens.size() - 1).restart().resume();
                }
                settle();
            } else {
                return current();
            }
        }
    }

    /** Presses and releases a key, on the dialog that is showing or else on the screen. */
    public void press(int keyCode) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(action, keyCode);
            if (dialog != null && dialog.isShowing()) {
                dialog.dispatchKeyEvent(event);
            } else {
                current().dispatchKeyEvent(event);
            }
            settle();
        }
    }

    /**
     * Touches the screen, as the user: TAP:x:y, LONG:x:y (held 650 ms) or SWIPE:x:y:toX:toY, in
     * screen pixels.
     */
    public void touch(String gesture) throws InterruptedException {
        String[] part = gesture.split(":");
        float x = Float.parseFloat(part[1]);
        float y = Float.parseFloat(part[2]);
        long down = SystemClock.uptimeMillis();
        current().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if ("LONG".equals(part[0])) {
            Thread.sleep(650);
            current().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, x, y, 0));
        } else if ("SWIPE".equals(part[0])) {
            x = Float.parseFloat(part[3]);
            y = Float.parseFloat(part[4]);
        }
        current().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /**
     * Acts on the dialog that is showing, as the user: POSITIVE or NEGATIVE presses that button,
     * ITEM:n picks the n-th entry of its list, TEXT:words types the words into its text field.
     */
    public void answer(String action) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (action.startsWith("TEXT:")) {
            ((EditText) shadowOf(dialog).getView()).setText(action.substring(5));
        } else if (action.startsWith("ITEM:")) {
            shadowOf(dialog).clickOnItem(Integer.parseInt(action.substring(5)));
        } else {
            dialog.getButton("POSITIVE".equals(action) ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        settle();
    }

    /**
     * Runs the main thread's work until the app's own threads and the main thread have nothing
     * left to do, as time passes.
     */
    public void settle() {
        long deadline = System.currentTimeMillis() + 90000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            quiet = busy() ? 0 : quiet + 1;
            if (frames && quiet == 0 && System.currentTimeMillis() - lastFrame > 100) {
                lastFrame = System.currentTimeMillis();
                try {
                    screenshot(current().getClass().getSimpleName() + "-busy");
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        if (ShadowToast.shownToastCount() > toastCount) {
            toastCount = ShadowToast.shownToastCount();
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * The app is busy while the main thread has work due, or one of its own threads runs. A thread
     * that has stayed in the same method of the app for ten seconds is waiting for the user (as
     * the input mapper's does), not busy.
     */
    private boolean busy() {
        if (!shadowOf(Looper.getMainLooper()).isIdle()) {
            return true;
        }
        boolean busy = false;
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() != Thread.currentThread() && thread.getKey().isAlive()) {
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getClassName().startsWith("com.zalviria.nostalgia")) {
                        String at = frame.getClassName() + "." + frame.getMethodName();
                        Object[] last = threadsAt.get(thread.getKey());
                        if (last == null || !last[0].equals(at)) {
                            threadsAt.put(thread.getKey(), new Object[] {at, System.currentTimeMillis()});
                            busy = true;
                        } else if (System.currentTimeMillis() - (Long) last[1] < 10000) {
                            busy = true;
                        }
                        break;
                    }
                }
            }
        }
        return busy;
    }

    /**
     * In a folder browser that starts at the root, opens each folder of the path in turn, as the
     * user does: down to its name in the sorted listing (which holds ".." below the root, and
     * only the files with the given endings, if any), then A.
     */
    public void openFolder(File folder, String... fileEndings) {
        File at = new File("/");
        for (String name : folder.getAbsolutePath().substring(1).split("/")) {
            List<String> children = new ArrayList<String>();
            for (File child : at.listFiles()) {
                boolean listed = child.isDirectory() || fileEndings.length == 0;
                for (String ending : fileEndings) {
                    listed |= child.getName().toLowerCase().endsWith(ending);
                }
                if (listed) {
                    children.add(child.getName());
                }
            }
            if (!at.getPath().equals("/")) {
                children.add("..");
            }
            Collections.sort(children);
            for (int i = children.indexOf(name); i > 0; i--) {
                press(KeyEvent.KEYCODE_DPAD_DOWN);
            }
            press(KeyEvent.KEYCODE_BUTTON_A);
            at = new File(at, name);
        }
    }

    /**
     * Leaves a system as the configurator and its fetch do: each game's ROM file and metadata
     * (given as file=title), the system's list, stacked, and its entry in CONFIG.DAT.
     */
    public SystemConfiguration addSystem(String system, String emulator, File roms, String... games) throws Exception {
        roms.mkdirs();
        for (String game : games) {
            File rom = new File(roms, game.substring(0, game.indexOf('=')));
            Files.write(rom.toPath(), rom.getName().getBytes(StandardCharsets.UTF_8));
            GameDetails details = new GameDetails(system, DigestUtils.md5Hex(rom.getName()), rom.getPath());
            details.setTitle(game.substring(game.indexOf('=') + 1));
            details.setBoxArt(details.getTitle());
            details.getWriteThread().run();
        }
        SystemConfiguration config = new SystemConfiguration(system);
        config.setSelectedEmulator(emulator);
        config.setRomPath(roms.getPath());
        new Stacker().persistStackSetting(config);
        File configs = new File(Environment.getExternalStorageDirectory(), "Nostalgia/CONFIG.DAT");
        ArrayList<SystemConfiguration> all = new ArrayList<SystemConfiguration>();
        if (configs.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(configs))) {
                all.addAll((ArrayList<SystemConfiguration>) in.readObject());
            }
        }
        all.add(config);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(configs))) {
            out.writeObject(all);
        }
        return config;
    }

    /** Leaves flags.xml as the first-run guide does once it is finished. */
    public void guideDone() throws IOException {
        Properties flags = new Properties();
        File file = new File(Environment.getExternalStorageDirectory(), "Nostalgia/flags.xml");
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                flags.loadFromXML(in);
            }
        }
        flags.setProperty("initialGuide", "1");
        try (FileOutputStream out = new FileOutputStream(file)) {
            flags.storeToXML(out, null);
        }
    }

    /** A game list file (a system's .DAT or ANDROID.DAT) as the app wrote it. */
    public static ArrayList<GameDetails> readList(File file) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (ArrayList<GameDetails>) in.readObject();
        }
    }

    /** Draws the screen, with the dialog that shows over it, and saves it as a PNG. */
    public Bitmap screenshot(String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        View screen = current().getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, WIDTH, HEIGHT);
        screen.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            window.measure(View.MeasureSpec.makeMeasureSpec(WIDTH / 2, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.AT_MOST));
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
            canvas.translate((WIDTH - window.getMeasuredWidth()) / 2, (HEIGHT - window.getMeasuredHeight()) / 2);
            window.draw(canvas);
        }
        if (shots != null) {
            shots.mkdirs();
            File file = new File(shots, String.format("%02d-%s.png", ++shotCount, name));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + file);
        }
        return bitmap;
    }
}
