/*
 * Holds one system's settings (ROM and BIOS paths, scan flags, sort order, counts and an ignore
 * list) as a serializable object, and turns them into a launch Intent for a ROM. getEmulatorIntent
 * looks up the chosen emulator configuration through EmulatorConfigManager. For RetroArch packages
 * it adds extras, including a config path from getRetroarchProperties, which creates or rewrites
 * retroarch.cfg under the system's folder on external storage. Ignore entries are stored
 * lowercased, and getIgnoreList rebuilds the list in place without nulls or duplicates.
 */
package com.zalviria.nostalgia.dataobjects;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import com.zalviria.nostalgia.Nostalgia;
import com.zalviria.nostalgia.R;
import com.zalviria.nostalgia.logger.NostalgiaLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

public class SystemConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final NostalgiaLogger LOGGER = new NostalgiaLogger("SystemConfiguration", false);

    private String systemName;
    /**
     * Serves as the key into the installed emulator configs and, in getEmulatorIntent, as a file
     * path read as Properties; empty until setSelectedEmulator is called.
     */
    private String selectedEmulatorConfig = "";
    private String romPath = new String();
    private String biosPath = new String();
    private boolean recursive = false;
    private boolean stacked = true;
    private int titles = 0;
    private int roms = 0;
    private SortEnum.SortType sortOption = SortEnum.SortType.ALPHA;
    /**
     * Every method that touches this list checks it for null and recreates it, so a null value
     * here is tolerated.
     */
    private ArrayList<String> ignoreList = new ArrayList();

    public SystemConfiguration(String systemName) {
        this.systemName = systemName;
    }

    /**
     * Lowercasing with Locale.US makes matching case-insensitive and independent of the device
     * locale, so adding "Demo" after "demo" does nothing; a null argument throws from toLowerCase.
     */
    public void addIgnoreText(String ignoreText) {
        if (this.ignoreList == null) {
            this.ignoreList = new ArrayList();
        }

        if (!this.ignoreList.contains(ignoreText.toLowerCase(Locale.US))) {
            this.ignoreList.add(ignoreText.toLowerCase(Locale.US));
        }

    }

    /**
     * Matches case-insensitively like addIgnoreText; List.remove(Object) drops only the first
     * equal entry.
     */
    public void removeIgnoreText(String ignoreText) {
        if (this.ignoreList != null && this.ignoreList.contains(ignoreText.toLowerCase(Locale.US))) {
            this.ignoreList.remove(ignoreText.toLowerCase(Locale.US));
        }

    }

    /**
     * Returns the live list rather than a copy, so callers that modify it change this
     * configuration.
     */
    public ArrayList<String> getIgnoreList() {
        if (this.ignoreList == null) {
            this.ignoreList = new ArrayList();
            return this.ignoreList;
        } else {
            // Drop nulls and duplicates, then sort
            Set<String> list = new HashSet();

            // Iterates over a copy so that removing null entries from the real list inside the
            // loop cannot throw ConcurrentModificationException.
            for (String entry : new ArrayList<String>(this.ignoreList)) {
                if (entry == null) {
                    this.ignoreList.remove(entry);
                } else {
                    list.add(entry);
                }
            }

            // Refilling from the HashSet removes duplicates but leaves arbitrary order, hence the
            // sort: ["b","a","b"] becomes {a,b} and then ["a","b"].
            this.ignoreList.clear();
            this.ignoreList.addAll(list);

            try {
                // If sorting throws, the error is logged and the deduplicated but unsorted list is
                // still returned.
                Collections.sort(this.ignoreList);
            } catch (Exception e) {
                LOGGER.error("Wierd ass error was thrown while sorting ignore list");
                LOGGER.error(e);
            }

            return this.ignoreList;
        }
    }

    /**
     * The first call for a system creates its folder, loads the bundled asset and applies the
     * input defaults; later calls load the existing file. Either way the file is then rewritten as
     * "key = value" lines in the Properties key order, which is unspecified. The path is returned
     * even if loading or writing failed, because errors are only logged.
     */
    public String getRetroarchProperties() {
        Properties props = new Properties();

        try {
            File configFile = new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/" + this.systemName + "/retroarch.cfg");
            if (!configFile.exists()) {
                LOGGER.info("No retroarch config file found for " + this.systemName);
                (new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/" + this.systemName)).mkdirs();
                props.load(Nostalgia.getAppContext().getAssets().open("retroarch-latest.cfg"));
                props = this.setRetroarchInitialDefaults(props);
            } else {
                props.load(new FileInputStream(configFile));
            }

            // FileWriter truncates the file, so every call replaces it completely with the merged
            // properties.
            FileWriter fw = new FileWriter(configFile);

            for (Object key : props.keySet()) {
                fw.write(key.toString() + " = " + props.get(key).toString() + "\n");
            }

            fw.close();
        } catch (Exception e) {
            LOGGER.error(e);
        }

        return Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/" + this.systemName + "/retroarch.cfg";
    }

    /**
     * Mutates and returns the same Properties object. Player 1 buttons and the menu toggle (R1)
     * come from a fresh InputOptions, the axis entries are fixed strings, and the overlay is
     * enabled only when Nostalgia.isTouching() is true.
     */
    public Properties setRetroarchInitialDefaults(Properties props) {
        InputOptions options = new InputOptions();
        props.setProperty("input_player1_a_btn", String.valueOf(options.getAButton()));
        props.setProperty("input_player1_b_btn", String.valueOf(options.getBButton()));
        props.setProperty("input_player1_x_btn", String.valueOf(options.getXButton()));
        props.setProperty("input_player1_y_btn", String.valueOf(options.getYButton()));
        props.setProperty("input_player1_up_btn", String.valueOf(options.getUpButton()));
        props.setProperty("input_player1_down_btn", String.valueOf(options.getDownButton()));
        props.setProperty("input_player1_left_btn", String.valueOf(options.getLeftButton()));
        props.setProperty("input_player1_right_btn", String.valueOf(options.getRightButton()));
        props.setProperty("input_player1_up_axis", "-1");
        props.setProperty("input_player1_down_axis", "+1");
        props.setProperty("input_player1_left_axis", "-0");
        props.setProperty("input_player1_right_axis", "+0");
        props.setProperty("input_menu_toggle_btn", String.valueOf(options.getR1Button()));
        props.setProperty("input_menu_toggle_axis", "+7");
        if (Nostalgia.isTouching()) {
            props.setProperty("input_overlay_enable", "true");
        } else {
            props.setProperty("input_overlay_enable", "false");
        }

        return props;
    }

    /**
     * A null override means the stored selectedEmulatorConfig is used.
     */
    public Intent getEmulatorIntent(String romFileName) {
        return this.getEmulatorIntent(romFileName, null);
    }
    
    /**
     * Builds a new EmulatorConfigManager and reads it from disk on each call; if loading fails, no
     * config is found. All installed names are logged to help diagnose a missing key. When no
     * config matches, a long Toast naming the emulator is shown and null is returned.
     */
    private Intent loadIntentFromCache(String emulatorConfigName, String fileName) {
    	LOGGER.info("Emulator name: " + emulatorConfigName);
    	EmulatorConfiguration emuConfig = null;
    	EmulatorConfigManager emulatorConfigManager = new EmulatorConfigManager();
    	if(emulatorConfigManager.loadFromDisk()) {
    		 emuConfig = emulatorConfigManager.getInstalledEmulatorConfigs().get(emulatorConfigName);
    	}
    	
    	for(String name: emulatorConfigManager.getInstalledEmulatorConfigs().keySet()) {
    		LOGGER.info("--" + name);
    	}
		Intent launchIntent = null;
    	if(emuConfig != null) {
    		launchIntent = emuConfig.getLaunchIntent(new File(fileName));
    	} else {
    		Toast.makeText(Nostalgia.getAppContext(),
					String.format(Nostalgia.getAppContext().getString(R.string.alert_missing_config), emulatorConfigName),
					Toast.LENGTH_LONG).show();
    	}
    	return launchIntent;
    }

    /**
     * Returns null when no config matches the name or when the validation below rejects the
     * intent. Otherwise it returns the config's launch intent for the ROM file, with extra values
     * added for RetroArch.
     */
    @SuppressLint({"SdCardPath"})
    public Intent getEmulatorIntent(String romFileName, String emulatorOverride) {
        String selectedEmulator = this.selectedEmulatorConfig;
        if (emulatorOverride != null) {
            selectedEmulator = emulatorOverride;
        }

        Intent intent = new Intent();
        
        intent = loadIntentFromCache(selectedEmulator, romFileName);
        
        
        //put standard retroarch variables
		if(intent != null) {
	        try {
	            // Extras are added only when the target package name contains "retroarch". Any
	            // exception here is logged, and the intent is kept without the remaining extras.
	            if(intent.getComponent().getPackageName().contains("retroarch")) {
	            	// Calling getRetroarchProperties also creates or rewrites the per-system
	            	// retroarch.cfg before launch.
	            	intent.putExtra("CONFIGFILE", this.getRetroarchProperties());
					intent.putExtra("IME", Settings.Secure.getString(Nostalgia.getAppContext().getContentResolver(), "default_input_method"));
					intent.putExtra("DATADIR", "/data/data/com.retroarch/");
					intent.putExtra("SDCARD", Environment.getExternalStorageDirectory().getAbsolutePath());
					intent.putExtra("DOWNLOADS", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
					intent.putExtra("SCREENSHOTS", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath());
					// Points RetroArch at a per-system folder, so each system keeps separate data.
					String external = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Nostalgia/" + this.systemName + "/com.retroarch/";
					intent.putExtra("EXTERNAL", external);
	            }
	        } catch (Exception e) {
	            LOGGER.error("Failed to load Nostalgia defaults for retroarch");
	            LOGGER.error(e);
	        }

	        LOGGER.info(this.systemName);
	        LOGGER.info(selectedEmulator);
	        LOGGER.info(romFileName);
	
	        try {
	            Properties emulatorConfig = new Properties();
	            // Reads the selected name as a properties file. The intent is dropped only when
	            // requires_root is exactly "false" and no activity resolves it with 65536
	            // (PackageManager.MATCH_DEFAULT_ONLY). If the file cannot be read, the intent is
	            // returned unvalidated.
	            emulatorConfig.load(new FileInputStream(selectedEmulator));
	            if ("false".equals(emulatorConfig.getProperty("requires_root")) && Nostalgia.getAppContext().getPackageManager().queryIntentActivities(intent, 65536).isEmpty()) {
	                intent = null;
	            }
	        } catch (Exception e) {
	            LOGGER.warning("Failed to validate intent. This may implode");
	        }
		}

        return intent;
    }

    /**
     * Defaults to SortEnum.SortType.ALPHA when never set.
     */
    public SortEnum.SortType getSortOption() {
        return this.sortOption;
    }

    public void setSortOption(SortEnum.SortType sortOption) {
        this.sortOption = sortOption;
    }

    /**
     * Defaults to true, while recursive defaults to false.
     */
    public boolean isStacked() {
        return this.stacked;
    }

    public void setStacked(boolean stacked) {
        this.stacked = stacked;
    }

    public boolean isRecursive() {
        return this.recursive;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    public String getSystemName() {
        return this.systemName;
    }

    public String getSelectedEmulator() {
        return this.selectedEmulatorConfig;
    }

    public void setSelectedEmulator(String selectedEmulator) {
        this.selectedEmulatorConfig = selectedEmulator;
    }

    public String getRomPath() {
        return this.romPath;
    }

    public void setRomPath(String romPath) {
        this.romPath = romPath;
    }

    public int getTitles() {
        return this.titles;
    }

    public void setTitles(int titles) {
        this.titles = titles;
    }

    public int getRoms() {
        return this.roms;
    }

    public void setRoms(int roms) {
        this.roms = roms;
    }

    public String getBiosPath() {
        return this.biosPath;
    }
}
