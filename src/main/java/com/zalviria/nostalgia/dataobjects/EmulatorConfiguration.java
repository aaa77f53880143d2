/*
 * Describes how to launch one emulator app, parsed from a Java properties file ending in
 * '.emu.conf'. It holds the display name, the emulated systems, the root requirement, and the
 * component, action, category and extras of the launch intent. The constructor parses the file and
 * records success in isLoaded, and getLaunchIntent turns the stored fields plus a game file into
 * an Intent. Instances are Serializable so EmulatorConfigManager can cache them.
 */
package com.zalviria.nostalgia.dataobjects;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.zalviria.nostalgia.logger.NostalgiaLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class EmulatorConfiguration implements Serializable {
	/**
	 * Declared explicitly so cached instances keep deserializing while the fields stay compatible.
	 */
	private static final long serialVersionUID = 3487903938526004462L;
	private final static NostalgiaLogger LOGGER = new NostalgiaLogger(EmulatorConfiguration.class.getSimpleName(), false);
	
	private String prettyName;
	private ArrayList<String> emulatedSystems;
	private boolean requiresRoot;
	private String packageName;
	private String className;
	private String action;
	private String category;
	private String referenceType;
	private String referenceExtra;
	/**
	 * Maps an extra name to its raw string value. The value's type is chosen only when the intent
	 * is built.
	 */
	private HashMap<String, String> extras;

	private boolean isLoaded;
	
	public EmulatorConfiguration(File emulatorConfigFile) {
		emulatedSystems = new ArrayList<String>();
		isLoaded = false;
		// Only a true return marks the config usable. Otherwise getLaunchIntent returns null.
		isLoaded = loadFromFile(emulatorConfigFile);
	}
	
	public boolean loadFromFile(File emulatorConfigFile) {
		boolean successfullyLoadedConfig = false;
		// A missing file, or one whose name does not end in '.emu.conf', returns false and leaves
		// the fields untouched.
		if(emulatorConfigFile.exists() && emulatorConfigFile.getName().endsWith(".emu.conf")) {
			try {
				// Pull data out using property parser
				Properties emulatorProps = new Properties();
				try (FileInputStream in = new FileInputStream(emulatorConfigFile)) {
					emulatorProps.load(in);
				}
				
				// Parse name and root requirement
				prettyName = emulatorProps.getProperty("pretty_name");
				String rootReqProp = emulatorProps.getProperty("requires_root");
				// Any value other than 'false', including a missing key, means root is required.
				if("false".equalsIgnoreCase(rootReqProp)) {
					requiresRoot = false;
				} else {
					requiresRoot = true;
				}
				
				// Launch intent details
				className = emulatorProps.getProperty("class");
				packageName = emulatorProps.getProperty("package");
				action = emulatorProps.getProperty("intent_action");
				referenceExtra = emulatorProps.getProperty("file_reference_extra");
				referenceType = emulatorProps.getProperty("file_reference_type", "String");
				category = emulatorProps.getProperty("intent_category");
				extras = new HashMap<String, String>();
				// Reads intent_extra_1 upward and stops at the first missing number, so a gap
				// hides later entries. At most 20 entries are read.
				for(int i = 1; i <= 20; i++) {
					if(emulatorProps.getProperty("intent_extra_" + i) != null) {
						try {
							String singleEntry = emulatorProps.getProperty("intent_extra_" + i);
							// Splits at the first '|', so 'speed | 2' gives key 'speed' and value
							// '2'. Without a '|', indexOf returns -1 and substring throws, so only
							// that entry is skipped.
							String key = singleEntry.substring(0, singleEntry.indexOf("|")).trim();
							String value = singleEntry.substring(singleEntry.indexOf("|") + 1, singleEntry.length()).trim();
							extras.put(key, value);
						} catch(Exception ex) {					
							LOGGER.error("Failed to load one of the extras entries for: " + prettyName);
							LOGGER.error(ex);
						}
					} else {
						break;
					}
				}
				
				// Now populate all emulated systems, a bit annoying...
				String systems = emulatorProps.getProperty("emulated_systems");
				
				// The given systems are comma delimited, so separate them...
				if(systems != null && systems.indexOf(",") > 0) {
					// For example, 'NES, SNES' splits into 'NES' and ' SNES', which are stored
					// trimmed as NES and SNES.
					for(String s : systems.split(",")) {
						if(s != null && !s.isEmpty()) {
							emulatedSystems.add(s.trim());
						}
					}
				} else {
					// If there were no commas, only one system is supported by this emulator
					if(systems != null && !systems.isEmpty()) {
						emulatedSystems.add(systems.trim());
					}
				}
				
				// Finished successfully
				successfullyLoadedConfig = true;
			} catch(Exception ex) {
				LOGGER.error("Failed to parse properties from emulator config file: " + emulatorConfigFile.getName());
				LOGGER.error(ex);
			}
		}
		return successfullyLoadedConfig;
	}
	
	/**
	 * Builds an explicit intent for the emulator's package and class that opens filePath. Any
	 * exception during construction returns null rather than a partial intent.
	 */
	public Intent getLaunchIntent(File filePath) {
		if(!isLoaded) {
			return null;
		}
		
		Intent returnIntent = null;
		try {
			returnIntent = new Intent();
			returnIntent.setComponent(new ComponentName(packageName, className));
			returnIntent.setAction(action);
			
			// referenceType decides how the file is passed: 'string' sends the path as text and
			// 'uri' sends a file Uri. Either goes in the named extra when referenceExtra is set,
			// or else as the intent data. Any other type attaches no file.
			if("string".equalsIgnoreCase(referenceType)) {
				if(referenceExtra != null) {
					returnIntent.putExtra(referenceExtra, filePath.getPath());
				} else {
					returnIntent.setData(Uri.fromFile(filePath));
				}
			} else if("uri".equalsIgnoreCase(referenceType)) {
				if(referenceExtra != null) {
					returnIntent.putExtra(referenceExtra, Uri.fromFile(filePath));
				} else {
					returnIntent.setData(Uri.fromFile(filePath));
				}
			}

			for(String key : extras.keySet()) {
				try {
					// Each value tries Integer, then Float, then String: '5' becomes int 5, '1.5'
					// becomes float 1.5, and 'fast' stays a String.
					returnIntent.putExtra(key, Integer.valueOf(extras.get(key)));
				} catch(Exception ex) {
					try {
						returnIntent.putExtra(key, Float.valueOf(extras.get(key)));
					} catch(Exception ex1) {
						try {
							returnIntent.putExtra(key, extras.get(key));
						} catch(Exception ex2) {
							LOGGER.error("Failed to parse the class type for extra (" + key + ":" + extras.get(key) + " in config for " + prettyName);
							LOGGER.error(ex2);
						}
					}
				}
			}
			
			if(category != null) {
				returnIntent.addCategory(category);
			}
		} catch(Exception ex) {
			returnIntent = null;
		}
		
		return returnIntent;
	}

	public String getPrettyName() {
		return prettyName;
	}

	public void setPrettyName(String prettyName) {
		this.prettyName = prettyName;
	}

	public ArrayList<String> getEmulatedSystems() {
		return emulatedSystems;
	}

	public void setEmulatedSystems(ArrayList<String> emulatedSystems) {
		this.emulatedSystems = emulatedSystems;
	}

	public boolean isRequiresRoot() {
		return requiresRoot;
	}

	public void setRequiresRoot(boolean requiresRoot) {
		this.requiresRoot = requiresRoot;
	}
	
	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getReferenceType() {
		return referenceType;
	}

	public void setReferenceType(String referenceType) {
		this.referenceType = referenceType;
	}

	public String getReferenceExtra() {
		return referenceExtra;
	}

	public void setReferenceExtra(String referenceExtra) {
		this.referenceExtra = referenceExtra;
	}

	public HashMap<String, String> getExtras() {
		return extras;
	}

	public void setExtras(HashMap<String, String> extras) {
		this.extras = extras;
	}
	
	public boolean isLoaded() {
		return isLoaded;
	}

	public void setLoaded(boolean isLoaded) {
		this.isLoaded = isLoaded;
	}
}
