package com.zalviria.nostalgia.datasource;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Environment;

import com.zalviria.nostalgia.dataobjects.GameDetails;
import com.zalviria.nostalgia.logger.NostalgiaLogger;
import com.zalviria.nostalgia.systems.EmulatedSystems;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Game data comes from one remote site that serves, per system, a "list" of game names, a
 * ".properties" file per game and a ".jpg" cover per game. The system is named in the URL by
 * getURLSystemVersion.
 */
public class ZalviriaService extends DataSource {

	private static final NostalgiaLogger LOGGER = new NostalgiaLogger("ZalviriaService",false);
	/**
	 * Shared buffer for getHtmlData. It is emptied before and after each download, so it holds
	 * nothing between calls.
	 */
	private StringBuffer html = new StringBuffer();

	/**
	 * The data site's address: the system property nostalgia.datasite, else the site itself.
	 */
	static String siteAddress() {
		return System.getProperty("nostalgia.datasite", "https://gamedata.example");
	}

	@Override
	public boolean isSourceAvailable() {
		// The site counts as available only if three requests in a row each return 200.
		return isReachable(3);
	}

	@Override
	public GameDetails populateGameDetails(GameDetails gd) {
		try {
			//Set the Box Art field so we can get our covers
			gd.setBoxArt(gd.getTitle());
			
			//Set up the URL to get the properties
			//replace spaces with hex space for URL
			String urlFile = gd.getTitle().replaceAll(" ", "%20");
			// Only spaces are encoded. All other characters go into the URL as they are.
			String url = siteAddress()+"/"+this.getURLSystemVersion(gd.getSystem())+"/"+urlFile+".properties";
			
			//Get the properties based on the above URL
			Properties p = this.getHtmlProperties(url);

			// A key missing from the file, or an empty Properties after a failed fetch, keeps the
			// value the game already has. The title is overwritten with the remote value.
			gd.setReleaseDate(p.getProperty("release", gd.getReleaseDate()));
			gd.setEsrbRating(p.getProperty("rating", gd.getEsrbRating()));
			gd.setSummary(this.cleanSummary(p.getProperty("description", gd.getSummary())));
			gd.setTitle(p.getProperty("title", gd.getTitle()));
		} catch(Exception ex) {
			LOGGER.info("Failed to get game details from properties file: "+gd.getTitle()+" on "+gd.getSystem());
            LOGGER.error(ex);
		}

		return gd;
	}

	private String cleanSummary(String summary) {
		//Convert <br> to \n's
		summary = summary.replaceAll("<[/br\\ ]*>", "\n");
		//Remove all other tags
		summary = summary.replaceAll("<.*?>", "");
		return summary;
	}
	
	private String cleanSearchText(String st) {
		//Remove everything between back [] parentheses - usually stuff like [U][English] etc
		st = st.replaceAll("\\[.*\\]","");
		st = st.replaceAll("\\(.*\\)","");
		//Remove everything between squiggle {} brackets
		st = st.replaceAll("\\{.*\\}","");
		//Remove any digit designations like disk 1 of 2 because usually, you only need a match on one
		st = st.replaceAll("[dD][iI][sS][kKcC][\\ ]?[0-9]","");
		//Swap out any the's for " " so I don't have to worry about words that have this in the middle of them
		st = st.replaceAll("[tT][hH][eE]"," ");
		//Swap out any " an " and " a " for " " since these come up a lot between files/db naming schemes
		st = st.replaceAll("\\ [aA][nN]\\ "," ");
		st = st.replaceAll("\\ [aA]\\ "," ");
		return st;
	}
	
	/**
	 * Only letters and digits reach the pattern, so regex symbols in a file name cannot break it.
	 * For example, "Zelda 2" becomes ".*[zZ].*?[eE].*?[lL].*?[dD].*?[aA].*?2.*?.*". Input with no
	 * letters or digits gives ".*.*", which matches every line.
	 */
	private String createSearchRegex(String s) {
		//First, spruce it up
		s = this.cleanSearchText(s);
		//Now, create the regular expression
		StringBuffer searchString = new StringBuffer();
		searchString.append(".*");
		
		//Loop through all the letter/digits and add them to our search string regexp
		for(char c : s.toCharArray()) {
			if(Character.isLetter(c)) {
				searchString.append("["+String.valueOf(c).toLowerCase(Locale.US)+String.valueOf(c).toUpperCase(Locale.US)+"].*?");
			} else if(Character.isDigit(c)) {
				searchString.append(String.valueOf(c)+".*?");
			}
		}
		searchString.append(".*");
		
		return searchString.toString();
	}

