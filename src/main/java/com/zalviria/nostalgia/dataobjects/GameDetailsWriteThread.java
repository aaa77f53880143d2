/*
 * Serialises a GameDetails to XML properties in <external
 * storage>/Nostalgia/<system>/metadata/<md5>.info, the folder the GameDetails file constructor
 * treats as md5 info files. The work runs in run() on its own thread once started. The properties
 * are built first and then stored, and any failure is logged rather than thrown.
 */
package com.zalviria.nostalgia.dataobjects;

import android.os.Environment;

import com.zalviria.nostalgia.logger.NostalgiaLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class GameDetailsWriteThread extends Thread
{
	/**
	 * Held by reference, so edits made before run reaches a getter appear in the written file.
	 */
	GameDetails gameDetails;
	NostalgiaLogger LOGGER;

	public GameDetailsWriteThread(GameDetails gameDetails, NostalgiaLogger logger)
	{
		this.gameDetails = gameDetails;
		LOGGER = logger;
	}

	@Override
	public void run()
	{
		try
		{
			// mkdirs creates any missing parent folders as well, so a new system name gets its
			// whole metadata path.
			File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/" + gameDetails.getSystem() + "/metadata/");
			// make sure the directory exists
			if (!dir.exists())
				dir.mkdirs();

			// Passed as the XML comment; loadFromInfoFile never reads it back.
			String info = "\n---------------------------------------------------\n" + "| Nostalgia Metadata file\n"
					+ "| Modify properties in this file at your\n"
					+ "| own risk. Unexpected values can affect\n" + "| Nostalgia's abilty to parse the data\n"
					+ "---------------------------------------------------\n";

			// set the properties value
			Properties properties = new Properties();

			// Properties rejects null values with NullPointerException, so any null getter result
			// skips writing entirely and ends in the outer catch.
			properties.setProperty("rom_file", gameDetails.getFileName());

			properties.setProperty("box_art", gameDetails.getBoxArt());

			properties.setProperty("md5", gameDetails.getMd5());

			try
			{
				properties.setProperty("emulator", gameDetails.getEmulator());
			}
			catch (Exception e)
			{
				properties.setProperty("emulator", "default");
			}

			properties.setProperty("game_summary", gameDetails.getSummary());

			properties.setProperty("game_title", gameDetails.getTitle());

			properties.setProperty("game_developer", gameDetails.getDeveloper());

			properties.setProperty("game_publisher", gameDetails.getPublisher());

			properties.setProperty("game_release_date", gameDetails.getReleaseDate());

			properties.setProperty("game_esrb_rating", gameDetails.getEsrbRating());

			properties.setProperty("system", gameDetails.getSystem());

			// system and isPlayed are written, but loadFromInfoFile does not read either back.
			properties.setProperty("isPlayed", String.valueOf(gameDetails.isPlayed()));

			properties.setProperty("isCompleted", String.valueOf(gameDetails.isCompleted()));

			properties.setProperty("isFavorite", String.valueOf(gameDetails.isFavorite()));

			properties.setProperty("timePlayed", String.valueOf(gameDetails.getTimePlayed()));

			// save properties to the system's metadata folder
			FileOutputStream outputStream = null;
			try
			{
				// The file is named by md5 alone, so two games with the same md5 and system
				// overwrite one file.
				File infoFile = new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/" + gameDetails.getSystem()
						+ "/metadata/" + gameDetails.getMd5() + ".info");
				outputStream = new FileOutputStream(infoFile);
				properties.storeToXML(outputStream, info);
				outputStream.close();
			}
			catch (IOException io)
			{
				LOGGER.error(io);
			}
			finally
			{
				if (outputStream != null)
				{
					try
					{
						outputStream.close();
					}
					catch (IOException e)
					{
						LOGGER.error(e);
					}
				}
			}

		}
		catch (Exception e)
		{
			// Catches failures from building the properties or the path, such as a null field, and
			// logs them instead of ending the thread with an exception.
			LOGGER.error("Failed to write game details");
			LOGGER.error(e);
		}
	}

}
