/*
 * Finds which emulator apps on the device have launch configs, and caches them. Config files are
 * read from two external-storage directories into a map keyed by pretty name, plus an index from
 * package name to pretty names. loadInstalledEmulatorConfigs then keeps the entries whose package
 * is an installed non-system app, and getInstalledSystems regroups those by emulated system.
 * loadInitialEmulatorConfigs seeds the standard directory from a bundled zip. writeToDisk and
 * loadFromDisk serialize the installed map to a cache file, so it can be restored without
 * rescanning.
 */
package com.zalviria.nostalgia.dataobjects;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.zalviria.nostalgia.Nostalgia;
import com.zalviria.nostalgia.logger.NostalgiaLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class EmulatorConfigManager {
	private final static NostalgiaLogger LOGGER = new NostalgiaLogger(EmulatorConfigManager.class.getSimpleName(), false);

	/**
	 * Set true when a scan finishes or a cache read succeeds, and false when a cache read fails.
	 * getInstalledSystems returns null while it is false.
	 */
	private boolean isLoaded;
	private final File configDirectory;
	/**
	 * Files here are loaded after configDirectory, so a custom config with the same pretty name as
	 * a standard one takes its place.
	 */
	private final File customConfigDirectory;
	
	// All loaded emulator configs, and the pretty names linked to each package
	private HashMap<String, EmulatorConfiguration> supportedEmulatorConfigs;
	/**
	 * Maps a package name to every pretty name whose config launches that package, because one app
	 * can back several configs.
	 */
	private HashMap<String, ArrayList<String>> linkedPackages;
	// Only emulator configs for installed emulators
	private HashMap<String, EmulatorConfiguration> installedEmulatorConfigs;
	
	public EmulatorConfigManager() {
		isLoaded = false;
		configDirectory = new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/emu_conf/");
		customConfigDirectory = new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/emu_conf_custom/");
		installedEmulatorConfigs = new HashMap<String, EmulatorConfiguration>();
		supportedEmulatorConfigs = new HashMap<String, EmulatorConfiguration>();
		linkedPackages = new HashMap<String, ArrayList<String>>();
		// Creates both directories up front so the scans and the zip extraction have a place to
		// read and write.
		validateConfigDirectories();
	}
	
	private void validateConfigDirectories() {
		if(!configDirectory.exists()) {
			configDirectory.mkdirs();
		}
		
		if(!customConfigDirectory.exists()) {
			customConfigDirectory.mkdirs();
		}
	}
	
	/**
	 * A file that throws while parsing is logged and skipped without stopping the scan. The maps
	 * are added to, not cleared, so entries from an earlier call stay.
	 */
	public void loadSupportedEmulatorConfigs() {
		// Get all supported '.emu.conf' files from the emu_conf directory
		if(configDirectory.exists() && configDirectory.canRead()) {
			for(File configFile : configDirectory.listFiles()) {
				try {
					EmulatorConfiguration emuConf = new EmulatorConfiguration(configFile);
					if(emuConf.isLoaded()) {
						// Keyed by pretty name, so two standard files with the same name leave
						// only the later one in the map.
						supportedEmulatorConfigs.put(emuConf.getPrettyName(), emuConf);
						if(linkedPackages.containsKey(emuConf.getPackageName())) {
							linkedPackages.get(emuConf.getPackageName()).add(emuConf.getPrettyName());
						} else {
							ArrayList<String> newPrettyNameList = new ArrayList<String>();
							newPrettyNameList.add(emuConf.getPrettyName());
							linkedPackages.put(emuConf.getPackageName(), newPrettyNameList);
						}
					}
				} catch(Exception ex) {
					LOGGER.error("Failed to load a supported config from file: " + configFile.getName());
					LOGGER.error(ex);
				}
			}
		} else {
			LOGGER.error("Emulator config directory doesn't exist or is unreadable");
			LOGGER.error(configDirectory.getAbsolutePath());
			LOGGER.error("Does file exist: "  + configDirectory.exists());
			LOGGER.error("Is file readable: " + configDirectory.canRead());
		}

		// Get all supported '.emu.conf' files from the custom emu_conf directory
		if(customConfigDirectory.exists() && customConfigDirectory.canRead()) {
			for(File configFile : customConfigDirectory.listFiles()) {
				try {
					EmulatorConfiguration emuConf = new EmulatorConfiguration(configFile);
					if(emuConf.isLoaded()) {
						// Custom configs replace previously loaded configs with the same name
						supportedEmulatorConfigs.remove(emuConf.getPrettyName());						
						supportedEmulatorConfigs.put(emuConf.getPrettyName(), emuConf);
						if(linkedPackages.containsKey(emuConf.getPackageName())) {
							// The name may already be listed from the standard directory, and this
							// check keeps the override from adding it a second time.
							if(!linkedPackages.get(emuConf.getPackageName()).contains(emuConf.getPrettyName())) {
								linkedPackages.get(emuConf.getPackageName()).add(emuConf.getPrettyName());								
							}
						} else {
							ArrayList<String> newPrettyNameList = new ArrayList<String>();
							newPrettyNameList.add(emuConf.getPrettyName());
							linkedPackages.put(emuConf.getPackageName(), newPrettyNameList);
						}
					} else {
						LOGGER.error("Failed to load emulator config");
					}
				} catch(Exception ex) {
					LOGGER.error("Failed to load a supported config from file: " + configFile.getName());
					LOGGER.error(ex);
				}
			}
		} else {
			LOGGER.error("Emulator custom config directory doesn't exist or is unreadable");
			LOGGER.error(customConfigDirectory.getAbsolutePath());
			LOGGER.error("Does file exist: "  + customConfigDirectory.exists());
			LOGGER.error("Is file readable: " + customConfigDirectory.canRead());
		}
		
		LOGGER.info("Loaded supported configs: " + supportedEmulatorConfigs.size());
		for(String pkg : linkedPackages.keySet()) {
			LOGGER.info("Linked: " + pkg);
			for(String prettyName : linkedPackages.get(pkg)) {
				LOGGER.info("-- " + prettyName);
			}
		}
		// Set even when a directory was missing or every file failed, so an empty result still
		// counts as loaded.
		isLoaded = true;
	}
	
	/**
	 * Rescans the config files first so the supported maps are current, then matches them against
	 * the package manager's list of apps.
	 */
	public void loadInstalledEmulatorConfigs() {
		loadSupportedEmulatorConfigs();
		if(!isLoaded) {
			return;
		}

		// Built again from what is installed now, so an emulator removed since is dropped.
		installedEmulatorConfigs.clear();
		List<PackageInfo> packages = Nostalgia.getAppContext().getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
		for(PackageInfo pkg : packages) {
			// System apps are never matched, even if a config names their package.
			if(!isSystemPackage(pkg)) {
				String packageName = pkg.packageName;
				LOGGER.info("Found app: " + packageName);
				if(linkedPackages.containsKey(packageName)) {
					LOGGER.info("Linked pkg list contains app");
					for(String prettyName : linkedPackages.get(packageName)) {
						// A package linked to several pretty names adds one entry per name, each
						// pointing at its own supported config.
						installedEmulatorConfigs.put(prettyName, supportedEmulatorConfigs.get(prettyName));
					}
				}
			}
		}
		
		LOGGER.info("Loaded installed emulators: " + installedEmulatorConfigs.size());
		for(String prettyName : installedEmulatorConfigs.keySet()) {
			LOGGER.info("-- " + prettyName);
		}
	}

	/**
	 * True when the app's flags include FLAG_SYSTEM, meaning it is part of the system image.
	 */
	private boolean isSystemPackage(PackageInfo pkgInfo) {
	    return (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}

	/**
	 * Inverts the installed map into one entry per system, each listing the pretty names that
	 * emulate it. For example, A emulating NES and SNES plus B emulating NES gives NES with [A, B]
	 * and SNES with [A]. The order follows HashMap iteration, and each system is found by a linear
	 * search of the list built so far.
	 */
	public ArrayList<InstalledSystem> getInstalledSystems() {
		if(!isLoaded) {
			return null;
		}
		
		ArrayList<InstalledSystem> installedSystems = new ArrayList<InstalledSystem>();
		for(String prettyName : installedEmulatorConfigs.keySet()) {
			EmulatorConfiguration conf = installedEmulatorConfigs.get(prettyName);
			for(String system : conf.getEmulatedSystems()) {
				boolean systemExists = false;
				for(InstalledSystem installedSystem : installedSystems) {
					if(installedSystem.getName().equals(system)) {
						systemExists = true;
						installedSystem.getEmulators().add(prettyName);
					}
				}
				
				if(!systemExists) {
					InstalledSystem newInstalledSystem = new InstalledSystem();
					newInstalledSystem.setName(system);
					ArrayList<String> emulators = new ArrayList<String>();
					emulators.add(prettyName);
					newInstalledSystem.setEmulators(emulators);
					installedSystems.add(newInstalledSystem);
				}
			}
		}
		return installedSystems;
	}
	
	/**
	 * Copies the bundled emu.conf.zip asset into the config directory, unpacks each entry there
	 * over any file of the same name, then deletes the zip. A failed entry is logged and skipped.
	 * Only a failure while copying or opening the zip returns false.
	 */
	public boolean loadInitialEmulatorConfigs() {
		ZipFile zipFile = null;
		OutputStream out = null;
		
		try {
			String pathToSave = configDirectory.getPath();
			InputStream in = Nostalgia.getAppContext().getAssets().open("emu.conf.zip");
			// The zip is written to disk first because ZipFile opens a File rather than a stream.
			out = new FileOutputStream(new File(pathToSave + "/emu.conf.zip"));
			
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1){
			   out.write(buf, 0, len);
			}
			in.close();
			out.close();
		
			zipFile = new ZipFile(new File(pathToSave + "/emu.conf.zip"));
			Enumeration<? extends ZipEntry> zipFileEntries = zipFile.entries();
			while(zipFileEntries.hasMoreElements()) {
				try {				        		
					ZipEntry zipEntry = zipFileEntries.nextElement();
					
					String fileName = zipEntry.getName();
					// Entry names are used as relative paths under the config directory.
					if(new File(pathToSave + "/" + fileName).exists()) {
						new File(pathToSave + "/" + fileName).delete();
					}

					InputStream input = zipFile.getInputStream(zipEntry);
					out = new FileOutputStream(new File(pathToSave + "/" + fileName));
					
	        		byte[] data = new byte[1024];
	        		int count;
	        		while((count = input.read(data)) != -1) {
	            		out.write(data, 0, count);
	        		}
	        		input.close();
	        		out.close();
	        		LOGGER.info("Extracted local config for: " + zipEntry.getName());
				} catch(Exception ex) {
					LOGGER.info("Extraction of a local config failed");
				}
			}

			new File(pathToSave + "/emu.conf.zip").delete();
		} catch(Exception ex) {
			LOGGER.error("Failed to extract internal emulator configs");
			LOGGER.error(ex);
			return false;
		} finally {
			try{
				// zipFile or out may still be null if the asset copy failed, and the empty catch
				// absorbs that.
				zipFile.close();
			} catch(Exception ex) { }
			
			try {
				out.close();
			} catch(Exception ex) { }
		}
		
		return true;
	}
	
	/**
	 * Persist the installed emulator configs, keeping a backup of the previous file
	 * @return true if the configs are written out to disk, else false
	 */
	public boolean writeToDisk() {
		boolean writeSuccess = false;

		try {
			File persistDatabase = new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/EMULATORCONFIGCACHE.DAT");
			File backupDatabase = new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/EMULATORCONFIGCACHE.BAK");
			try {
				if(persistDatabase.exists()) {
					// The previous cache is moved aside first so a failed write can fall back to
					// it. After a successful write, the .BAK file keeps the prior version.
					persistDatabase.renameTo(backupDatabase);
				}

				try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(persistDatabase))) {
					oos.writeObject(installedEmulatorConfigs);
				}

				writeSuccess = true;
			} catch(Exception ex) {
				LOGGER.error(ex);
				
				// Write failed, restore backup file to primary
				if(backupDatabase.exists()) {
					// Puts the old cache back under the primary name. The delete only has work to
					// do if that rename failed.
					backupDatabase.renameTo(persistDatabase);
					backupDatabase.delete();
				}
			}
		} catch (Exception ex) {
			LOGGER.error("Failed to write out updated system cache");
			LOGGER.error(ex);
		}
		
		return writeSuccess;
	}
	
	/**
	 * Load the persisted installed emulator configs
	 * @return true if the configs load successfully, else false
	 */
	@SuppressWarnings("unchecked")
	public boolean loadFromDisk() {
		File persistDatabase = new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/EMULATORCONFIGCACHE.DAT");
		if(persistDatabase.exists()) {
			ObjectInputStream ois = null;
			FileInputStream cache = null;
			try {
				cache = new FileInputStream(persistDatabase);
				// Reads through the class filter, so a cache holding any other class fails with
				// InvalidClassException, which is caught as an IOException below.
				ois = openConfigCacheStream(cache);
				// Replaces the map object, so a reference taken earlier from
				// getInstalledEmulatorConfigs no longer reflects the manager's state.
				installedEmulatorConfigs = (HashMap<String, EmulatorConfiguration>)ois.readObject();
				isLoaded = true;
			} catch (StreamCorruptedException e) {
				LOGGER.error(e);
				isLoaded = false;
			} catch (FileNotFoundException e) {
				LOGGER.error(e);
				isLoaded = false;
			} catch (IOException e) {
				LOGGER.error(e);
				isLoaded = false;
			} catch (ClassNotFoundException e) {
				LOGGER.error(e);
				isLoaded = false;
			} finally {
				try {
					// ois stays null if opening the stream failed, and the empty catch absorbs
					// that. cache is closed separately for that case.
					ois.close();
				} catch (Exception ex) {
				}
				try {
					cache.close();
				} catch (Exception ex) {
				}
			}
		} else {
			LOGGER.error(persistDatabase.getPath() + " does not exist");
			isLoaded = false;
		}
		
		return isLoaded;
	}

	/**
	 * Wraps the stream so deserialization resolves only HashMap, ArrayList, String and
	 * EmulatorConfiguration. These cover the cached map and the lists and maps inside each config.
	 */
	private ObjectInputStream openConfigCacheStream(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				if(!name.equals(HashMap.class.getName())
						&& !name.equals(ArrayList.class.getName())
						&& !name.equals(String.class.getName())
						&& !name.equals(EmulatorConfiguration.class.getName())) {
					throw new InvalidClassException(name, "Unexpected class in emulator config cache");
				}
				return super.resolveClass(desc);
			}
		};
	}

	public boolean isLoaded() {
		return isLoaded;
	}

	public void setLoaded(boolean isLoaded) {
		this.isLoaded = isLoaded;
	}

	/**
	 * Returns the live map, not a copy, so changes made by the caller show up in the next
	 * writeToDisk.
	 */
	public HashMap<String, EmulatorConfiguration> getInstalledEmulatorConfigs() {
		return installedEmulatorConfigs;
	}

	public void setInstalledEmulatorConfigs(HashMap<String, EmulatorConfiguration> installedEmulatorConfigs) {
		this.installedEmulatorConfigs = installedEmulatorConfigs;
	}

	public HashMap<String, EmulatorConfiguration> getSupportedEmulatorConfigs() {
		return supportedEmulatorConfigs;
	}

	public void setSupportedEmulatorConfigs(HashMap<String, EmulatorConfiguration> supportedEmulatorConfigs) {
		this.supportedEmulatorConfigs = supportedEmulatorConfigs;
	}
}
