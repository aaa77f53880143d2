package com.zalviria.nostalgia.configurator;

import android.os.AsyncTask;
import android.os.Environment;

import com.zalviria.nostalgia.Nostalgia;
import com.zalviria.nostalgia.dataobjects.FetchOperationEnum;
import com.zalviria.nostalgia.dataobjects.GameDetails;
import com.zalviria.nostalgia.dataobjects.SystemConfiguration;
import com.zalviria.nostalgia.datasource.DataSourceUtilities;
import com.zalviria.nostalgia.datasource.Stacker;
import com.zalviria.nostalgia.datasource.ZalviriaService;
import com.zalviria.nostalgia.logger.NostalgiaLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class Fetch extends AsyncTask<Void, Float, Void> {
	
	NostalgiaLogger LOGGER = new NostalgiaLogger("Fetch", true);
	
	private ArrayList<SystemConfiguration> systemConfigurations;
	private FetchOperationEnum.FetchOperation operation;
	private ConfigActivity configActivity;
	private ArrayList<Thread> writeStack = new ArrayList<Thread>();
	private ExecutorService executor;
	
	public Fetch (){
		// One worker thread means queued write threads run one at a time, in the order they were
		// submitted.
		executor = Executors.newSingleThreadExecutor();
	}
	
	public void init (ArrayList<SystemConfiguration> systems, FetchOperationEnum.FetchOperation fetchType, ConfigActivity callerActivity){
		this.systemConfigurations = systems;
		this.operation = fetchType;
		this.configActivity = callerActivity;
	}
	
	@Override
	protected Void doInBackground(Void... arg0) {
		
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		
		int systemIndex = 0;
		
		//for all system configurations	
		for (SystemConfiguration systemConfiguration : systemConfigurations){
			
			//check if metadata folder exists; if it doesn't, we should definitely create it
			File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/" + systemConfiguration.getSystemName() + "/metadata/");
			// Created even when the ROM path is missing, so every configured system gets a
			// metadata folder.
			if (!folder.exists()){
				folder.mkdirs();
			}
			
			//only if the ROM folder exists can we proceed with the fetch
			if (new File(systemConfiguration.getRomPath()).exists()){
				
				//establish an ignore list for all fetch operations
				HashSet<String> ignoreList = new HashSet<String>();
				ignoreList.add(".jpg");
				ignoreList.add(".png");
				ignoreList.add(".info");
				ignoreList.add("neogeo.zip");
				
				//add the system configuration ignore list
				ignoreList.addAll(systemConfiguration.getIgnoreList());
				
				String path = systemConfiguration.getRomPath();
				boolean recursive = systemConfiguration.isRecursive();
				
				//declare our game data cache
				ArrayList<GameDetails> gameDataCache = new ArrayList<GameDetails>();
				
				try{
					int gameIndex = 0;
					LOGGER.info("Populating list of ROM files in path: " + path);
					// Duplicate CD tracks are removed before hashing, so a multi-track image is
					// hashed and fetched once.
					ArrayList<File> files = removeCDImageDuplicates(getRomFiles(path, ignoreList, recursive));
					LOGGER.info("ROM list populated with " + files.size() + " entries");
					
					for(File romFile : files){
						
						// Stays empty if hashing fails, and the fetch still proceeds with it.
						String md5 = "";
						
						try (FileInputStream rom = new FileInputStream(romFile)) {
							long startTime = Calendar.getInstance().getTimeInMillis();
							md5 = new String(Hex.encodeHex(DigestUtils.md5(rom)));
							long md5GenTime = Calendar.getInstance().getTimeInMillis() - startTime;
							LOGGER.info("It took " + md5GenTime + " millis to generate MD5");
						} catch (FileNotFoundException e){
							LOGGER.info(romFile.getName() + ": File missing, cannot generate MD5");
						} catch (Exception e2){
							LOGGER.info(romFile.getName() + ": Exception generating MD5:");
							LOGGER.error(e2);
						}
						
						LOGGER.info("Beginning fetch for ROM: " + romFile.getPath());
						LOGGER.info("Fetching operation: " + operation);
						
						try{
							GameDetails myGameDetails;
							switch(operation){
								case ALL:
									myGameDetails = fetchData(romFile, md5, systemConfiguration.getSystemName());
									addGameDetailsToCache(myGameDetails, gameDataCache);
									break;
								case MISSING:
									myGameDetails = fetchMissingData(romFile, md5, systemConfiguration.getSystemName());
									addGameDetailsToCache(myGameDetails, gameDataCache);
									break;
								case REFRESH:
									//check if a metadata file exists in the same location as the ROM
									//if it does, then we're going to use that; if not, then we'll fall back to the md5 metadata file
									//in either case, we are going to cache the metadata from the corresponding md5 if this exists
									{
										File md5InfoFile = new File(Environment.getExternalStorageDirectory().getPath()
												+ "/Nostalgia/" + systemConfiguration.getSystemName()
												+ "/metadata/" + md5 + ".info");
										// The ROM path with its last extension swapped, e.g.
										// "/roms/Game.sfc" becomes "/roms/Game.info". A path
										// without a dot throws here, and the outer catch logs it
										// as a failed fetch.
										File userInfoFile = new File(romFile.getPath().substring(0, romFile.getPath().lastIndexOf(".")) + ".info");
										
										// REFRESH never queries the service. A ROM with neither a
										// user .info nor an md5 .info gets no entry in the cache.
										if (userInfoFile.exists()){
											myGameDetails = populateMetadataFromFile(romFile, userInfoFile, md5, systemConfiguration.getSystemName());
											
											//completed, favorite and emulator are always loaded from the cached md5 copy
											if (md5InfoFile.exists()){
												GameDetails cachedGameDetails = populateMetadataFromFile(romFile, md5InfoFile, md5, systemConfiguration.getSystemName());
												myGameDetails.setCompleted(cachedGameDetails.isCompleted());
												myGameDetails.setFavorite(cachedGameDetails.isFavorite());
												myGameDetails.setEmulator(cachedGameDetails.getEmulator());
											}
											
											addGameDetailsToCache(myGameDetails, gameDataCache);
											// Only the merged user-file variant is queued for
											// writing. The md5-only branch just reads.
											executor.execute(myGameDetails.getWriteThread());
											
										} else if (md5InfoFile.exists()){
											
											myGameDetails = populateMetadataFromFile(romFile, md5InfoFile, md5, systemConfiguration.getSystemName());
											addGameDetailsToCache(myGameDetails, gameDataCache);
										}
									}
									
									break;
							}
						} catch (Exception e){
							LOGGER.error("Failed to fetch " + romFile.getPath());
							LOGGER.error(e);
						}
						
						gameIndex++;
						// Advances for every ROM, including ones whose fetch failed, so the bar
						// always reaches the end.
						publishProgress((float) gameIndex / (float) files.size());
					}
				} catch (Exception e){
					LOGGER.error("Failed to parse directory structure");
					LOGGER.error(e);
				}
				
				// When no ROM produced details, the existing .DAT is left untouched rather than
				// overwritten with an empty list.
				if (!gameDataCache.isEmpty()){

					//sort the games by the system's sort option before persisting the stack setting
					DataSourceUtilities util = new DataSourceUtilities();
					// Sorting happens before writing, so the .DAT is stored in the system's sort
					// order.
					util.sortGameDetails(gameDataCache, systemConfiguration.getSortOption(), systemConfiguration.getSystemName());
					
					//write the game data cache to disk
					writeGameDataCache(systemConfiguration, gameDataCache);
					
					//stack the game data cache from the metadata files, once the queued writes are done
					try {
						executor.submit(new Runnable() { public void run() {} }).get();
					} catch (Exception e) {
						LOGGER.error(e);
					}
					Stacker stacker = new Stacker();
					stacker.persistStackSetting(systemConfiguration);
				} else {
					LOGGER.error("Fetch cache is empty");
				}
			}
			
			systemIndex++;
			// Only systems after the first are announced, encoded as index plus 100 so
			// onProgressUpdate can tell them apart from per-game fractions below 1. For example,
			// the third system (index 2) is published as 102.
			if (systemIndex < systemConfigurations.size())
				publishProgress(systemIndex+100f); //adding 100 as a readability and magnitude of difference indicator
		}
		
		// Every write has been queued; the worker ends once they are done.
		executor.shutdown();
		return null;
	}
	
    @Override
    protected void onProgressUpdate(Float... values) {
    	for(float value : values){
	    	// Values below 1 are per-game fractions. Values of 100 or more are system
	    	// announcements. A value of exactly 1.0, published after the last game, matches
	    	// neither branch and changes nothing.
	    	if (value < 1)
	    		configActivity.updateProgressBar(value);
	    	else if (value >= 100){
	    		//a system fetch has been completed, on to the next one
	    		LOGGER.info(systemConfigurations.get((int)value-100 /*again adding 100 as a readability indicator*/).getSystemName());
	    		configActivity.updateFetchingSystem(systemConfigurations.get((int)value-100 /*again adding 100 as a readability indicator*/).getSystemName());
	    		// A new system restarts the bar near zero.
	    		configActivity.updateProgressBar(0.01f);
	    	}
    	}
    }
    
    @Override
    protected void onPostExecute(Void result) {
    	
    	//report on the remaining write stack until it has been emptied
    	configActivity.updateProgressBar(-1);
    	int writeStackSize = writeStack.size();
    	LOGGER.info("Write Stack Size: " + writeStackSize);
    	while (!writeStack.isEmpty()){
    		if (writeStack.size() < writeStackSize){
    			writeStackSize = writeStack.size();
    			LOGGER.info("File Write Stack Size: " + String.valueOf(writeStack.size()));
    		}
    	}
    }
    
    private void addGameDetailsToCache(GameDetails myGameDetails, ArrayList<GameDetails> gdCache){
    	if (myGameDetails != null){
    		gdCache.add(myGameDetails);
    	} else {
    		LOGGER.warning("Fetch against rom file resulted in a null object");
    	}
    }
    
	private GameDetails fetchData(File romFile, String md5, String system){
		
		
		File md5CoverFile = new File(Environment.getExternalStorageDirectory().getPath()
            	+ "/Nostalgia/" + system
            	+ "/metadata/" + md5 + ".jpg");
        
        GameDetails romDetails = fetchGameMetadata(romFile, md5, system);
        // Covers are fetched only when the metadata names cover art and no md5 cover exists yet.
        if (romDetails != null && romDetails.getCoverArt() != null && !romDetails.getCoverArt().isEmpty() && !md5CoverFile.exists()){
        	romDetails.setMd5(md5);
			fetchGameCover(romDetails);
        }
        
        return romDetails;
	}
	
	private GameDetails fetchMissingData(File romFile, String md5, String system){
		
		//check if a metadata file exists in the same location as the ROM
		//if it does, then we're going to use that; if not, then we'll create the metadata from scratch
		File md5InfoFile = new File(Environment.getExternalStorageDirectory().getPath()
				+ "/Nostalgia/" + system 
				+ "/metadata/" + md5 + ".info");
		
		File md5CoverFile = new File(Environment.getExternalStorageDirectory().getPath()
            	+ "/Nostalgia/" + system
            	+ "/metadata/" + md5 + ".jpg");
		
		GameDetails romDetails;
		
		//if a user .info exists, use it but take completed, favorite and emulator from the md5 .info
		//if only the md5 .info exists, use it
		//if neither exists, fetch the metadata
		//if neither the user cover nor the md5 cover exists, fetch the cover
		File userInfoFile = new File(romFile.getPath().substring(0, romFile.getPath().lastIndexOf(".")) + ".info");
		File userCoverFile = new File(romFile.getPath().substring(0, romFile.getPath().lastIndexOf(".")) + ".jpg");
		
		//if a user metadata file exists then we're going to populate metadata from that
		if (userInfoFile.exists()){
			romDetails = populateMetadataFromFile(romFile, userInfoFile, md5, system);
			
			//completed, favorite and emulator are always loaded from the cached md5 copy
			if (md5InfoFile.exists()){
				GameDetails cachedGameDetails = populateMetadataFromFile(romFile, md5InfoFile, md5, system);
				romDetails.setCompleted(cachedGameDetails.isCompleted());
				romDetails.setFavorite(cachedGameDetails.isFavorite());
				romDetails.setEmulator(cachedGameDetails.getEmulator());
			}
		//if not, we're going to use the metadata file for the md5
		} else if (md5InfoFile.exists()){
			romDetails = populateMetadataFromFile(romFile, md5InfoFile, md5, system);
			
		//if neither file exists then we are going to fetch the metadata
		} else {
			romDetails = fetchGameMetadata(romFile, md5, system);
		}
        
        // A cover is requested only when neither the user's .jpg beside the ROM nor the md5 .jpg
        // exists.
        if (!userCoverFile.exists() && !md5CoverFile.exists()){
        	romDetails.setMd5(md5);
			fetchGameCover(romDetails);
        }
        
        return romDetails;
	}
	
	private GameDetails fetchGameMetadata(File romFile, String md5, String system){

		LOGGER.info("Beginning fetch for metadata for file: " + romFile.getName());
		GameDetails gameDetails = null;
		try {
			gameDetails = new GameDetails(system, md5, romFile.getPath());
		} catch (Exception e1) {
			LOGGER.error("Failed to create basic gameDetails object from system and rom");
			LOGGER.error(" System: " + system);
			LOGGER.error(" System: " + romFile);
			LOGGER.error(e1);
		}
		
		//purposefully isolating the entire set of queries in a try/catch to handle any fetch related exception
		try {
			String filename = romFile.getPath();
			// Keeps the extension and drops only the directory: "/roms/x/game.zip" becomes
			// "game.zip".
			filename = filename.substring(filename.lastIndexOf('/') + 1, filename.length());

			//arcade roms are looked up by their arcade name
			if ("NEOGEO".equals(system)){
				// For NEOGEO the lookup uses the arcade name, possibly with ".fakefile". If
				// nothing usable comes back, it falls back to the bare file name.
				filename = getMameName(filename);
				if (filename == null || filename.isEmpty()){
					filename = romFile.getPath();
					filename = filename.substring(filename.lastIndexOf('/') + 1, filename.length());
				}
			}
			
			ZalviriaService zalviriaService = new ZalviriaService();
	        String discoveredName = zalviriaService.findGame(filename, system);
	        // When the service finds nothing, the generic entry is returned. That path queues its
	        // own write, so the write below is not reached.
	        if (!discoveredName.isEmpty()){
	        	gameDetails.setTitle(discoveredName);
	        } else {
	        	//generate a basic game entry with whatever information is possible, typically just the filename or arcade name
	            return createGenericGameEntry(romFile, md5, system);
	        }
	        
	        //if the game was found then we need to scoop up all other details
			gameDetails = zalviriaService.populateGameDetails(gameDetails);
		} catch (Exception e3) {
			LOGGER.error("Something went wrong during the fetch");
			LOGGER.error(e3);
		}
		
	    //write the game details on the executor thread
		executor.execute(gameDetails.getWriteThread());
		
		return gameDetails;
	}
	
	private void fetchGameCover(GameDetails gameDetails){
		
		ZalviriaService zalviriaService = new ZalviriaService();
		zalviriaService.getGameCover(gameDetails);
		
	}
	
    private void writeGameDataCache(SystemConfiguration systemConfiguration, ArrayList<GameDetails> results){
        
        if (!results.isEmpty()){
        	
        	File newFile = new File(Environment.getExternalStorageDirectory().getPath()
        			+ "/Nostalgia/" + systemConfiguration.getSystemName() + ".DAT");
        	File backup = new File(Environment.getExternalStorageDirectory().getPath()
        			+ "/Nostalgia/" + systemConfiguration.getSystemName() + ".BAK");
        	
        	// The old .DAT is moved aside first. A failed write can then restore it, and after a
        	// successful write the .BAK holds the previous run's data.
        	try {//backup the .DAT to a .BAK
        		if (newFile.exists())
        			newFile.renameTo(backup);
        		
        		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(newFile))) {
					out.writeObject(results);
				}
			} catch (Exception e) {
				LOGGER.error(e);
				
				//if when writing to the .DAT we fail, and a .BAK file exist we're going to rename the file to DAT and delete the .BAK
				if (backup.exists()){
					backup.renameTo(newFile);
					backup.delete();
				}
			}
        }
    }
    
	private GameDetails populateMetadataFromFile(File romPath, File userInfoFile, String md5, String system){
		GameDetails details;
		try {
			details = new GameDetails(userInfoFile);
			// Values taken from the ROM actually found on disk override whatever the .info file
			// recorded.
			details.setFileName(romPath.getPath()); //just to make sure, even though recorded
			details.setSystem(system); //just to be all contingencies, even though this ought to be in the file
			details.setMd5(md5); //just to be all contingencies, even though this ought to be in the file
		} catch (Exception e) {
			LOGGER.info(romPath.getPath());
			LOGGER.error(e);
			// An unreadable .info degrades to a generic entry, which also queues a write.
			details = createGenericGameEntry(romPath, md5, system);
		}
		
		return details;
	}
	
	private GameDetails createGenericGameEntry(File romFile, String md5, String system){
		String title = romFile.getPath();
        if ("NEOGEO".equals(system)){
        	title = getMameName(title);
			// getMameName appends ".fakefile" to names found in arcade.properties. That suffix is
			// cut off here so it never reaches the title.
			int fakeFileIndex = title.indexOf(".fakefile");
			if (fakeFileIndex >= 0)
				title = title.substring(0, fakeFileIndex); //remove the fakefile aspect of the name
			
			if (title == null || title.isEmpty()){
				title = romFile.getPath();
				title = title.substring(title.lastIndexOf('/') + 1, title.lastIndexOf('.'));
			}
        } else {

        	//use the file name without path and extension as the title
        	if (title.lastIndexOf('.') > title.lastIndexOf('/'))
        		title = title.substring(title.lastIndexOf('/') + 1, title.lastIndexOf('.'));
        }
		
		//remove parenthetical and bracketed references such as region
		title = title.replaceAll("\\(.+\\)", "").replaceAll("\\[.+\\]", "");
        
		GameDetails details = new GameDetails(system, md5, romFile.getPath());
		details.setTitle(title);
		
		//persist the game details on the executor thread
		executor.execute(details.getWriteThread());

		return details;
	}
	
	private ArrayList<File> getRomFiles(String path, HashSet<String> ignoreList, boolean recursive){
		
        LOGGER.info("Searching directory: " + path);
        LOGGER.info("Ignored extensions:");
        for (String ignore : ignoreList){
        	LOGGER.info("-----" + ignore);
        }
		                
		ArrayList<File> searchWords = new ArrayList<File>();

        File fileItem = new File(path);
        File[] files = fileItem.listFiles();
        for (File tmpFile : files){
        	
        	if (tmpFile.isDirectory()){
        		if (recursive){
        			searchWords.addAll(getRomFiles(tmpFile.getPath(), ignoreList, recursive));
        		}
        	} else {

        		boolean addThisFile = true;
        		
    			String fileName = tmpFile.getName().toLowerCase(Locale.US);
    			
    			if (fileName.contains(".")){
	        		//get the file extension
	    			String extension = fileName.substring(fileName.lastIndexOf("."), fileName.length());
	    			
	    			//two wrinkles
	    			//1) need to fix up the .0A001 extensions
					if (tmpFile.getName().endsWith(".0A" + extension)){
						extension = ".0A" + extension;
					}
					
					//2) exclude ignored extensions, the neogeo bios archive, resource forks and bios files
					if (ignoreList.contains(extension.toLowerCase(Locale.US))){
						addThisFile = false;
					} else if ("neogeo.zip".equals(fileName) || fileName.contains("._") || fileName.contains("bios")){
						addThisFile = false;
					}
					
	    			if (addThisFile)
	    				searchWords.add(tmpFile);
    			}
        	}
        }
		return searchWords;
	}
	
	private ArrayList<File> removeCDImageDuplicates(ArrayList<File> files){
		
		//produce the list of full absolute file paths
		HashSet<String> fileNames = new HashSet<String>();
		for (File file : files){
			fileNames.add(file.getPath());
		}
		
		//remap the cd images
		//map [path without track and extension] = <item0, item1, ... itemX>
		HashMap<String, HashSet<String>> romList = new HashMap<String, HashSet<String>>();
		for (String fileName : fileNames){
			String cleanTitle = fileName.replaceAll("\\ \\(Track [0-9]+\\)", "");
			// Paths are grouped by their text with " (Track N)" and the extension removed. "Game
			// (Track 1).bin", "Game (Track 2).bin" and "Game.cue" all share the key "Game".
			if (!romList.containsKey(cleanTitle.substring(0, cleanTitle.lastIndexOf(".")))){
				HashSet<String> duplicates = new HashSet<String>();
				duplicates.add(fileName);
				romList.put(cleanTitle.substring(0, cleanTitle.lastIndexOf(".")), duplicates);
			} else {
				romList.get(cleanTitle.substring(0, cleanTitle.lastIndexOf("."))).add(fileName);
			}
			
		}
		
		//stack the items on top of their filenames (cue, bin, iso)
		LOGGER.info("Menu Items:");
		ArrayList<File> finalFiles = new ArrayList<File>();
		// The result follows HashMap iteration order, not directory order. The cache is sorted
		// later anyway.
		for (String title : romList.keySet()){
			HashSet<String> itemList = romList.get(title);
			
			// Within a group, .cue wins over .bin, which wins over .iso, and only that one file is
			// kept. If none of these exists under the bare key, every member is kept. So a group
			// holding only track files keeps all of its tracks. Extension matching is
			// case-sensitive here.
			if (itemList.contains(title + ".cue")){
				finalFiles.add(new File(title + ".cue"));
				LOGGER.info("------" + title + ".cue");
			} else if (itemList.contains(title + ".bin")){
				finalFiles.add(new File(title + ".bin"));
				LOGGER.info("------" + title + ".bin");
			} else if (itemList.contains(title + ".iso")){
				finalFiles.add(new File(title + ".iso"));
				LOGGER.info("------" + title + ".iso");
			} else {
				for (String game : itemList){
					finalFiles.add(new File(game));
					LOGGER.info("------" + game);
				}
			}
		}
		
		return finalFiles;
	}
	
	/**
	 * Looks up the lowercased input first, then the name with directory and extension stripped.
	 * Properties are reloaded from assets on every call. If loading fails, the stripped name is
	 * returned unchanged.
	 */
	private String getMameName(String rom){
    	String aName = rom;
    	
    	if (aName.contains("/"))
    		aName = aName.substring(aName.lastIndexOf("/")+1, aName.length());
    	if (aName.contains("."))
    		aName = aName.substring(0, aName.lastIndexOf("."));

		Properties props = new Properties();		
		try (InputStream in = Nostalgia.getAppContext().getAssets().open("arcade.properties")) {
			props.load(in);
		} catch (IOException e) {
			//no harm here...
		}
		
		if (props.containsKey(rom.toLowerCase(Locale.US))){
			
			aName = props.get(rom.toLowerCase(Locale.US)).toString();
			//truncate the PD etc status from the name if the status exists
			if (aName.contains(" / ")){
				// A value such as "Some Title / status" becomes "Some Title" before ".fakefile" is
				// appended.
				aName = aName.substring(0, aName.indexOf(" /"));
			}

			aName = aName.trim()+".fakefile";
		}
		else if (props.containsKey(aName.toLowerCase(Locale.US))){
			aName = props.get(aName.toLowerCase(Locale.US)).toString();
			
			//truncate the PD etc status from the name if the status exists
			if (aName.contains(" / ")){
				aName = aName.substring(0, aName.indexOf(" /"));
			}

			aName = aName.trim()+".fakefile";
		}
		return aName;
	}

}