	@Override
	public String findGame(String fileName,String system) {
		LOGGER.info("Searching for game: "+fileName);
		LOGGER.info("on system: "+system+" ("+this.getURLSystemVersion(system)+")");
		//Go out to the data site and search through the list for a possible match
		String s = this.getHtmlData(siteAddress()+"/"+this.getURLSystemVersion(system)+"/list");
		
		//Build the search string
		String searchString = this.createSearchRegex(util.getFileBaseName(fileName));
		
		//Go through our search string
		String shortestFind = new String();
		// '.' does not match a newline, so every match stays within one line of the list. Because
		// the pattern starts and ends with ".*", each match is a whole line that holds the search
		// characters in order.
		Pattern pattern = Pattern.compile(searchString);
		Matcher matcher = pattern.matcher(s);
		while(matcher.find()) {
			// The empty string stands for "no match yet", and it is also what comes back when no
			// line matches. getGameCover would then request just ".jpg".
			if(shortestFind.isEmpty()) {
				shortestFind = matcher.group(0);
			} else {
				// Strict "<" keeps the earliest line when two matches have the same length.
				if(matcher.group(0).length()<shortestFind.length()) {
					shortestFind = matcher.group(0);
				}
			}
		}
		LOGGER.info("Discovered match: "+shortestFind);
		return shortestFind;
	}
	
	public ArrayList<String> findTopMatches(String searchName,String system) {
		ArrayList<String> topMatches = new ArrayList<String>();
		
		//Go out to the data site and search through the list for a possible match
		String s = this.getHtmlData(siteAddress()+"/"+this.getURLSystemVersion(system)+"/list");
		
		//Build the search string
		String searchString = this.createSearchRegex(searchName);
		//Go through our search string
		Pattern pattern = Pattern.compile(searchString);
		Matcher matcher = pattern.matcher(s);
		while(matcher.find()) {
			topMatches.add(matcher.group(0));
		}
		
		//Sort the list with the shortest string being the most likely match
		Collections.sort(topMatches, new ShortStringLengthComparator());
		
		//Get the 5 most likely top matches (shortest strings)
		if(topMatches.size()>5) {
			// The five entries are copied into a new list, so the result does not hold a view of
			// the full list.
			ArrayList<String> tempMatches = new ArrayList<String>();
			tempMatches.addAll(topMatches.subList(0, 5));
			topMatches = tempMatches;
		}
		return topMatches;
	}

	@Override
	public void close() {
	}

	/**
	 * Each level makes one request and recurses only after a 200, so the result is true only when
	 * "iterations" consecutive requests succeed. A value of 1 or less makes exactly one request.
	 * Any exception gives false.
	 */
	public boolean isReachable(int iterations) {
		boolean succeeded = false;
		String urlString = siteAddress();
		try{
			URL url = new URL(urlString);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			if(HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
				succeeded = true;
				if(iterations > 1) {
					succeeded = this.isReachable(iterations-1);
				}
			}
		} catch(Exception ex) {
			LOGGER.error("Failed to connect to: "+urlString);
            LOGGER.error(ex);
		}
		
		return succeeded;
	}

	@Override
	public GameDetails getGameCover(GameDetails gd) {
		File md5CoverFile = new File(Environment.getExternalStorageDirectory().getPath()+
				  "/Nostalgia/"+
				  gd.getSystem()+"/metadata/"+
				  gd.getMd5()+".jpg");

		try {
			//If we didn't already save the box artwork, go out here and try to fetch it
			if(gd.getBoxArt()==null||gd.getBoxArt().isEmpty()) {
				LOGGER.info("Box art for cover fetch is empty. Searching for game.");
				String fileName = gd.getFileName();
				String gameName = this.findGame(fileName, gd.getSystem());
				gd.setBoxArt(gameName);
				LOGGER.info("Found Game Name: "+gameName);
			}
			
			//replace spaces with hex space for URL
			String urlFile = gd.getBoxArt().replaceAll(" ", "%20");
			//Don't want to send junk into the URL so trim any spaces left after replacement
			urlFile = urlFile.trim();
			String url = siteAddress()+"/"+this.getURLSystemVersion(gd.getSystem())+"/"+urlFile+".jpg";
			//This is where we actually go grab the artwork
			this.getArtwork(url, md5CoverFile,gd.getSystem());
		} catch(Exception ex) {
			LOGGER.info("Failed to get game cover: "+gd.getTitle()+" on "+gd.getSystem());
            LOGGER.error(ex);
		}

		return gd;
	}
	
