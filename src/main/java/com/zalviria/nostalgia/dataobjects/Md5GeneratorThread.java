package com.zalviria.nostalgia.dataobjects;

import com.zalviria.nostalgia.logger.NostalgiaLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Hashes one file on its own thread. The result goes into the shared map, and the file is removed
 * from the shared list when done.
 */
public class Md5GeneratorThread extends Thread
{
	private File file;
	private ArrayList<File> threadList;
	private HashMap<File, String> map;
	private NostalgiaLogger LOGGER = new NostalgiaLogger("MD5GeneratorThread", false);
	
	public Md5GeneratorThread(File file, ArrayList<File> threadList, HashMap<File, String> map, NostalgiaLogger LOGGER)
	{
		this.file = file;
		this.threadList = threadList;
		this.map = map;
		this.LOGGER = LOGGER;
	}
	
	@Override
	public void run()
	{
		try (FileInputStream in = new FileInputStream(file))
		{
			long millisStart = Calendar.getInstance().getTimeInMillis();
			String md5 = new String(DigestUtils.md5Hex(in));
			long millisEnd = Calendar.getInstance().getTimeInMillis();
			long millisTook = millisEnd - millisStart;
			LOGGER.info("It took " + millisTook + " millis to generate MD5");
			// Only a successful hash adds a map entry, so an absent key means the hash failed. The
			// map and the list are shared by every hash thread, so each change holds their lock.
			synchronized (map)
			{
				map.put(this.file, md5);
			}
		}
		catch(FileNotFoundException e)
		{
			LOGGER.info(file.getName() + ": File missing, cannot generate MD5");
		}
		catch(Exception e)
		{
			LOGGER.info(file.getName() + ": Exception generating MD5:");
			LOGGER.error(e);
		}
		finally
		{
			// Removal happens whatever the outcome, so code waiting for the list to empty is not
			// left waiting.
			synchronized (threadList)
			{
				threadList.remove(file);
			}
		}
	}
}
