/*
 * Saves a system's game list on its own thread by writing it with Java serialization to a .DAT
 * file named after the system. The previous file is moved aside as .BAK first, and if the write
 * fails the backup is moved back.
 */
package com.zalviria.nostalgia.dataobjects;

import android.os.Environment;

import com.zalviria.nostalgia.logger.NostalgiaLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class SystemCacheWriteThread extends Thread
{
	SystemConfiguration systemConfiguration;
	ArrayList<GameDetails> cache;
	NostalgiaLogger LOGGER;
	
	public SystemCacheWriteThread(SystemConfiguration systemConfiguration, ArrayList<GameDetails> cache, NostalgiaLogger LOGGER)
	{
		this.systemConfiguration = systemConfiguration;
		this.cache = cache;
		this.LOGGER = LOGGER;
	}
	
	@Override
	public void run()
	{
		try
		{
			// An empty list skips the write entirely, so the existing .DAT file is never replaced
			// by an empty one.
			if(!cache.isEmpty())
			{
				//Populate cache into file
				File appDataFile = new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/" + systemConfiguration.getSystemName() + ".DAT");
				File backupAppDataFile = new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/" + systemConfiguration.getSystemName() + ".BAK");
				try
				{
					
					// The backup is kept after a successful write, so the last good copy stays on
					// disk.
					if(appDataFile.exists())
					{
						//rename existing file to back up
						appDataFile.renameTo(backupAppDataFile);
					}
					//create new app data file and save it
					ObjectOutputStream osCache = new ObjectOutputStream(new FileOutputStream(appDataFile));
					// Every GameDetails in the list must be serializable, or this throws and the
					// backup is restored.
					osCache.writeObject(cache);
					osCache.close();
				}
				catch(Exception e)
				{

					// A failed write may leave a partial .DAT file. Renaming the backup over it
					// returns the previous contents.
					LOGGER.error(e);

					//Rename backup file with original file name, if it exists
					if(backupAppDataFile.exists())
					{
						backupAppDataFile.renameTo(appDataFile);
						backupAppDataFile.delete();
					}
				}
			}
		}
		catch(Exception e)
		{
			LOGGER.error("Failed to write out updated system cache");
			LOGGER.error(e);
		}
	}
}