	/*
	 * Save the actual artwork to a location
	 */
	private void getArtwork(final String url, final File artwork,final String system) {
		Thread diskWrite = new Thread() {
			@Override
			public void run() {
				//Set the priority of this thread low so we don't freeze up our UI
				android.os.Process.setThreadPriority(1);
				InputStream is = null;
				OutputStream os = null;
				try {
					URL urlObj = new URL(url);
					HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
					connection.setReadTimeout(3000);
					connection.setConnectTimeout(3000);
					connection.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
					connection.addRequestProperty("User-Agent", "ZSWSFE");
					boolean redirect = false;

					int status = connection.getResponseCode();
					// HttpURLConnection follows redirects on its own only within the same
					// protocol. This step follows one redirect across protocols, and only one; a
					// second redirect response is read as it is.
					if (status != HttpURLConnection.HTTP_OK) {
						if (status == HttpURLConnection.HTTP_MOVED_TEMP
								|| status == HttpURLConnection.HTTP_MOVED_PERM
								|| status == HttpURLConnection.HTTP_SEE_OTHER) {
							redirect = true;
						}
					}

					if (redirect) {
						// get redirect url from "location" header field
						String newUrl = connection.getHeaderField("Location");
						// open the new connection again
						connection = (HttpURLConnection) new URL(newUrl).openConnection();
						connection.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
						connection.addRequestProperty("User-Agent", "ZSWSFE");
					}
					is = connection.getInputStream();
					// This overwrites any existing cover at this path.
					os = new FileOutputStream(artwork);
					byte[] buffer = new byte[1024];
					int bytesRead;
					// read returns -1 at end of stream, which ends the loop.
					while ((bytesRead = is.read(buffer))>0) {
						os.write(buffer,0,bytesRead);
					}

					os.close();
					is.close();
				} catch (Exception ex) {
					LOGGER.error(ex);
					// A cover cut off part way is not kept.
					try {
						if (is != null) {
							is.close();
						}
						if (os != null) {
							os.close();
							artwork.delete();
						}
					} catch (Exception closing) {
					}
				}
			}
		};

		diskWrite.start();
	}
	
