/*
 * Holds the descriptive and play-state fields for one game ROM or Android application. It can be
 * built as a copy, from a name, from a system/md5/file name triple, or from a file on disk.
 * File-based construction parses an XML properties info file through loadFromInfoFile and then
 * derives the metaData and coverArt paths from the result. getWriteThread hands the object to a
 * GameDetailsWriteThread, which writes the fields back in the same key format under the system's
 * metadata folder.
 */
package com.zalviria.nostalgia.dataobjects;

import android.os.Environment;

import com.zalviria.nostalgia.logger.NostalgiaLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

public class GameDetails implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Shared with every write thread made by getWriteThread, so read and write errors go to the
	 * same logger.
	 */
	private static final NostalgiaLogger LOGGER = new NostalgiaLogger(GameDetails.class.getSimpleName(), false);

	//Static properties
	private String md5 = "";
	private String fileName = "";
	private String baseUrl = "";

	//Meta data properties
	private String title = "";
	private String releaseDate = "";
	private String summary = "";
	private String esrbRating = "";
	private String players = "";
	private String coop = "";
	private String developer = "";
	private String publisher = "";
	private String reviewRating = "";

	//Android specific properties
	private String appId = "";
	private String packageName = "";
	private boolean isApplication;

	//Nostalgia specific properties
	private String system = "";
	private boolean isSelected = false;
	private boolean isFavorite = false;
	private boolean isPlayed = false;
	private boolean isCompleted = false;
	private long timePlayed = 0;

	private String metaData = "";
	private String coverArt = "";
	private String boxArt = "";
	private String emulator = "default";

	/**
	 * Kept in natural string order by addDuplicates; both list methods recreate it as an empty
	 * list if it is ever null.
	 */
	private ArrayList<String> duplicates = new ArrayList<String>();

	/**
	 * Copies only the fields assigned below, so system, emulator, appId, the favorite, played and
	 * completed flags and timePlayed keep their defaults; the duplicates list is the same instance
	 * as the source's, so adding to either affects both.
	 */
	public GameDetails(GameDetails gameDetails)
	{
		this.fileName = gameDetails.getFileName();
		this.md5 = gameDetails.getMd5();
		this.baseUrl = gameDetails.getBaseUrl();
		this.title = gameDetails.getTitle();
		this.releaseDate = gameDetails.getReleaseDate();
		this.summary = gameDetails.getSummary();
		this.esrbRating = gameDetails.getEsrbRating();
		this.players = gameDetails.getPlayers();
		this.coop = gameDetails.getCoop();
		this.developer = gameDetails.getDeveloper();
		this.publisher = gameDetails.getPublisher();
		this.reviewRating = gameDetails.getReviewRating();
		this.isSelected = gameDetails.isSelected;
		this.packageName = gameDetails.getPackageName();
		this.metaData = gameDetails.getMetaData();
		this.coverArt = gameDetails.getCoverArt();
		this.duplicates = gameDetails.getDuplicates();
		this.boxArt = gameDetails.getBoxArt();
	}

	/**
	 * Picks a loader by path: a .info file under the external storage Nostalgia folder is read as
	 * a md5-named metadata file, any other .info file as a user file, and anything else as a ROM
	 * whose sibling .info must exist, for example /sdcard/roms/mario.nes needing
	 * /sdcard/roms/mario.info, or FileNotFoundException is thrown.
	 */
	public GameDetails(File romFile) throws FileNotFoundException
	{
		if(romFile.getName().endsWith(".info"))
			if (romFile.getPath().startsWith(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/"))
				getGameDetailsFromMD5InfoFile(romFile);
			else
				getGameDetailsFromUserInfoFile(romFile);
		else
			getGameDetailsFromRomFile(romFile);
	}

	/**
	 * Marks an Android application entry by the fixed fileName "application" and system "Android";
	 * all metadata stays empty.
	 */
	public GameDetails(String application)
	{
		fileName = "application";
		system = "Android";
		title = application;
	}

	/**
	 * Swaps the extension after the last dot, so "roms/mario.nes" gives "roms/mario.info" and
	 * "roms/mario.jpg"; a name with no dot makes lastIndexOf return -1 and substring throw.
	 */
	public GameDetails(String system, String md5, String fileName)
	{
		this.system = system;
		this.md5 = md5;
		this.fileName = fileName;
		this.metaData = fileName.substring(0, fileName.lastIndexOf(".")) + ".info";
		this.coverArt = fileName.substring(0, fileName.lastIndexOf(".")) + ".jpg";
	}

	/**
	 * Builds plain text with one field per line in a fixed order, with no newline after
	 * reviewRating.
	 */
	public String toString()
	{
		String html = "";
		html += title + "\n";
		html += system + "\n";
		html += releaseDate + "\n";
		html += summary + "\n";
		html += esrbRating + "\n";
		html += players + "\n";
		html += coop + "\n";
		html += developer + "\n";
		html += publisher + "\n";
		html += reviewRating;
		return html;
	}

	public void setPackageName(String packageName)
	{
		this.packageName = packageName;
	}

	public String getPackageName()
	{
		return packageName;
	}

	public String getFileName()
	{
		return this.fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public String getMd5()
	{
		return this.md5;
	}

	public void setMd5(String md5)
	{
		this.md5 = md5;
	}

	public String getEmulator()
	{
		return emulator;
	}

	public void setEmulator(String emulator)
	{
		this.emulator = emulator;
	}

	public String getMetaData()
	{
		return this.metaData;
	}

	public void setMetaData(String metaData)
	{
		this.metaData = metaData;
	}

	public String getCoverArt()
	{
		return this.coverArt;
	}

	public void setCoverArt(String coverArt)
	{
		this.coverArt = coverArt;
	}

	public String getAppId()
	{
		return this.appId;
	}

	public void setAppId(String appId)
	{
		this.appId = appId;
	}

	public String getTitle()
	{
		return this.title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getReleaseDate()
	{
		return this.releaseDate;
	}

	public void setReleaseDate(String releaseDate)
	{
		this.releaseDate = releaseDate;
	}

	public String getSummary()
	{
		return this.summary;
	}

	public void setSummary(String summary)
	{
		this.summary = summary;
	}

	public String getEsrbRating()
	{
		return this.esrbRating;
	}

	public void setEsrbRating(String esrbRating)
	{
		this.esrbRating = esrbRating;
	}

	public String getPlayers()
	{
		return this.players;
	}

	public void setPlayers(String players)
	{
		this.players = players;
	}

	public String getCoop()
	{
		return this.coop;
	}

	public void setCoop(String coop)
	{
		this.coop = coop;
	}

	public String getDeveloper()
	{
		return this.developer;
	}

	public void setDeveloper(String developer)
	{
		this.developer = developer;
	}

	public String getPublisher()
	{
		return this.publisher;
	}

	public void setPublisher(String publisher)
	{
		this.publisher = publisher;
	}

	public String getReviewRating()
	{
		return this.reviewRating;
	}

	public void setReviewRating(String reviewRating)
	{
		this.reviewRating = reviewRating;
	}

	public String getBaseUrl()
	{
		return this.baseUrl;
	}

	public void setBaseUrl(String baseUrl)
	{
		this.baseUrl = baseUrl;
	}

	public boolean isSelected()
	{
		return this.isSelected;
	}

	public void setSelected(boolean isSelected)
	{
		this.isSelected = isSelected;
	}

	public String getSystem()
	{
		return this.system;
	}

	public void setSystem(String system)
	{
		this.system = system;
	}

	public void setBoxArt(String boxArt)
	{
		this.boxArt = boxArt;
	}

	public String getBoxArt()
	{
		return this.boxArt;
	}

	public boolean isPlayed()
	{
		return this.isPlayed;
	}

	public void setPlayed(boolean isPlayed)
	{
		this.isPlayed = isPlayed;
	}

	public boolean isFavorite()
	{
		return this.isFavorite;
	}

	public void setFavorite(boolean isFavorite)
	{
		this.isFavorite = isFavorite;
	}

	public long getTimePlayed()
	{
		return this.timePlayed;
	}

	public void setTimePlayed(long timePlayed)
	{
		this.timePlayed = timePlayed;
	}

	public boolean isCompleted()
	{
		return this.isCompleted;
	}

	public void setCompleted(boolean isCompleted)
	{
		this.isCompleted = isCompleted;
	}

	/**
	 * Returns the live list, not a copy, so callers' changes are seen by this object.
	 */
	public ArrayList<String> getDuplicates()
	{
		if (this.duplicates == null)
		{
			this.duplicates = new ArrayList<String>();
		}
		return this.duplicates;
	}

	/**
	 * Re-sorts the whole list after each add; the same name can be added more than once.
	 */
	public void addDuplicates(String fileName)
	{
		if (this.duplicates == null)
		{
			this.duplicates = new ArrayList<String>();
		}

		this.duplicates.add(fileName);

		//Sort duplicates
		Collections.sort(duplicates);
	}

	/**
	 * The paths come from the rom_file value just loaded, not from the info file's own path; if
	 * rom_file is missing, fileName is "null", which has no dot, so substring throws.
	 */
	public void getGameDetailsFromMD5InfoFile(File romFile)
	{
		//Information is already assembled in its own information file.

			loadFromInfoFile(romFile);
			this.metaData = this.fileName.substring(0, this.fileName.lastIndexOf(".")) + ".info";
			this.coverArt = this.fileName.substring(0, this.fileName.lastIndexOf(".")) + ".jpg";

	}

	/**
	 * Loads a user-supplied info file, then repairs a stale ROM path: if the recorded file is
	 * missing, the same file name is tried in the info file's folder.
	 */
	public void getGameDetailsFromUserInfoFile(File romFile)
	{
		loadFromInfoFile(romFile);

		//Verifying rom file contents.
		File file = new File(this.fileName);

		//Let's try and sort out file path if the file exists but in a different location
		if (!file.exists())
		{
			String emulator = this.fileName;

			// Keeps only the part after the last '/'; for example "/old/dir/mario.nes" with the
			// info file at "/sdcard/roms/mario.info" gives the candidate "/sdcard/roms/mario.nes",
			// adopted only if that file exists.
			emulator = emulator.substring(emulator.lastIndexOf('/') + 1, emulator.length());
			String newPath = romFile.getPath().substring(0, romFile.getPath().lastIndexOf('/') + 1) + emulator;

			file = new File(newPath);
			//Re-assign as it's now correct.
			if (file.exists())
				this.fileName = newPath;
		}

		// Here metaData points at the user's own info file rather than a derived path, and the
		// cover art sits beside it.
		this.metaData = romFile.getPath();

		this.coverArt = romFile.getPath().substring(0, romFile.getPath().lastIndexOf(".")) + ".jpg";
	}

	public void getGameDetailsFromRomFile(File romFile) throws FileNotFoundException
	{
		// Replaces the ROM's extension with .info; subSequence plus string concatenation yields
		// the String path.
		File file = new File(romFile.getPath().subSequence(0, romFile.getPath().lastIndexOf(".")) + ".info");

		if (file.exists())
		{
			loadFromInfoFile(file);
			// Since the file already ends in .info, this recomputes the same path as
			// file.getPath().
			this.metaData = file.getPath().substring(0, file.getPath().lastIndexOf(".")) + ".info";
			this.coverArt = file.getPath().substring(0, file.getPath().lastIndexOf(".")) + ".jpg";
		}
		else
			throw new FileNotFoundException("Attempted to generate info file path from rom file path, but info file was not found");
	}

	/**
	 * Reads XML properties into the fields. A missing key becomes the string "null", because
	 * String.valueOf(null) gives "null", and a missing boolean reads as false. An IOException,
	 * including malformed XML, is logged and thrown on unchecked, so no half-read game is made.
	 */
	private void loadFromInfoFile(File file)
	{
		FileInputStream infoInputStream = null;
		try
		{
			infoInputStream = new FileInputStream(file);
			Properties infoProperties = new Properties();
			infoProperties.loadFromXML(infoInputStream);

			this.fileName = String.valueOf(infoProperties.get("rom_file"));

			this.summary = String.valueOf(infoProperties.get("game_summary"));
			this.title = String.valueOf(infoProperties.get("game_title"));
			this.developer = String.valueOf(infoProperties.get("game_developer"));
			this.publisher = String.valueOf(infoProperties.get("game_publisher"));
			this.releaseDate = String.valueOf(infoProperties.get("game_release_date"));
			this.esrbRating = String.valueOf(infoProperties.get("game_esrb_rating"));
			this.isFavorite = Boolean.valueOf(String.valueOf(infoProperties.get("isFavorite")));
			this.isCompleted = Boolean.valueOf(String.valueOf(infoProperties.get("isCompleted")));

			// isPlayed is not read from the file at all; a completed game forces it to false,
			// otherwise it keeps its current value.
			if (this.isCompleted)
				this.isPlayed = false;

			try
			{
				this.md5 = String.valueOf(infoProperties.get("md5"));
			}
			catch (Exception missingProperty)
			{
			}

			try
			{
				this.boxArt = String.valueOf(infoProperties.get("box_art"));
			}
			catch (Exception missingProperty)
			{
			}

			try
			{
				this.emulator = String.valueOf(infoProperties.get("emulator"));
				// A missing or empty emulator key falls back to "default", the same value the
				// field starts with.
				if (this.emulator == "null" || this.emulator.isEmpty())
					this.emulator = "default";
			}
			catch (Exception missingProperty)
			{
			}

			try
			{
				// A missing key gives Long.valueOf("null"), which throws NumberFormatException;
				// the catch leaves timePlayed at its prior value, 0 for a newly built object.
				this.timePlayed = Long.valueOf(String.valueOf(infoProperties.get("timePlayed")));
			}
			catch (Exception missingProperty)
			{
			}
		}
		catch (IOException e)
		{
			LOGGER.error(e);
			throw new RuntimeException(e);
		}
		finally
		{
			// Close failures are only logged, so they never replace an exception already thrown
			// from the try block.
			if(infoInputStream != null) try { infoInputStream.close(); } catch (IOException e) { LOGGER.error(e); }
		}
	}

	/**
	 * Returns a new, unstarted thread each call; the caller must start it, and it reads this
	 * object's fields when it runs, not when it is created.
	 */
	public GameDetailsWriteThread getWriteThread()
	{
		return new GameDetailsWriteThread(this, LOGGER);
	}
}
