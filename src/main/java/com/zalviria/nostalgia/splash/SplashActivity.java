/*
 * Runs the startup sequence behind a splash screen. onCreate prepares the Nostalgia folders on
 * external storage and sizes the SplashDisplay view. Once storage permission is confirmed, either
 * in onCreate or in onRequestPermissionsResult, it starts a background thread that calls startApp.
 * startApp rebuilds the installed-app list by merging launchable packages with the cached
 * ANDROID.DAT file and a list fetched from AppDataService, refreshes emulator configs, and loads
 * or computes screen scaling. It then waits out a minimum display time and opens either the guide
 * or the main browser activity, while progress is pushed into the view from the worker thread
 * through setProgress and postInvalidate.
 */
package com.zalviria.nostalgia.splash;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Time;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.zalviria.nostalgia.Nostalgia;
import com.zalviria.nostalgia.R;
import com.zalviria.nostalgia.browser.MenuManager;
import com.zalviria.nostalgia.browser.NostalgiaActivity;
import com.zalviria.nostalgia.dataobjects.EmulatorConfigManager;
import com.zalviria.nostalgia.dataobjects.GameDetails;
import com.zalviria.nostalgia.dataobjects.SortEnum;
import com.zalviria.nostalgia.datasource.AppDataService;
import com.zalviria.nostalgia.datasource.DataSourceUtilities;
import com.zalviria.nostalgia.datasource.ZalviriaEmuConfigService;
import com.zalviria.nostalgia.guide.GuideActivity;
import com.zalviria.nostalgia.logger.NostalgiaLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.ouya.console.api.OuyaController;

public class SplashActivity extends Activity {

	private final NostalgiaLogger LOGGER = new NostalgiaLogger("SplashActivity", false); 

	/**
	 * Written by the fetch thread in populateOuyaAppDetails and polled by the startup thread, so
	 * volatile makes the write visible to the polling loop. An empty string means no answer yet,
	 * and "failure" means the source reported itself unavailable.
	 */
	private volatile String htmlData = new String();
	private SplashDisplay ui;
	/**
	 * Started from onCreate when permission is already held, otherwise from
	 * onRequestPermissionsResult. Because startApp runs off the UI thread, it touches the view
	 * only through setters and postInvalidate.
	 */
	private Thread startUp = new Thread() {
		public void run() {
			startApp();
		};
	};
	
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LOGGER.info("Data: " + this.getApplicationInfo().dataDir);
        LOGGER.info("APK:  " + this.getApplicationInfo().sourceDir);
        
        // Runs before any file under /Nostalgia is read or written, so ANDROID.DAT, flags.xml and
        // screen_config.xml have a parent directory.
        createBaseDirectory();
        LOGGER.info("created nostalgia directory");
        setContentView(R.layout.activity_splash);
        LOGGER.info("set content view");
        OuyaController.init(this);        
        LOGGER.info("initialized controller methods");
        ui = (SplashDisplay) findViewById(R.id.splash);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The physical display size is handed to the view so that drawing and the default scale
        // computed in startApp use real pixels rather than the view's own measured size.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        ui.setWindowHeight(size.y);
        ui.setWindowWidth(size.x);
        try {
			// On failure the view keeps its own default version text.
			ui.setVersionString(this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);
		} catch (Exception e) {
			LOGGER.error(e);
		} 