	private void resizeBitmap(File artwork, String system) {
		Point coverSize = EmulatedSystems.systems().get(system).getCoverSize(350);
		float newWidth = coverSize.x*2;
		float newHeight = coverSize.y*2;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		Bitmap resizedBitmap = null;
		Bitmap image = null;
		try {
			fis = new FileInputStream(artwork);
			image = BitmapFactory.decodeStream(fis);
			fis.close();
			fis = null;

			float scaleWidth = newWidth / image.getWidth();  
			float scaleHeight = newHeight / image.getHeight();

			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);

			resizedBitmap = Bitmap.createBitmap(image, 0,0, image.getWidth(), image.getHeight(), matrix, true);
			image.recycle();
			image = null;

			fos = new FileOutputStream(artwork);

			resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
			fos = null;
			resizedBitmap.recycle();
			resizedBitmap = null;
		} catch(Exception ex) {
			try {
				fis.close();
			} catch(Exception ex2) {
				//Do nothing
			}
			try {
				fos.close();
			} catch(Exception ex2) {
				//Do nothing
			}
		}
	}
	
	/**
	 * Returns an empty Properties on any failure, never null.
	 */
	public Properties getHtmlProperties(String url) {
		Properties props = new Properties();
		HttpURLConnection connection = null;
		try {
			URL urlObj = new URL(url);
			connection = (HttpURLConnection) urlObj.openConnection();
			connection.setReadTimeout(3000);
			connection.setConnectTimeout(3000);
			connection.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
			connection.addRequestProperty("User-Agent", "ZSWSFE");
			boolean redirect = false;

			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				if (status == HttpURLConnection.HTTP_MOVED_TEMP
						|| status == HttpURLConnection.HTTP_MOVED_PERM
						|| status == HttpURLConnection.HTTP_SEE_OTHER) {
					redirect = true;
				}
			}

			if (redirect) {
				// get redirect url from "location" header field
				url = connection.getHeaderField("Location");
				// open the new connection again
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
				connection.addRequestProperty("User-Agent", "ZSWSFE");
			}
			// Properties.load reads the stream as ISO-8859-1.
			props.load(connection.getInputStream());
			connection.disconnect();
			connection = null;
		} catch (Exception ex) {
			LOGGER.error(ex);
		} finally {
			// After a successful fetch, connection is already null. This disconnect matters only
			// on the failure path, and the catch absorbs the null case.
			try {
				connection.disconnect();
				connection = null;
			} catch(Exception ex) {
			}
		}

		return props;
	}


	/*
	 * This is the function that does the work and downloads the HTML from the source URL
	 */
	public String getHtmlData(String url) {
		// Stays empty when the download fails, and then the list searches find nothing.
		String finalResult = new String();
		HttpURLConnection connection = null;
		try {
			URL urlObj = new URL(url);
			connection = (HttpURLConnection) urlObj.openConnection();
			connection.setReadTimeout(3000);
			connection.setConnectTimeout(3000);
			connection.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
			connection.addRequestProperty("User-Agent", "ZSWSFE");
			boolean redirect = false;

			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				if (status == HttpURLConnection.HTTP_MOVED_TEMP
						|| status == HttpURLConnection.HTTP_MOVED_PERM
						|| status == HttpURLConnection.HTTP_SEE_OTHER) {
					redirect = true;
				}
			}

			if (redirect) {
				// get redirect url from "location" header field
				url = connection.getHeaderField("Location");
				// open the new connection again
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
				connection.addRequestProperty("User-Agent", "ZSWSFE");
			}

			html.delete(0, html.length());
			// InputStreamReader uses the platform default charset here.
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String inputLine;
			while ((inputLine = in.readLine()) != null)
				html.append(inputLine+"\n");
			in.close();

			finalResult = html.toString();
			html.delete(0, html.length());
			connection.disconnect();
			connection = null;
		} catch (Exception ex) {
			LOGGER.error(ex);
		} finally {
			try {
				connection.disconnect();
				connection = null;
			} catch(Exception ex) {
			}
		}

		return finalResult;
	}
	
	/*
	 * Uses the super easy/simple method to translate the local system names to the URL formatted ones
	 * that the data site uses.
	 */
	private String getURLSystemVersion(String system) {
		// An unknown system gives null, and string concatenation then puts "null" into the URL
		// path. NGP and NGPC both map to "ngpc".
		return ("SNES".equals(system))?"snes"
				:("N64".equals(system))?"n64"
						:("NES".equals(system))?"nes"
								:("GENESIS".equals(system))?"genesis"
										:("GG".equals(system))?"gamegear"
												:("MASTERSYSTEM".equals(system))?"sms"
														:("32X".equals(system))?"sega32x"
																:("SEGACD".equals(system))?"segacd"
																		:("GAMEBOY".equals(system))?"gameboy"
																				:("GBC".equals(system))?"gbc"
																						:("GBA".equals(system))?"gba"
																								:("NDS".equals(system))?"ds"
																										:("PLAYSTATION".equals(system))?"ps"
																												:("PSP".equals(system))?"psp"
																														:("DREAMCAST".equals(system))?"dreamcast"
																																:("2600".equals(system))?"atari2600"
																																		:("LYNX".equals(system))?"lynx"
																																				:("C64".equals(system))?"c64"
																																						:("TG16".equals(system))?"tg16"
																																								:("COLECO".equals(system))?"colecovision"
																																										:("NEOGEO".equals(system))?"neo"
																																												:("NGP".equals(system))?"ngpc"
																																														:("NGPC".equals(system))?"ngpc"
																																																:("MAME".equals(system))?"mame"
																																																		:("VB".equals(system))?"virtualboy"
																																																				:("WONDERSWAN".equals(system))?"wonderswan"
																																																						:("WONDERSWAN_COLOR".equals(system))?"wsc"
																																																								:null;
	}
}
