/*
 * Keeps a paged, sorted listing of one directory and a selection cursor that callers move through,
 * open, and read back as a path or File. The constructor picks the start directory and root mode,
 * then builds the first listing; openDirectory changes currentDirectory and rebuilds the listing.
 * If "/" cannot be read, the root level shows a list of readable top-level mount names instead.
 * selectedFile indexes directoryChildren, and directoryPageStart marks the first row of the
 * visible window of pageSize rows.
 */
package com.zalviria.nostalgia.menu;

import com.zalviria.nostalgia.logger.NostalgiaLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class FileBrowser {
	private final static NostalgiaLogger LOGGER = new NostalgiaLogger("FileBrowser", false);

	private boolean rootReadable = false;
	private ArrayList<String> roots;
	private String root = "/";
	private String currentDirectory = "/";
	private String previousDirectory = "";
	private ArrayList<String> directoryChildren = new ArrayList<String>();
	private int directoryPageStart = 0;
	private int selectedFile = 0;
	private int pageSize;
	/**
	 * Lower-case file-name suffixes; null means every readable file is listed.
	 */
	private ArrayList<String> filters = null;

	public FileBrowser(int pageSize, String[] filters, String startDirectory){
		this.pageSize = pageSize;

		if(filters != null){
			this.filters = new ArrayList<String>();
			for (String f: filters) {
				this.filters.add(f);
			}
		}
		
		// A start directory that is missing or unreadable is ignored, and browsing starts at "/".
		if (startDirectory != null && (new File(startDirectory)).exists() && (new File(startDirectory)).canRead()) {
			currentDirectory = startDirectory;
		}

		// Must run before the first listing, because listing the root depends on rootReadable and
		// roots.
		initializeRoot();
		getDirectoryFileList();
	}

	private void initializeRoot() {
		if((new File(root)).canRead()) rootReadable = true;
		else validateRoots();
	}

	private void validateRoots() {
		ArrayList<String> allRoots = new ArrayList<String>();
		allRoots.add("sdcard");
		allRoots.add("usbstorage");
		allRoots.add("usb");
		allRoots.add("mnt");
		allRoots.add("storage");
		allRoots.add("usbdrive");
		allRoots.add("usbdrive2");
		allRoots.add("usbdrive3");
		allRoots.add("usbdrive4");
		
		roots = new ArrayList<String>();
		for(String s : allRoots) {
			// Only candidates that both exist and are readable under "/" are offered at the root
			// level.
			if((new File("/" + s)).exists() && (new File("/" + s)).canRead()) {
				roots.add(s);
			}
		}
	}

	private void getDirectoryFileList(){
		directoryChildren.clear();
		// Leaving a top-level folder such as "/sdcard" strips everything after the only '/', which
		// leaves an empty path; this maps it back to "/".
		if(currentDirectory.isEmpty()) currentDirectory = root;

		if(currentDirectory.equals(root)) {
			if(rootReadable) directoryChildren = getFilteredFileList(currentDirectory);
			else directoryChildren.addAll(roots);
		} else {
			directoryChildren = getFilteredFileList(currentDirectory);
		}
		Collections.sort(directoryChildren);

		LOGGER.info("Previous Directory: " + previousDirectory);
		// After going up, the folder just left is selected again. With pageSize 10 and 30 entries:
		// index 5 gives page start 0; index 25 gives 30 - 10 = 20 < 25, so the page starts at 20
		// and stays full; index 15 gives page start 15.
		if(directoryChildren.contains(previousDirectory)) {
			selectedFile = directoryChildren.indexOf(previousDirectory);
			if(selectedFile < pageSize) {
				directoryPageStart = 0;
			} else if(directoryChildren.size() - pageSize < selectedFile){
				directoryPageStart = directoryChildren.size() - pageSize;
			} else {
				directoryPageStart = selectedFile;
			}
		}
	}

	private ArrayList<String> getFilteredFileList(String path){
		ArrayList<String> validChildren = new ArrayList<String>();
		File[] files = (new File(path)).listFiles();
		// A folder whose listing the system refuses shows as empty.
		for(File f : files == null ? new File[0] : files){
			// Unreadable entries are dropped; directories skip the suffix filters so they stay
			// navigable.
			if(f.canRead()){
				if(f.isDirectory()) {
					validChildren.add(f.getName());
				} else {
					if(filters == null) {
						validChildren.add(f.getName());
					} else {
						for(String s : filters) {
							// The name is lower-cased before matching, so a filter containing
							// upper-case letters never matches.
							if(f.getName().toLowerCase(Locale.US).endsWith(s)) {
								validChildren.add(f.getName());
							}
						}
					}
				}
			}
		}

		// add ".." entry to all folders besides the root folder
		if(!currentDirectory.equals(root)) validChildren.add("..");

		return validChildren;
	}

	public void openDirectory(){
		// Requires a non-empty listing, since get(selectedFile) throws otherwise. Going up from
		// "/sdcard/roms" records "roms" as previousDirectory and leaves "/sdcard".
		if("..".equals(directoryChildren.get(selectedFile))){
			LOGGER.info("Previous dir path: " + currentDirectory);
			LOGGER.info(String.valueOf(currentDirectory.lastIndexOf('/')));
			LOGGER.info("Previous dir: " + currentDirectory.substring(currentDirectory.lastIndexOf('/')+1, currentDirectory.length()));

			if(currentDirectory.lastIndexOf('/') != 0) previousDirectory = currentDirectory.substring(currentDirectory.lastIndexOf('/')+1, currentDirectory.length());
			else previousDirectory = "";

			currentDirectory = currentDirectory.substring(0,currentDirectory.lastIndexOf('/'));
		} else {
			// The root already ends in '/', so no separator is added there: "/" + "sdcard" gives
			// "/sdcard".
			if(currentDirectory.equals(root)) currentDirectory += directoryChildren.get(selectedFile);
			else currentDirectory += "/" + directoryChildren.get(selectedFile);
		}
		selectedFile = 0;
		directoryPageStart = 0;

		getDirectoryFileList();
	}

	public void moveSelectionDown(){
		if(selectedFile < directoryChildren.size() - 1){
			// Scrolls once the cursor passes the last visible row: with pageSize 10 and start 0,
			// moving from 9 to 10 sets start to 1.
			if(selectedFile + 1 >= directoryPageStart + pageSize) directoryPageStart++;
			selectedFile++;
		}
	}

	public void moveSelectionUp(){
		// Scrolls up when the cursor moves above the first visible row; at index 0 nothing
		// changes.
		if((selectedFile - 1) < directoryPageStart && (selectedFile - 1) >= 0) directoryPageStart--;
		if(selectedFile > 0) selectedFile--;
	}

	public void pageSelectionDown(){

	}

	public void pageSelectionUp(){

	}
	
	public String getCurrentDirectoryPath() {
		return currentDirectory;
	}
	
	public File getCurrentDirectory(){
		return new File(currentDirectory);
	}

	public File getCurrentSelectionFile(){
		if(!currentDirectory.equals(root)) return new File(currentDirectory + "/" + directoryChildren.get(selectedFile));
		else return new File(currentDirectory + directoryChildren.get(selectedFile));
	}

	public String getCurrentSelectionPath(){
		// At the root this returns the root path itself, not the selected child's path.
		if(!currentDirectory.equals(root)) return currentDirectory + "/" + directoryChildren.get(selectedFile);
		else return currentDirectory;
	}

	public String getSelectedChildString(){
		return directoryChildren.get(selectedFile);
	}

	public int getFileListLength(){
		return directoryChildren.size();
	}

	public int getFilesPositionInList(String file){
		return directoryChildren.indexOf(file);
	}


	public ArrayList<String> getCurrentPage(){
		ArrayList<String> currentPage = new ArrayList<String>();
		// The window is cut short at the end of the list, so the last page may hold fewer than
		// pageSize entries.
		for(int i = directoryPageStart; i < Math.min(directoryChildren.size(), directoryPageStart + pageSize); i++){
			currentPage.add(directoryChildren.get(i));
		}
		return currentPage;
	}

	public int getDirectoryPageStart(){
		return directoryPageStart;
	}
	
	public int getSelectedFile(){
		return selectedFile;
	}
	
	public int getPageSize(){
		return pageSize;
	}
}
