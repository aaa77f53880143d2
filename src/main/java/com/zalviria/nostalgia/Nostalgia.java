/*
 * Holds process-wide app state in one Application instance, which the static methods reach through
 * the app field set in onCreate. The state covers display scale and offsets, input options, touch
 * and platform flags, the selected game and a password lock. The lock is a file in internal
 * storage holding a SHA-256 hex digest of the password wrapped in fixed prefix and suffix strings,
 * and setLockValue rebuilds the in-memory flag from whether that file exists. System and game
 * names are persisted as keys of one properties file on external storage. Their getters reread
 * that file on every call and keep a cached copy in fields.
 */
package com.zalviria.nostalgia;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.zalviria.nostalgia.dataobjects.GameDetails;
import com.zalviria.nostalgia.dataobjects.InputOptions;
import com.zalviria.nostalgia.logger.NostalgiaLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class Nostalgia extends Application {

    private static final NostalgiaLogger LOGGER = new NostalgiaLogger(Nostalgia.class.getSimpleName(), false);

    /** The running application, through which the static accessors reach its state. */
    private static Nostalgia app;

    /**
     * Scale factors of 1.0 and offsets of 0 leave coordinates unchanged until a caller sets them.
     */
    private float scale = 1.0f;
    private float xScale = 1.0f;
    private float yScale = 1.0f;
    private int xOffset = 0;
    private int yOffset = 0;
    /**
     * Starts as an empty string rather than null.
     */
    private String customWallpaper = new String();
    private boolean ouyaHidden = false;

    private boolean logging = false;
    private boolean isLocked = false;
    private boolean isPurchased = false;
    private boolean isOuya = false;
    private boolean isOuyaOrigin = false;

    /**
     * Null until setSelectedGame is first called.
     */
    private GameDetails selectedGame;

    private InputOptions inputOptions = new InputOptions();

    // Input Vars
    private boolean isTouching = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any static accessor, since every one dereferences app and would throw
        // NullPointerException while it is still null.
        app = this;
    }

    public static Context getAppContext() {
        return app.getApplicationContext();
    }

    /**
     * True when external storage may be written; otherwise asks the user for it with request code
     * 1234567, which the calling activity's onRequestPermissionsResult handles.
     */
    public static boolean verifyStoragePermissions(Activity activity) {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Only the write permission is checked; when it is granted the method returns true without
        // looking at the read permission.
        if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // Android's requestPermissions returns at once, so false here means the request is
        // pending, not refused.
        activity.requestPermissions(permissions, 1234567);
        return false;
    }

    public static void setInputOptions(InputOptions inputOptions){
        app.inputOptions = inputOptions;
    }
    public static InputOptions getInputOptions(){
        return app.inputOptions;
    }

    /**
     * Overwrites any existing lock file, so locking twice keeps only the latest password; isLocked
     * changes only after the write and close both succeed, otherwise false is returned and the
     * flag stays as it was.
     */
    public static boolean lock(String password){
        boolean success = false;
        File validationFile = new File(app.getFilesDir().getPath()+"/PASS.DAT");
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(validationFile));
            // The 32-byte SHA-256 digest becomes a 64-character hex String, written as a
            // serialized Java object; unlock must build the same salted string for a match.
            out.writeObject(new String(Hex.encodeHex(DigestUtils.sha256("3I7StR34m"+password+"0ML37"))));
            out.close();
            app.isLocked = true;
            success = true;
        }catch (Exception e){
            // lock file could not be written; report failure
        }
        return success;
    }
    /**
     * Returns false without reading anything when no lock file exists, leaving isLocked untouched.
     */
    public static boolean unlock(String password){
        boolean success = false;
        File validationFile = new File(app.getFilesDir().getPath()+"/PASS.DAT");
        String validationString = new String();
        if(validationFile.exists()) {
            try {
                ObjectInputStream in = new ObjectInputStream(new FileInputStream(validationFile));
                validationString = (String) in.readObject();
                in.close();
            }catch (Exception e){
                // lock file could not be read; the hash comparison below fails
            }
            if(validationString.equals(new String(Hex.encodeHex(DigestUtils.sha256("3I7StR34m"+password+"0ML37"))))){
                // The lock file is removed before the flag is cleared, so a later setLockValue
                // also reports unlocked.
                validationFile.delete();
                app.isLocked = false;
                success = true;
            }
        }
        return success;
    }
    /**
     * Looks only at whether the file exists, not at its contents; calling it after a restart
     * restores a lock set in an earlier run.
     */
    public static void setLockValue(){
        app.isLocked = new File(app.getFilesDir().getPath()+"/PASS.DAT").exists();
    }
    public static boolean isLocked(){
        return app.isLocked;
    }

    public static boolean isPurchased(){
        return app.isPurchased;
    }
    public static void setPurchasedValue(boolean isPurchased){
        app.isPurchased = isPurchased;
    }

    public static boolean isTouching() {
        return app.isTouching;
    }

    public static void setTouching(boolean isTouching) {
        app.isTouching = isTouching;
    }

    /**
     * Nothing in this class sets logging back to false, so once turned on it stays on for the life
     * of the process.
     */
    public static void activateLogging(){
        app.logging = true;
    }
    public static boolean isLogging(){
        return app.logging;
    }
    public static void setIsOuya(boolean isOuya){
        app.isOuya = isOuya;
    }
    public static boolean isOuya(){
        return app.isOuya;
    }

    public static float getYScale() {
        return app.yScale;
    }
    public static void setYScale(float yScale){
        app.yScale=yScale;
    }

    public static float getXScale() {
        return app.xScale;
    }
    public static void setXScale(float xScale){
        app.xScale=xScale;
    }

    public static int getXOffset() {
        return app.xOffset;
    }
    public static void setXOffset(int xPos) {
        app.xOffset = xPos;
    }

    public static int getYOffset() {
        return app.yOffset;
    }
    public static void setYOffset(int yPos) {
        app.yOffset = yPos;
    }
    public static String getCustomWallpaper() {
        return app.customWallpaper;
    }
    public static void setCustomWallpaper(String customWallpaper) {
        app.customWallpaper = customWallpaper;
    }

    public static boolean isOuyaHidden() {
        return app.ouyaHidden;
    }
    public static void setOuyaHidden(boolean ouyaHidden){
        app.ouyaHidden = ouyaHidden;
    }
    public static GameDetails getSelectedGame() {
        return app.selectedGame;
    }
    public static void setSelectedGame(GameDetails selectedGame){
        // Stores a GameDetails built from the argument through its constructor, not the argument
        // itself.
        app.selectedGame = new GameDetails(selectedGame);
    }

    public static void setOuyaOrigin(boolean isOuyaOrigin){
        app.isOuyaOrigin = isOuyaOrigin;
    }
    public static boolean isOuyaOrigin(){
        return app.isOuyaOrigin;
    }

    /**
     * Last known system name, returned when the properties file cannot be read.
     */
    private String systemName = new String();
    /**
     * Reloads state.properties on each call; if the file is missing or unreadable, the error is
     * logged and the previous cached name is returned, but if the file lacks the systemName key
     * the result and the cache both become null.
     */
    public static String getSystemName(){
        Properties props = new Properties();
        try {
            try (FileInputStream in = new FileInputStream(new File(Environment.getExternalStorageDirectory().getPath()+"/Nostalgia/state.properties"))) {
                props.load(in);
            }
            app.systemName = props.getProperty("systemName");
        }catch (FileNotFoundException e){
            LOGGER.error(e);
        }catch (IOException e){
            LOGGER.error(e);
        }
        return app.systemName;
    }
    /**
     * Loads the existing file first so that other keys such as gameName survive the rewrite; with
     * no file yet, a new one is written holding only this key.
     */
    public static void setSystemName(String systemName){
        Properties props = new Properties();
        try {
            if(new File(Environment.getExternalStorageDirectory().getPath()+"/Nostalgia/state.properties").exists()) {
                try (FileInputStream in = new FileInputStream(new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/state.properties"))) {
                    props.load(in);
                }
            }
            props.setProperty("systemName", systemName);
            // Fails with FileNotFoundException, which is logged, if the Nostalgia directory does
            // not exist on external storage.
            try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory().getPath()+"/Nostalgia/state.properties"))) {
                props.store(out, null);
            }
        }catch (FileNotFoundException e){
            LOGGER.error(e);
        }catch (IOException e){
            LOGGER.error(e);
        }
        // The cache is updated even when saving failed, so getSystemName still returns this value
        // while the file stays missing.
        app.systemName = systemName;
    }

    /**
     * Last known game name, the fallback for getGameName when the file cannot be read.
     */
    private String gameName = new String();
    /**
     * Works like getSystemName but for the gameName key; a file without that key yields null.
     */
    public static String getGameName(){
        Properties props = new Properties();
        try {
            try (FileInputStream in = new FileInputStream(new File(Environment.getExternalStorageDirectory().getPath()+"/Nostalgia/state.properties"))) {
                props.load(in);
            }
            app.gameName = props.getProperty("gameName");
        }catch (FileNotFoundException e){
            LOGGER.error(e);
        }catch (IOException e){
            LOGGER.error(e);
        }
        return app.gameName;
    }
    /**
     * Works like setSystemName, keeping other keys in the file and updating the cache even when
     * the write fails.
     */
    public static void setGameName(String gameName){
        Properties props = new Properties();
        try {
            if(new File(Environment.getExternalStorageDirectory().getPath()+"/Nostalgia/state.properties").exists()) {
                try (FileInputStream in = new FileInputStream(new File(Environment.getExternalStorageDirectory().getPath()+"/Nostalgia/state.properties"))) {
                    props.load(in);
                }
            }
            props.setProperty("gameName", gameName);
            try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory().getPath()+"/Nostalgia/state.properties"))) {
                props.store(out, null);
            }
        }catch (FileNotFoundException e){
            LOGGER.error(e);
        }catch (IOException e){
            LOGGER.error(e);
        }
        app.gameName = gameName;
    }
}