        // Clears the selected game and system names so nothing from an earlier run carries over.
        Nostalgia.setGameName(new String());
        Nostalgia.setSystemName(new String());        
        Nostalgia.setLockValue();
        LOGGER.info("initialized global variables");
        File fd = new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/ANDROID.DAT");
        LOGGER.info("defined data file");
        // Without ANDROID.DAT there is no cached list, so every listed app must be looked up
        // remotely; the toast warns of the longer wait.
        if(!fd.exists()) {
        	String toastMessage = "Fetching app details. Since this is the first time, it may take a minute";
	        Toast.makeText(getBaseContext(), toastMessage, Toast.LENGTH_LONG).show();
	        LOGGER.info("posted fetcher notice");
        }
    	LOGGER.info("defined timer thread");                       
        if(Nostalgia.verifyStoragePermissions(this)) startUp.start();
    }
    
    /**
     * Ensures that /Nostalgia and /Nostalgia/Android exist as directories, replacing a plain file
     * of either name with a directory. mkdir creates only one level, so the parent must be made
     * before the child.
     */
    private void createBaseDirectory() {
    	File baseDir = new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia");
    	if(!baseDir.exists()) {
    		baseDir.mkdir();
    	}
    	else if(baseDir.exists() && baseDir.isFile()) {
    		baseDir.delete();
    		baseDir.mkdir();
    	}
    	
    	File androidDir = new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/Android");    	
    	if(!androidDir.exists()) {
    		androidDir.mkdir();
    	}
    	else if(androidDir.exists() && androidDir.isFile()) {
    		androidDir.delete();
    		androidDir.mkdir();
    	}	    
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	
    	// Only this request code is handled. A granted first result starts the startup thread,
    	// while an empty result array or a denial shows a toast and closes the activity.
    	switch (requestCode) {
	        case 1234567: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                startUp.start();
	            } else {
	                Toast.makeText(Nostalgia.getAppContext(), "Permissions to read filesystem were not granted. Exiting Nostalgia", Toast.LENGTH_LONG).show();
	                finish();
	            }	            
	        }
	    }	    	
    }
     
    
    /**
     * The order matters: the app list is built first, then emulator configs, then screen scaling.
     * Without an applied saved config, the scale is relative to a 1920x1080 reference and the
     * offset is half the size difference times the scale. For 1280x720 that gives a scale of
     * 0.6667 and an x offset of (1280-1920)/2*0.6667 = -213.33, which the int cast truncates to
     * -213; the y offset is -180*0.6667 = -120.
     */
    private void startApp()
    {
        long start = System.currentTimeMillis();
                
        LOGGER.info("calling app population method");
        populateOuyaAppDetails();
        
        LOGGER.info("calling emulator config population method");
        loadInstalledSystems();
        
        if(!checkScreenConfigFile()) {
        	
        	Nostalgia.setXScale((float) ui.getTrueScreenWidth() / 1920.0f);
            Nostalgia.setYScale((float) ui.getTrueScreenHeight() / 1080.0f);

            Nostalgia.setXOffset( (int) (((ui.getTrueScreenWidth() - 1920) / 2) * Nostalgia.getXScale()));
            Nostalgia.setYOffset( (int) (((ui.getTrueScreenHeight() - 1080) / 2) * Nostalgia.getYScale()));
        }
        
        // Spins until 4000 ms have passed since startApp began, so the splash stays up at least
        // four seconds; slower loading adds no further wait.
        while( System.currentTimeMillis() - start < 4000 ){}
        // The guide is shown until flags.xml records initialGuide as "1". finish() keeps the
        // splash off the back stack.
        Intent intent = new Intent(this, firstRunGuideComplete() ? NostalgiaActivity.class : GuideActivity.class);
        startActivity(intent);
        finish();
    }
    

    /**
     * Builds the app list that is saved to ANDROID.DAT. The remote list maps each "uuid" to its
     * "version". For each installed app, a remote-listed app not yet cached is enriched through
     * populateGameDetails, a cached app is copied from the file, and any other app is kept as
     * found. Apps uninstalled since the last run drop out, because only installed apps are
     * iterated.
     */
    private void populateOuyaAppDetails()
    {
    	LOGGER.info("populateOuyaAppDetails");
    	HashMap<String, String> ouyaApps = new HashMap<String, String>();
        ArrayList<GameDetails> installedApps = getInstalledApps();
        ArrayList<GameDetails> appDetails = new ArrayList<GameDetails>();
        HashMap<String, GameDetails> existingGames = readExistingGameList();
        
        // Signals 5% once local data has been read, before the network wait begins.
        ui.setProgress(0.05f);
        ui.postInvalidate();
        
        LOGGER.info("defined fetcher variables and datasources");
        float count = 0.0f;
        
        // Publishes its result only if it arrived within 15 s. A later answer is discarded, so it
        // cannot change htmlData after the caller has stopped waiting.
        Thread dataThread = new Thread() {
            public void run() {
                Time startTime = new Time();
        		startTime.setToNow();
        		
        		String data = new String();
        		AppDataService ads = new AppDataService();
				if(ads.isSourceAvailable()) data = ads.getHtmlData(AppDataService.appListAddress());
				else data = "failure";
				        				        		
        		Time checkTime = new Time();
        		checkTime.setToNow();
        		long timeLapsed = checkTime.toMillis(false) - startTime.toMillis(false);
        		if(timeLapsed < 15000L) htmlData = data;
            }
        };
        dataThread.start();
        
        Time startTime = new Time();
		startTime.setToNow();
		Time checkTime;
		// Loops until htmlData is non-empty or more than 15000 ms have passed. A timeout leaves
		// htmlData empty, which falls into the offline branch below.
		do {
			checkTime = new Time();
    		checkTime.setToNow();
        }while(checkTime.toMillis(false) - startTime.toMillis(false) <= 15000L && htmlData.isEmpty());
		
		if(!htmlData.isEmpty() && !htmlData.equals("failure")) {
			
			AppDataService ads = new AppDataService();
			//convert to json object
			try {
				// Expects an object whose "apps" array holds objects with "uuid" and "version".
				// Any JSONException clears the map, so every app then takes the not-listed path.
				JSONObject object = new JSONObject(htmlData);
				
				JSONArray appDefs = object.getJSONArray("apps");
				for(int i = 0; i < appDefs.length(); i++) {
					String uuid = appDefs.getJSONObject(i).get("uuid").toString();
					String version = appDefs.getJSONObject(i).get("version").toString();
					ouyaApps.put(uuid, version);					
				}				
			} catch (JSONException e) {
				ouyaApps.clear();
				LOGGER.error(e);
			}				
			
			for(GameDetails installedApp : installedApps)
			{
				// Installed package names are matched against the "uuid" keys.
				if(ouyaApps.keySet().contains(installedApp.getPackageName()))	{	//If an app is an Ouya app			
					
					if(!existingGames.keySet().contains(installedApp.getPackageName())) { //If we don't already have this app in the data file, add it					
						
						// The app id is set to the value stored for that key, which is the
						// "version" field.
						installedApp.setAppId(ouyaApps.get(installedApp.getPackageName()));					
						installedApp = ads.populateGameDetails(installedApp);
						
						appDetails.add(installedApp);
						
					}
					else	{	//add the existing game to the game details list
						
						// Wraps the cached entry in a new GameDetails through its copy constructor
						// rather than reusing the object read from the file.
						GameDetails existingGame = new GameDetails(existingGames.get(installedApp.getPackageName()));						
						appDetails.add(existingGame);
						
					}						
				}
				else	{	//Not an Ouya App
					
					if(existingGames.keySet().contains(installedApp.getPackageName()))	{ //If we already have this app in the data file, add it	
						
						GameDetails existingGame = new GameDetails(existingGames.get(installedApp.getPackageName()));					
						appDetails.add(existingGame);						
					}	
					else	{	//If it's a new app that isn't in Ouya's list 
					
						appDetails.add(installedApp);					
					}
				}
				
				count++;
				// Progress runs from 0.2 up to 1.0 across the apps. With 4 apps, after the first
				// one it is 0.2 + 0.25*0.8 = 0.4.
				ui.setProgress(0.2f + ((count / installedApps.size()) * 0.8f));
				ui.postInvalidate();
			}
			//Sort the app list			
			LOGGER.info("sorting installed apps");
			// Sorts the list alphabetically in place before it is written.
			new DataSourceUtilities().sortGameDetails(appDetails, SortEnum.SortType.ALPHA, "android");
		}
		else	{
			
			// This is the same merge without remote enrichment: a cached entry is copied if
			// present, otherwise the raw installed entry is used.
			LOGGER.info("datasource is not available, skipping app data collection");
			//Do a static look up
			for(GameDetails installedApp : installedApps)
			{				
				if(existingGames.keySet().contains(installedApp.getPackageName()))	{ //If we already have this app in the data file, add it	
						
					GameDetails existingGame = new GameDetails(existingGames.get(installedApp.getPackageName()));					
					appDetails.add(existingGame);						
				}	
				else	{	//If it's a new app that isn't in Ouya's list 
					
					appDetails.add(installedApp);					
				}				
				
				count++;
				ui.setProgress(0.2f + ((count / installedApps.size()) * 0.8f));
				ui.postInvalidate();
			}
			//Sort the app list			
			LOGGER.info("sorting installed apps");
			new DataSourceUtilities().sortGameDetails(appDetails, SortEnum.SortType.ALPHA, "android");
		}
		
       //write the results to a file
		LOGGER.info("writing app data file");
        writeResults(appDetails);                
  	}
    
    
    /**
     * Lists only packages with a launch intent. Any exception while handling a package skips it
     * silently. Each entry carries only a title and a package name. Titles equal to "Nostalgia",
     * or to "ouya oobe" ignoring case, are excluded.
     */
    private ArrayList<GameDetails> getInstalledApps()
    {
    	LOGGER.info("getInstalledApps");
        PackageManager pm = getPackageManager();
        ArrayList<GameDetails> installedApps = new ArrayList<GameDetails>();        
        
        List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_META_DATA);
        for (PackageInfo packageInfo : packages)
        {
            try
            { 
                //packages without a launchable activity fail here and are skipped
                pm.getActivityIcon(pm.getLaunchIntentForPackage(packageInfo.packageName));
                
                GameDetails app = new GameDetails(pm.getApplicationLabel(packageInfo.applicationInfo).toString());
                app.setPackageName(packageInfo.packageName);
                
                if(!"Nostalgia".equals(app.getTitle()) && !"ouya oobe".equalsIgnoreCase(app.getTitle()))	installedApps.add(app);              
            } catch (PackageManager.NameNotFoundException nnfe) 
            { }
            catch (Exception e)
            { }
        }       
        return installedApps;
    }
    
    /**
     * The manager loads its initial configs, the service fetches new configs, and the manager then
     * loads installed configs and writes its state to disk; the fetch sits between the two loads.
     */
    public void loadInstalledSystems() {
    	EmulatorConfigManager emulatorConfigManager = new EmulatorConfigManager();
    	emulatorConfigManager.loadInitialEmulatorConfigs();
    	ZalviriaEmuConfigService emuConfigService = new ZalviriaEmuConfigService();
    	emuConfigService.getNewEmulatorConfigs();
    	emulatorConfigManager.loadInstalledEmulatorConfigs();
    	emulatorConfigManager.writeToDisk();
    }
    
    /**
     * Returning true consumes every key press and release, so no button can interrupt startup.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return true;
    }
    
    /**
     * An empty list writes nothing, leaving any previous file in place. The old ANDROID.DAT is
     * renamed to ANDROID.BAK first, and on failure the backup is renamed back. The list is written
     * with Java serialization, so readExistingGameList can read it back only while GameDetails
     * stays serialization-compatible.
     */
    private void writeResults(ArrayList<GameDetails> results)
    {
    	LOGGER.info("writeResults");
    	if (!results.isEmpty()) {
            File newFile = new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/ANDROID.DAT");
            File backup = new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/ANDROID.BAK");

            try {
                if (newFile.exists()) {
                	newFile.renameTo(backup);
                } else {
                    new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia").mkdirs();
                }
                ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(newFile));
                out.writeObject(results);
                out.close();
            } catch (Exception e) {
            	LOGGER.info("Failed to write DAT file");
            	LOGGER.error(e);
                if (backup.exists()){
                	backup.renameTo(newFile);
                    backup.delete();
                }
            }
        }
    }
    
    /**
     * Reads the serialized list through MenuManager.openGameList and keys it by package name, so a
     * later duplicate replaces an earlier one. Any read failure is logged and yields an empty map,
     * which makes every app count as new.
     */
    private HashMap<String, GameDetails> readExistingGameList() 
    {
    	LOGGER.info("loading existing games list");
    	HashMap<String, GameDetails> oldGames = new HashMap<String, GameDetails>();
    	File fd = new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/ANDROID.DAT");
    	ArrayList<GameDetails> gl = new ArrayList<GameDetails>();

        if(fd.exists()) {
            try (ObjectInputStream in = MenuManager.openGameList(fd)) {
                gl = (ArrayList<GameDetails>) in.readObject();
            } catch (StreamCorruptedException e) {
                LOGGER.error(e);
            } catch (FileNotFoundException e) {
                LOGGER.error(e);
            } catch (IOException e) {
                LOGGER.error(e);
            } catch (ClassNotFoundException e) {
                LOGGER.error(e);
            }
        }
        for(GameDetails game : gl)	{	oldGames.put(game.getPackageName(),game);	}
        return oldGames;
    }
    
    /**
     * Returns true only when flags.xml exists, loads as XML properties, and its initialGuide value
     * is exactly "1".
     */
    private boolean firstRunGuideComplete() {

        boolean success = false;
    	File f = new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/flags.xml");
        if(!f.exists()) {
        	success = false;
        }
        else {       
        	FileInputStream fis = null;
	        try {
	        	Properties flags = new Properties();
	            fis = new FileInputStream(new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/flags.xml"));
	            flags.loadFromXML(fis);
	            
	            String flag = flags.getProperty("initialGuide");
	            
	            if("1".equals(flag)) {						
	            	success = true;
	            }
	        }
	        catch (Exception e){
				LOGGER.error(e);
				success = false;
			}
	        finally {
	            if (fis != null) {
	                try {
	                	fis.close();
	                } catch (IOException ex) {
	                	LOGGER.error(ex);
	                }
	            }
	        }
	        LOGGER.info(String.valueOf(success));
        }    	
        return success;
    }
    
    /**
     * Removes screen_config.xml so saved scaling is not reused; a failure is only logged.
     */
    private void deleteScreenConfig() {
    	try {
    		File configFile =  new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/screen_config.xml");
            if (configFile.exists()) configFile.delete();
    	}
    	catch(Exception e) {
    		LOGGER.error("Could not delete screen config file");
    		LOGGER.error(e);
    	}
    	
    }
    
    /**
     * Returns true when saved screen settings may stand, in which case startApp skips computing
     * defaults. This requires flags.xml with newScale equal to "1"; otherwise screen_config.xml is
     * deleted and false is returned. If screen_config.xml is absent it still returns true, and the
     * current Nostalgia scale values are kept.
     */
    private boolean checkScreenConfigFile() {
    	FileInputStream fis = null;
    	File f = new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/flags.xml");
        if(!f.exists()) {
        	deleteScreenConfig();
        	return false;
        }
        else {       
	        try {
	        	Properties flags = new Properties();
	            fis = new FileInputStream(new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/flags.xml"));
	            flags.loadFromXML(fis);
	            
	            String flag = flags.getProperty("newScale");
	            
	            if(!"1".equals(flag)) {						
	            	deleteScreenConfig();
	            	return false;
	            }
	        }
	        catch (Exception e){
				LOGGER.error(e);
				return false;
			}
	        finally {
	            if (fis != null) {
	                try {
	                	fis.close();
	                } catch (IOException ex) {
	                	LOGGER.error(ex);
	                }
	            }
	        }
        } 
        
        fis = null;
        try {
        	File configFile =  new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/screen_config.xml");
            if (configFile.exists()) {
            	fis = new FileInputStream(configFile);
            	Properties config = new Properties();
            	config.loadFromXML(fis);           	
            	
            	// Each value is applied only inside its range: scales from 0.5 to 1.5, x offset
            	// strictly between -960 and 960, and y offset strictly between -540 and 540. An
            	// out-of-range value is ignored. A missing or non-numeric key throws, but the
            	// values applied before it stay set.
            	Float xScale = Float.parseFloat(String.valueOf(config.get("xScale")));
            	if(xScale != null 
            	   && 0.5 <= xScale && xScale <= 1.5) Nostalgia.setXScale(xScale);
            	
            	Float yScale = Float.parseFloat(String.valueOf(config.get("yScale")));
            	if(yScale != null 
            	   && 0.5 <= yScale && yScale <= 1.5) Nostalgia.setYScale(yScale);
            	
            	int xOffset = Integer.parseInt(String.valueOf(config.get("x_offset")));
            	if((-960 < xOffset) && (xOffset < 960)) Nostalgia.setXOffset(xOffset);
            	
            	int yOffset = Integer.parseInt(String.valueOf(config.get("y_offset")));
            	if((-540 < yOffset) && (yOffset < 540)) Nostalgia.setYOffset(yOffset);
            	
            	// The custom wallpaper is set only if the named file exists.
            	String wallpaperFile = String.valueOf(config.get("wallpaper"));
            	if(wallpaperFile != null) {
            		LOGGER.info("Splash config file wallpaper: " + wallpaperFile);
            		if(new File(wallpaperFile).exists()) Nostalgia.setCustomWallpaper(wallpaperFile);
            	}            	
            }
            return true;
    	}
    	catch(NumberFormatException e){
    		LOGGER.error(e);
    		deleteScreenConfig();
    		return false;
    	}
    	catch(Exception e) {
    		LOGGER.error(e);
    		deleteScreenConfig();
    		return false;
    	}
    	finally {
    		if(fis!=null) {
    			try {
					fis.close();
				} catch (IOException e) {
					LOGGER.error(e);
				}
    		}    		    		
    	}
    }
    
}
