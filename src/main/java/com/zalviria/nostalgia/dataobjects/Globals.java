package com.zalviria.nostalgia.dataobjects;

import android.app.Application;
import android.os.Environment;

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

/**
 * Application-wide state. The lock password hash is kept in PASS.DAT in the app's files directory,
 * and the last system and game names are kept in Nostalgia/state.properties on external storage.
 */
public class Globals extends Application {

    private static final NostalgiaLogger LOGGER = new NostalgiaLogger(Globals.class.getSimpleName(), false);

    private float scale = 1.0f;
    private float xScale = 1.0f;
    private float yScale = 1.0f;
    private int xOffset = 0;
    private int yOffset = 0;
    private String customWallpaper = new String();
    private boolean ouyaHidden = false;

    private boolean logging = false;
    private boolean isLocked = false;
    private boolean isPurchased = false;
    private boolean isOuya = false;
    private boolean isOuyaOrigin = false;

    private GameDetails selectedGame;

    private InputOptions inputOptions = new InputOptions();

    // Input Vars
    private boolean isTouching = false;

    public void setInputOptions(InputOptions inputOptions){
        this.inputOptions = inputOptions;
    }
    public InputOptions getInputOptions(){
        return inputOptions;
    }

    /**
     * Overwrites any existing PASS.DAT, so locking again replaces the earlier password. On any
     * exception it returns false and leaves isLocked unchanged.
     */
    public boolean lock(String password){
        boolean success = false;
        File validationFile = new File(getFilesDir().getPath()+"/PASS.DAT");
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(validationFile));
            // Stores the hex SHA-256 of the password between a fixed prefix and suffix. It is
            // written as a serialized String, which unlock() reads back with readObject.
            out.writeObject(new String(Hex.encodeHex(DigestUtils.sha256("3I7StR34m"+password+"0ML37"))));
            out.close();
            isLocked = true;
            success = true;
        }catch (Exception e){
            // lock file could not be written; report failure
        }
        return success;
    }
    /**
     * Succeeds only when PASS.DAT exists and holds the matching hash. If the file is missing it
     * returns false, even when isLocked is true.
     */
    public boolean unlock(String password){
        boolean success = false;
        File validationFile = new File(getFilesDir().getPath()+"/PASS.DAT");
        String validationString = new String();
        if(validationFile.exists()) {
            try {
                ObjectInputStream in = new ObjectInputStream(new FileInputStream(validationFile));
                validationString = (String) in.readObject();
                in.close();
            }catch (Exception e){
                // lock file could not be read; the hash comparison below fails
            }
            // The hash must be built exactly as in lock(), with the same prefix, suffix and order,
            // or no password will ever match.
            if(validationString.equals(new String(Hex.encodeHex(DigestUtils.sha256("3I7StR34m"+password+"0ML37"))))){
                // Deleting the file is what keeps the app unlocked after setLockValue() runs on a
                // later start.
                validationFile.delete();
                isLocked = false;
                success = true;
            }
        }
        return success;
    }
    /**
     * isLocked starts out false, so this must run before isLocked() reflects a lock saved in an
     * earlier session.
     */
    public void setLockValue(){
        isLocked = new File(getFilesDir().getPath()+"/PASS.DAT").exists();
    }
    public boolean isLocked(){
        return isLocked;
    }

    public boolean isPurchased(){
        return isPurchased;
    }
    public void setPurchasedValue(boolean isPurchased){
        this.isPurchased = isPurchased;
    }

    public boolean isTouching() {
        return isTouching;
    }

    public void setTouching(boolean isTouching) {
        this.isTouching = isTouching;
    }

    public void activateLogging(){
        this.logging = true;
    }
    public boolean isLogging(){
        return logging;
    }
    public void setIsOuya(boolean isOuya){
        this.isOuya = isOuya;
    }
    public boolean isOuya(){
        return isOuya;
    }

    public float getYScale() {
        return yScale;
    }
    public void setYScale(float yScale){
        this.yScale=yScale;
    }

    public float getXScale() {
        return xScale;
    }
    public void setXScale(float xScale){
        this.xScale=xScale;
    }

    public int getXOffset() {
        return xOffset;
    }
    public void setXOffset(int xPos) {
        this.xOffset = xPos;
    }

    public int getYOffset() {
        return yOffset;
    }
    public void setYOffset(int yPos) {
        this.yOffset = yPos;
    }
    public String getCustomWallpaper() {
        return customWallpaper;
    }
    public void setCustomWallpaper(String customWallpaper) {
        this.customWallpaper = customWallpaper;
    }

    public boolean isOuyaHidden() {
        return ouyaHidden;
    }
    public void setOuyaHidden(boolean ouyaHidden){
        this.ouyaHidden = ouyaHidden;
    }
    public GameDetails getSelectedGame() {
        return selectedGame;
    }
    public void setSelectedGame(GameDetails selectedGame){
        // Keeps a new GameDetails built from the argument rather than the caller's reference.
        this.selectedGame = new GameDetails(selectedGame);
    }

    public void setOuyaOrigin(boolean isOuyaOrigin){
        this.isOuyaOrigin = isOuyaOrigin;
    }
    public boolean isOuyaOrigin(){
        return isOuyaOrigin;
    }

    private String systemName = new String();
    public String getSystemName(){
        // Rereads the file on every call. If the read fails, the last cached value is returned. If
        // the key is absent, getProperty gives null and that null becomes the cached value.
        Properties props = new Properties();
        try {
            props.load(new FileInputStream(new File(Environment.getExternalStorageDirectory().getPath()+"/Nostalgia/state.properties")));
            systemName = props.getProperty("systemName");
        }catch (FileNotFoundException e){
            LOGGER.error(e);
        }catch (IOException e){
            LOGGER.error(e);
        }
        return systemName;
    }
    public void setSystemName(String systemName){
        // Both names share one file, so existing keys are loaded first. Without that, storing
        // would drop gameName.
        Properties props = new Properties();
        try {
            if(new File(Environment.getExternalStorageDirectory().getPath()+"/Nostalgia/state.properties").exists()) {
                props.load(new FileInputStream(new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/state.properties")));
            }
            props.setProperty("systemName", systemName);
            props.store(new FileOutputStream(new File(Environment.getExternalStorageDirectory().getPath()+"/Nostalgia/state.properties")), null);
        }catch (FileNotFoundException e){
            LOGGER.error(e);
        }catch (IOException e){
            LOGGER.error(e);
        }
        // The cached value is updated even when the write failed.
        this.systemName = systemName;
    }

    private String gameName = new String();
    public String getGameName(){
        // Rereads the file on every call. If the read fails, the cached value is returned. A
        // missing key yields and caches null.
        Properties props = new Properties();
        try {
            props.load(new FileInputStream(new File(Environment.getExternalStorageDirectory().getPath()+"/Nostalgia/state.properties")));
            gameName = props.getProperty("gameName");
        }catch (FileNotFoundException e){
            LOGGER.error(e);
        }catch (IOException e){
            LOGGER.error(e);
        }
        return gameName;
    }
    public void setGameName(String gameName){
        // Existing keys are loaded first so that systemName survives the rewrite of the shared
        // file.
        Properties props = new Properties();
        try {
            if(new File(Environment.getExternalStorageDirectory().getPath()+"/Nostalgia/state.properties").exists()) {
                props.load(new FileInputStream(new File(Environment.getExternalStorageDirectory().getPath()+"/Nostalgia/state.properties")));
            }
            props.setProperty("gameName", gameName);
            props.store(new FileOutputStream(new File(Environment.getExternalStorageDirectory().getPath()+"/Nostalgia/state.properties")), null);
        }catch (FileNotFoundException e){
            LOGGER.error(e);
        }catch (IOException e){
            LOGGER.error(e);
        }
        this.gameName = gameName;
    }
}
