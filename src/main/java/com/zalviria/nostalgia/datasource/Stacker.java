/*
 * Rebuilds a system's game list from the .info files in its metadata folder and writes it, sorted,
 * as one serialized list to Nostalgia/<system>.DAT on external storage. Both modes start from
 * loadInfoFiles, which groups entries by their title with bracketed tags stripped. stack keeps one
 * entry per group that carries every file name in that group, while unStack keeps every entry.
 * Each rebuild also stores title and rom counts in the SystemConfiguration it is given.
 */
package com.zalviria.nostalgia.datasource;

import android.os.Environment;

import com.zalviria.nostalgia.dataobjects.GameDetails;
import com.zalviria.nostalgia.dataobjects.SystemConfiguration;
import com.zalviria.nostalgia.logger.NostalgiaLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class Stacker {
	private static final NostalgiaLogger LOGGER = new NostalgiaLogger(Stacker.class.getSimpleName(), false);

    /**
     * The flag is flipped before the rebuild. It stays flipped even when the rebuild returns early
     * because the rom path is missing.
     */
    public void toggleStack(SystemConfiguration systemConfig) {
		//Check to see if we are Stacked/unstacked already:
		if (systemConfig.isStacked()) {
			systemConfig.setStacked(false);
			//set unstacked
			LOGGER.info("Games are stacked. Unstacking now.");
			unStack(systemConfig);
		} else {
			//set stacked
			systemConfig.setStacked(true);
			LOGGER.info("Games are unstacked. Stacking now.");
			stack(systemConfig);
		}

	}

	/**
	 * Rebuilds the list for the current stacked setting without changing that setting.
	 */
	public void persistStackSetting(SystemConfiguration systemConfig) {
		if (systemConfig.isStacked()) {
			stack(systemConfig);
		} else {
			unStack(systemConfig);
		}
	}

	/**
	 * Writes every grouped game as its own entry. The rom path only needs to exist here, whereas
	 * stack also requires it to be a directory.
	 */
	public void unStack(SystemConfiguration systemConfig) {
		ArrayList<GameDetails> gameCache = new ArrayList<GameDetails>();
		
		if (systemConfig.getRomPath() == null || !new File(systemConfig.getRomPath()).exists()) {
			LOGGER.info("Rom path is either empty or unreachable");
			return;
		}
		int roms = 0;
		
		HashMap<String, ArrayList<GameDetails>> infoFiles = loadInfoFiles(systemConfig);

		// Titles are counted from the groups, so both modes store the same title count.
		systemConfig.setTitles(infoFiles.keySet().size());
		
		// HashMap iteration order is arbitrary, but writeResults sorts the list before writing it.
		for (String title : infoFiles.keySet()) {
			for (GameDetails gameDetails : infoFiles.get(title)) {
				roms++;
				gameCache.add(gameDetails);
			}
		}
		
		systemConfig.setRoms(roms);
		
		if(!gameCache.isEmpty()) {
			writeResults(gameCache, systemConfig);
		}
	}

	/**
	 * Collapses each title group into one entry. An early return leaves the counts and the DAT
	 * file as they were.
	 */
	public void stack(SystemConfiguration systemConfig) {
		ArrayList<GameDetails> gameCache = new ArrayList<GameDetails>();
		
		if (systemConfig.getRomPath() == null || !new File(systemConfig.getRomPath()).exists() ||
				!new File(systemConfig.getRomPath()).isDirectory()) {
			LOGGER.info("Rom path is either empty or unreachable");
			return;
		}
		int roms = 0;

		HashMap<String, ArrayList<GameDetails>> infoFiles = loadInfoFiles(systemConfig);
		
		systemConfig.setTitles(infoFiles.keySet().size());
		
		for (String title : infoFiles.keySet()) {
			LOGGER.info("Processing Title: " + title);
			GameDetails master = null;
			for (GameDetails gameDetails : infoFiles.get(title)) {
				roms++;
				// The first game in the group's list becomes the master. Its own file name is
				// added too, so the duplicates list holds every file of that title, for example 3
				// names for a group of 3.
				if (master == null) {
					master = gameDetails;
                    master.addDuplicates(gameDetails.getFileName());
				} else {
                    master.addDuplicates(gameDetails.getFileName());
				}
			}
            // A title with a single file ends up with an empty duplicates list. The master is
            // never null here because loadInfoFiles only creates a group when it adds a game to
            // it.
            if (master.getDuplicates().size() == 1) {
                master.getDuplicates().clear();
            }
			gameCache.add(master);
		}
		systemConfig.setRoms(roms);
		
		if(!gameCache.isEmpty()) {
			writeResults(gameCache, systemConfig);
		}
	}
	
	/**
	 * Reads every .info file in <external storage>/Nostalgia/<system>/metadata/ and keeps a game
	 * only when its rom file exists and its title is not empty.
	 */
	private HashMap<String, ArrayList<GameDetails>> loadInfoFiles(SystemConfiguration systemConfig) {
		HashMap<String, ArrayList<GameDetails>> infoFileList = new HashMap<String, ArrayList<GameDetails>>();
		
		File dir = new File(Environment.getExternalStorageDirectory().getPath()
                + "/Nostalgia/"
                + systemConfig.getSystemName() + "/metadata/");
		
		// A system whose metadata folder is not there yet has no info files.
		File[] files = dir.listFiles();
		for (File file : files == null ? new File[0] : files) {
			if (file.getName().endsWith(".info")) {
				try {
					GameDetails gameDetails = new GameDetails(file);
                    LOGGER.info("Metadata File Path: " + gameDetails.getFileName());
                    LOGGER.info("Does MetaData File Exist: " + new File(gameDetails.getFileName()).exists());
                    if (new File(gameDetails.getFileName()).exists() && !gameDetails.getTitle().isEmpty()) {
                        String extension = gameDetails.getFileName().toLowerCase(Locale.US);
                        // A name containing ".0a." keeps the text from that marker onward, which
                        // still contains ".0a." and so is excluded below. Otherwise the text from
                        // the last dot is kept, for example "/roms/Game.SMC" gives ".smc", so
                        // ignore-list entries must be lowercase and include the dot.
                        if (extension.contains(".0a.")) {
                            extension = extension.substring(extension.indexOf(".0a."), extension.length());
                        } else {
                            extension = extension.substring(extension.lastIndexOf("."), extension.length());
                        }

                        if (!systemConfig.getIgnoreList().contains(extension) && !extension.contains(".0a.")) {
                            // The patterns are greedy and strip from the first bracket to the last
                            // one of each kind, and the spaces left are trimmed: "Zelda (U) [!]"
                            // and "Zelda (U)" both give "Zelda", and grouping needs an exact match.
                            String title = gameDetails.getTitle().replaceAll("\\[.*\\]", "").replaceAll("\\(.*\\)", "").replaceAll("\\{.*\\}", "").trim();
                            // Games whose stripped titles match exactly share one list, in the
                            // order listFiles returned their files.
                            if (infoFileList.containsKey(title)) {
                                infoFileList.get(title).add(gameDetails);
                            } else {
                                ArrayList<GameDetails> list = new ArrayList<GameDetails>();
                                list.add(gameDetails);
                                infoFileList.put(title, list);
                            }
                        }
                    }
				} catch (Exception e) {
					// A file that fails to parse or check is logged and skipped, and the scan
					// carries on with the next file.
					LOGGER.error("Failed to add info file: " + file.getPath());
					LOGGER.error(e);
				}
			}
		}
		LOGGER.info("Size of retrieved file list: " + infoFileList.size());
		return infoFileList;
	}

	/**
	 * Sorts with the system's sort option, which also stamps the system name on each game, and
	 * then serializes the whole list as a single object.
	 */
	private void writeResults (ArrayList<GameDetails> results, SystemConfiguration systemConfig) {
		if (!results.isEmpty()) {
            DataSourceUtilities util = new DataSourceUtilities();
            results = util.sortGameDetails(results, systemConfig.getSortOption(), systemConfig.getSystemName());

			File newFile = new File(Environment.getExternalStorageDirectory().getPath()
					+ "/Nostalgia/"
					+ systemConfig.getSystemName() + ".DAT");
			LOGGER.info(newFile.getPath());
			File backup = new File(Environment.getExternalStorageDirectory().getPath()
					+ "/Nostalgia/"
					+ systemConfig.getSystemName() + ".BAK");
			try {
				//back up the existing file
				if (newFile.exists()) {
					// Any existing DAT is renamed to BAK before writing. After a successful write
					// the BAK is left in place and holds the previous list.
					newFile.renameTo(backup);
				}
				
				// write the object
				try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(newFile))) {
					out.writeObject(results);
				}

			} catch (Exception e) {
				LOGGER.error(e);
				if (backup.exists()) {
					// If writing fails, the BAK is renamed back so the earlier list is restored.
					backup.renameTo(newFile);
					backup.delete();
				}
			}
		} 
	}
}
