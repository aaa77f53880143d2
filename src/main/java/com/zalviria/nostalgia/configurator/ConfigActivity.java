/*
 * Lets the user pick an emulator, a ROM folder and a recursive-search flag for each installed
 * system, and saves the choices before returning to the browser screen. On creation a background
 * PrepMenu task merges the saved configuration list with the installed systems, applies the demo
 * limits and caches console art, then hands results to the ConfigDisplay view through the
 * main-thread handler. Until that task has finished, touch and key input are ignored. Afterwards,
 * input goes to the top menu on the MenuStack if there is one, otherwise to the cursor logic that
 * keeps selectedSystem, selectedSetting and pageStart in step with the view.
 */
package com.zalviria.nostalgia.configurator;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.zalviria.nostalgia.Nostalgia;
import com.zalviria.nostalgia.R;
import com.zalviria.nostalgia.SystemValidator;
import com.zalviria.nostalgia.browser.MenuManager;
import com.zalviria.nostalgia.browser.NostalgiaActivity;
import com.zalviria.nostalgia.browser.Validator;
import com.zalviria.nostalgia.configurator.menus.DirectorySelectMenu;
import com.zalviria.nostalgia.configurator.menus.EmulatorSelectMenu;
import com.zalviria.nostalgia.configurator.menus.FetchTypeMenu;
import com.zalviria.nostalgia.dataobjects.EmulatorConfigManager;
import com.zalviria.nostalgia.dataobjects.FetchOperationEnum;
import com.zalviria.nostalgia.dataobjects.InputOptions;
import com.zalviria.nostalgia.dataobjects.InstalledSystem;
import com.zalviria.nostalgia.dataobjects.SystemConfiguration;
import com.zalviria.nostalgia.dataobjects.TouchInputManager;
import com.zalviria.nostalgia.logger.NostalgiaLogger;
import com.zalviria.nostalgia.menu.MenuStack;
import com.zalviria.nostalgia.systems.EmulatedSystem;
import com.zalviria.nostalgia.systems.EmulatedSystems;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import tv.ouya.console.api.OuyaController;

/**
 * This activity allows the user to configure the installed systems. Users must be able to select
 * an emulator for each system. In addition users may configure each system with a folder containing
 * ROMs.
 */
public class ConfigActivity extends Activity {

private static final NostalgiaLogger LOGGER = new NostalgiaLogger(ConfigActivity.class.getSimpleName(), false);
	
	// Collection of emulators installed on user's device
	private ArrayList<InstalledSystem> installedSystems = new ArrayList<InstalledSystem>();
	
	// Background task fetching metadata
	private Fetch fetchThread;
	
	// Pointer to UI element
	public ConfigDisplay ui;
	
	// Flag to deternmine if the application state is InDemoMode
	private boolean demoMode = true;
	
	// Menu stack
	private MenuStack menuStack = new MenuStack();
	
	// Current page displayed in overlay ui
	private int pageStart = 0;
	
	// Index of system that is highlighted in settings ui
	public int selectedSystem = 0;
	
	// Currently selected setting 0 = Emulator configuration, 1 = ROM Path, 2 = Recursive Search ON|OFF
	private int selectedSetting = 0;
	
	/**
	 * Holds the position of the last down event, so that up and move events can be turned into
	 * swipes or taps.
	 */
	private TouchInputManager touchInputManager = new TouchInputManager();
	
	/**
	 * Maps each system name to its console picture scaled to 397x270, plus one fixed extra entry;
	 * filled by PrepMenu and recycled in cleanUp.
	 */
	private HashMap<String, Bitmap> consoleArt = new HashMap<String, Bitmap>();
	
	// Asynctask that loads stored configs and emulator configs, and prepares configs for user input
	private AsyncTask<Object, String, Void> prep;
	
	/**
	 * Returns the live list rather than a copy, so menus that change an entry change what
	 * writeConfigs later saves.
	 */
	public ArrayList<SystemConfiguration> getSystemConfigurations() {
		return systemConfigurations;
	}

	/**
	 * Replaces the list that the cursor, fetch and save logic all index into; selectedSystem is
	 * not reset here.
	 */
	public void setSystemConfigurations(ArrayList<SystemConfiguration> systemConfigurations) {
		this.systemConfigurations = systemConfigurations;
	}
	
	/**
	 * Bound to the main looper so that PrepMenu, running on a worker thread, can pass its results
	 * to the view on the UI thread.
	 */
	Handler messageHandler = new Handler(Looper.getMainLooper()) {
		
        @Override
        public void handleMessage(Message message) {
        	
        	// Only message 0, sent once by PrepMenu after console art is cached, is handled; any
        	// other code is ignored.
        	switch (message.what) {
        	case 0 :
        		ui.setConsoleArt(consoleArt);
        		ui.setSystemConfigurations(systemConfigurations);
        	}
		}
		
	};
	
	// Configuration for each installed system
	private ArrayList<SystemConfiguration> systemConfigurations = new ArrayList<SystemConfiguration>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.activity_config);
		
		// Controller support is initialised before any key events can arrive.
		OuyaController.init(this);
		
		this.ui = (ConfigDisplay) findViewById(R.id.config);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		this.ui.setMenuStack(this.menuStack);

		// An AsyncTask can be executed only once, so preparation starts either here or from the
		// permission result, never from both.
		this.prep = new PrepMenu();

	    // If permission is not yet granted, preparation waits for onRequestPermissionsResult and
	    // the task stays PENDING.
	    if (Nostalgia.verifyStoragePermissions(this)) {
	        this.prep.execute();
	    }
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only this request code is handled; results for any other code are ignored.
            case 1234567: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // An empty grant array, as with a cancelled dialog, counts as a refusal and
                    // closes the screen.
                    this.prep.execute();
                } else {
                    Toast.makeText(Nostalgia.getAppContext(), "Permissions to read filesystem were not granted. Exiting Configurator", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }
    }

    @Override
	protected void onPause() {
        super.onPause();
        // The storage permission dialog pauses the screen before preparation can start; the
        // screen stays for its answer.
        if (!AsyncTask.Status.PENDING.equals(this.prep.getStatus())) {
            this.finish();
        }
    }
	
	/**
	 * Bitmaps are released only when the activity is really going away, not when it is destroyed
	 * for a configuration change.
	 */
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		
		if(isFinishing()) {
			cleanUp();
		}
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		
		TouchInputManager.TouchAction detectedAction = null;
		
		// Events that arrive before preparation finishes are dropped, while the method still
		// reports them as consumed.
		if(AsyncTask.Status.FINISHED.equals(this.prep.getStatus())) {
			
			switch(motionEvent.getAction()) {
			
			case MotionEvent.ACTION_DOWN:
				this.touchInputManager.handleDownEvent(motionEvent);
				break;
			case MotionEvent.ACTION_UP:
				detectedAction = this.touchInputManager.handleUpEvent(motionEvent);
				break;
			case MotionEvent.ACTION_MOVE:
				detectedAction = this.touchInputManager.handleMoveEvent(motionEvent);
				break;
			}
		
				
			if(detectedAction != null) {
				// With no configurations only a left swipe does anything, and it leads back to the
				// browser screen.
				if(this.systemConfigurations.isEmpty()) {
					switch(detectedAction) {
					
					case SWIPE_LEFT:
						writeConfigsAndExit();
						break;
					case SWIPE_RIGHT:
						break;
					case SWIPE_UP:
						break;
					case SWIPE_DOWN:
						break;
					case TAP:
						break;
					}
				} else {
					// Converts raw screen coordinates into layout coordinates; for example, a raw
					// x of 80 with an x scale of 0.5 becomes 160.
					int convertedX = (int) (touchInputManager.getX()/ Nostalgia.getXScale());
					int convertedY = (int) (touchInputManager.getY()/ Nostalgia.getYScale());
					
					// An open menu takes every gesture, so list navigation only applies when the
					// stack is empty.
					if(!this.menuStack.isEmpty()) {
						this.menuStack.getActiveMenu().handleTouchInput(detectedAction, convertedX, convertedY);
						this.ui.invalidate();
					} else {
					
						switch(detectedAction) {
						
						case SWIPE_LEFT:
							deleteSelectedCacheFile();						
							Toast.makeText(getApplicationContext(), Nostalgia.getAppContext().getString(R.string.alert_deleted_cache), Toast.LENGTH_SHORT).show();
							this.ui.invalidate();
							break;
						case SWIPE_RIGHT:
							startFetch();
							this.ui.invalidate();
							break;
						case SWIPE_UP:
							moveUp();
							this.ui.invalidate();
							break;
						case SWIPE_DOWN:
							moveDown();
							this.ui.invalidate();
							break;
						case TAP:
							// Corner zones in layout coordinates: top-left exits, bottom-right
							// pages down, top-right pages up, and any other tap runs the
							// highlighted setting. A tap at (100, 150) exits, while one at (1800,
							// 950) pages down.
							if(convertedX < 200 && convertedY < 200) {
								writeConfigsAndExit();
								
							} else if(convertedX > 1720 && convertedY > 880) {
								this.systemDown();
								this.ui.invalidate();
							
							} else if(convertedX > 1720 && convertedY < 200) {
								this.systemUp();
								this.ui.invalidate();
							} else {
								executeMenuOption();
								this.ui.invalidate();
							}
							break;
						}
					}
				}			
			}
		}
		
		return true;
	}
	
	/**
	 * Every key is consumed, including Back, so the activity is never closed by default Back
	 * handling; Back saves and exits instead.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
    	
    	InputOptions inputOptions = Nostalgia.getInputOptions();
    	
    	if(AsyncTask.Status.FINISHED.equals(this.prep.getStatus())) {
    		
    		if(this.systemConfigurations.isEmpty()) {
    			if(inputOptions.getBButton() == keyCode) {
    				writeConfigsAndExit();
    			} else if(KeyEvent.KEYCODE_BACK == keyCode) {
    				writeConfigsAndExit();
    			}
    		} else {
    			
    			// An open menu receives every key, so the A, B and X mappings below apply only
    			// when no menu is showing.
    			if(!this.menuStack.isEmpty()) {
    				this.menuStack.getActiveMenu().handleInput(keyCode,inputOptions);
    				this.ui.invalidate();
    			} else {
	    			if(inputOptions.getAButton() == keyCode) {
	    				executeMenuOption();
	    				this.ui.invalidate();
	    			
	    			} else if(inputOptions.getBButton() == keyCode) {
	    				writeConfigsAndExit();
	    				
	    			} else if(KeyEvent.KEYCODE_BACK == keyCode) {
	    				writeConfigsAndExit();
	    			
	    			} else if(inputOptions.getXButton() == keyCode) {
	    				startFetch();
	    				this.ui.invalidate();
	    			
	    			} else if(inputOptions.getYButton() == keyCode) {
	
	    				deleteSelectedCacheFile();
	    				this.ui.invalidate();
	    			
	    			} else if(inputOptions.getDownButton() == keyCode) {
	    				moveDown();
	    				this.ui.invalidate();
	    			
	    			} else if(inputOptions.getUpButton() == keyCode) {
	    				moveUp();
	    				this.ui.invalidate();
	    			
	    			} else if(inputOptions.getLeftButton() == keyCode || inputOptions.getRightButton() == keyCode) {
	    				
	
	    			} else if(inputOptions.getR1Button() == keyCode) {
	    				systemDown();
	    				this.ui.invalidate();
	    			
	    			} else if(inputOptions.getL1Button() == keyCode) {
	    				systemUp();
	    				this.ui.invalidate();
	    			} else if(KeyEvent.KEYCODE_BUTTON_L2 == keyCode || inputOptions.getR3Click() == keyCode) {
	
	    			} else if(KeyEvent.KEYCODE_BUTTON_C == keyCode) {
	    			}
    			}
	    	}	
    	}
    	// True is returned even for unmapped keys, so the system never acts on them.
    	return true; 
    }
	
	/**
	 * Key-up events are all swallowed so they cannot trigger default handling that matches the
	 * consumed key-down.
	 */
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
		return true;
    }
	
	// Pageup , page up through list
    private void systemUp() {
    	// Each system row has three settings, so three single steps move to the same setting of
    	// the previous system; for example, system 4 setting 1 becomes system 3 setting 1.
    	for(int x = 0; x < 3; x++) {
    		moveUp();
    	}
    }
    
    // Pagedown , page down through list
    private void systemDown() {
    	// Three steps from setting s of system n land on setting s of system n+1; on the last
    	// system the cursor stops at its final setting.
    	for(int x = 0; x < 3; x++) {
    		moveDown();
    	}
    }
    
    // Move 'down' in list
    private void moveDown() {
    	
    	if(!this.systemConfigurations.isEmpty()) {
	    	// At the last setting the cursor moves to the first setting of the next system; on the
	    	// last system it stays where it is.
	    	if(this.selectedSetting == 2) {
	    		if(this.selectedSystem < this.systemConfigurations.size() -1) {
	    			this.selectedSystem++;	
	    			this.selectedSetting = 0;
	    		} 
	    		
	    		// Scrolls one row once the selection is more than two rows below pageStart. With
	    		// pageStart 0, reaching system 3 gives 3-2 = 1 > 0, so pageStart becomes 1.
	    		if(this.selectedSystem-2 > this.pageStart) {
	    			this.pageStart++;
	    		}
	    	} else {
	    		this.selectedSetting++;
	    	}
	    	
	    	this.ui.setSelectedSetting(this.selectedSetting);
	    	this.ui.setSelectedSystem(this.selectedSystem);
	    	this.ui.setPageStart(this.pageStart);
    	}
    }
    
    // Move 'up' in list
    private void moveUp() {
    	
    	if(!this.systemConfigurations.isEmpty()) {
	    	// At the first setting the cursor moves to the last setting of the previous system; at
	    	// system 0 nothing changes.
	    	if(this.selectedSetting == 0) {
	    		if(this.selectedSystem != 0) {
	    			this.selectedSystem--;
	    			this.selectedSetting = 2;
	    		}
	    		
	    		// Scrolling up snaps pageStart to the selection so that the selected row stays
	    		// visible.
	    		if(this.selectedSystem < this.pageStart) {
	    			this.pageStart = this.selectedSystem;
	    		}
	    	} else {
	    		this.selectedSetting--;
	    	}
	    	
	    	this.ui.setSelectedSetting(this.selectedSetting);
	    	
	    	this.ui.setSelectedSystem(this.selectedSystem);
	    	
	    	this.ui.setPageStart(this.pageStart);
    	}
    }
    
    // Delete an existing file cache of systemdatas
    private void deleteSelectedCacheFile() {
    	
    	if(!this.systemConfigurations.isEmpty()) {	
			// Each system's metadata cache is a file named after the system with a .DAT suffix in
			// the app folder on external storage; a missing file is simply skipped.
			File data = new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/"
					+ this.systemConfigurations.get(this.selectedSystem).getSystemName()
					+ ".DAT");
			if(data.exists()) {
				data.delete();
			}
    	}
    }
    
    /**
     * Runs the highlighted setting: setting 0 opens the emulator picker, setting 1 the folder
     * picker, and setting 2 toggles recursive search in place.
     */
    private void executeMenuOption() {

    	if(!this.systemConfigurations.isEmpty()) {
	    	// Emulator config
	    	if(this.selectedSetting == 0 ) {
	    		
	    		int setEmulators = 0;
	    		
	    		for(SystemConfiguration systemConfiguration : this.systemConfigurations) {
	    			if(systemConfiguration.getSelectedEmulator() != null && !systemConfiguration.getSelectedEmulator().isEmpty()) {
	    				setEmulators++;
	    			}
	    		}
	    		
	    		// In demo mode the picker opens only while no system has an emulator yet, or for
	    		// the demo system itself; otherwise a toast explains the restriction.
	    		if(!this.demoMode || setEmulators == 0 || new SystemValidator().getDemoSystem().equals(this.systemConfigurations.get(this.selectedSystem).getSystemName())) {
	    			new EmulatorSelectMenu(this, this.systemConfigurations.get(this.selectedSystem), this.installedSystems, getApplicationContext()).activate(this.menuStack);
	    		} else {
	    			Toast.makeText(getApplicationContext(), Nostalgia.getAppContext().getString(R.string.alert_demo_restriction), Toast.LENGTH_SHORT).show();
	    		}
	    		
	    	// Directory config
	    	} else if(this.selectedSetting == 1 ) {
	    		new DirectorySelectMenu(this, this.systemConfigurations.get(this.selectedSystem)).activate(this.menuStack);
	    		
	    	// Recursive config
	    	} else if(this.selectedSetting == 2) {
	    		this.systemConfigurations.get(this.selectedSystem).setRecursive(!this.systemConfigurations.get(this.selectedSystem).isRecursive());
	    	}	 
    	}
    }
    
    /**
     * While a fetch is still running this does nothing, so only one Fetch task can be active at a
     * time.
     */
    private void startFetch() {
    	
    	// If no fetchthread exsists or fetchthread completed
		if(this.fetchThread == null || AsyncTask.Status.FINISHED.equals(this.fetchThread.getStatus())) {
			
			new FetchTypeMenu(this).activate(this.menuStack);
		}
    }
    
	/**
	 * Called from the fetch menu. It builds the list of systems to fetch, shows the first system's
	 * name, and starts a new Fetch task that reports back through updateProgressBar and
	 * updateFetchingSystem.
	 */
	public void fetchMetaData(FetchOperationEnum.FetchOperation fetchOperation, boolean allSystems) {
		
		// The selected system must have a ROM path set, even when fetching for all systems;
		// otherwise nothing starts.
		if(!this.systemConfigurations.get(this.selectedSystem).getRomPath().isEmpty()) {
			
			ArrayList<SystemConfiguration> systems = new ArrayList<SystemConfiguration>();
			
			// When fetching all systems, the first entry's name is shown, since that is the first
			// one the task works on.
			if(allSystems) {
				systems.addAll(this.systemConfigurations);
				this.ui.setFetchingSystem(this.systemConfigurations.get(0).getSystemName());
			} else {

				systems.add(this.systemConfigurations.get(this.selectedSystem));
				this.ui.setFetchingSystem(this.systemConfigurations.get(this.selectedSystem).getSystemName());
			}
			
			this.ui.postInvalidate();
			
			// A new task is made for each fetch because an AsyncTask instance cannot be executed
			// twice.
			this.fetchThread = new Fetch();
			this.fetchThread.init(systems, fetchOperation, this);
			this.fetchThread.execute();
		}
	}
    
    private void writeConfigsAndExit() {
    	
    	if(!this.systemConfigurations.isEmpty()) {
	    	// Saving and leaving are refused while a fetch is running; the user gets a toast and
	    	// stays on this screen.
	    	if(this.isIdle()) {
				File configFile = new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/CONFIG.DAT");
				try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(configFile))) {
					oos.writeObject(this.systemConfigurations);
				} catch (Exception e) { 
					LOGGER.error("Failed to write configs");
					LOGGER.error(e);
				}
					
				// The browser is started even when the write failed. This activity is not finished
				// here; onPause finishes it as the browser comes to the front.
				Intent main = new Intent(this, NostalgiaActivity.class);
				startActivity(main);
			} else {	
				Toast.makeText(getBaseContext(),Nostalgia.getAppContext().getString(R.string.alert_fetch_running), Toast.LENGTH_LONG).show();
			}
    	} else {
    		
    		Intent main = new Intent(this, NostalgiaActivity.class);
			startActivity(main);
    	}
    }

	public void writeConfigs() {
		
		// Writes on a separate thread so that menus can save after each change without blocking
		// the UI; an empty list is never written.
		Runnable writeConfigThread = new Runnable() {
			
			@Override
			public void run() {
				
				if(!systemConfigurations.isEmpty()) {
					File configFile = new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/CONFIG.DAT");
					ObjectOutputStream oos;
					try {
						oos = new ObjectOutputStream(new FileOutputStream(configFile));
						oos.writeObject(systemConfigurations);
						oos.close();
					} catch (Exception e) { 
						LOGGER.error("Failed to update configs");
						LOGGER.error(e);
					}
				}
			}
		};
		
		new Thread(writeConfigThread).start();
		
	}
	
	/**
	 * Uses postInvalidate, so the Fetch task can call this from its worker thread.
	 */
	public void updateProgressBar(float percentComplete) {
		this.ui.setProgressBar(percentComplete);
		this.ui.postInvalidate();
	}
	
	/**
	 * Uses invalidate, which has to run on the main thread, unlike updateProgressBar.
	 */
	public void updateFetchingSystem(String systemName) {
		this.ui.setFetchingSystem(systemName);
		this.ui.invalidate();
	}
	
	/**
	 * True when no fetch was ever started or the last one has finished; a pending or running task
	 * counts as busy.
	 */
	public boolean isIdle() {
		boolean idle = false;
		
		if(this.fetchThread == null || AsyncTask.Status.FINISHED.equals(this.fetchThread.getStatus())) {
			idle = true;
		}
		return idle;
	}

	public void cleanUp() {
		
		// Recycles every cached bitmap so its pixel memory is freed at once; after this the view
		// must not draw them again.
		for(String key : this.consoleArt.keySet()) {
			consoleArt.get(key).recycle();
		}
		System.gc();
	}
	
	/**
	 * Looks up each configured system's drawable by name, decodes it and scales it with filtering
	 * to 397x270, then adds one fixed extra image.
	 */
	private void cacheConsoleArt() {
		
		EmulatedSystem emulatedSystem;
		for(SystemConfiguration systemConfiguration : this.systemConfigurations) {
			emulatedSystem = EmulatedSystems.systems().get(systemConfiguration.getSystemName());
			this.consoleArt.put(systemConfiguration.getSystemName(), Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), emulatedSystem.getDrawableConsole()), 397, 270, true));
		}
		
		Bitmap console = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.console_ouya), 397, 270, true);
		this.consoleArt.put("Ouya", console);
	}
	
	/**
	 * Runs off the UI thread and fills the shared fields that the input handlers read.
	 * onTouchEvent and onKeyDown only act once this task reports FINISHED.
	 */
	class PrepMenu extends AsyncTask<Object,String,Void> {

		@Override
		protected Void doInBackground(Object... params) {
			
			// Attempt to load previous configuration
	    	File cache = new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/CONFIG.DAT");
	    	
	    	// Save some time, check first is cache exist before attempting to load
	    	if(cache.exists()) {
				// A saved list replaces the empty initial one; a read failure is only logged, and
				// the task carries on with an empty list.
				try (ObjectInputStream ois = MenuManager.openGameList(cache)) {
					systemConfigurations = (ArrayList<SystemConfiguration>) ois.readObject();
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
	    	
	    	// Until this line runs, demoMode keeps its initial value of true.
	    	demoMode = !new Validator().validateOfflineToken();
	    	
	    	EmulatorConfigManager emulatorConfigManager = new EmulatorConfigManager();
	    	
	    	// The emulator list saved on disk is used first; otherwise it is built from the
	    	// installed emulator configs, and the list stays empty if that also fails.
	    	if(emulatorConfigManager.loadFromDisk()) {
	    		installedSystems = emulatorConfigManager.getInstalledSystems();
	    	} else {
	    		emulatorConfigManager.loadInstalledEmulatorConfigs();
	    		
	    		if(emulatorConfigManager.isLoaded()) {
		    		installedSystems = emulatorConfigManager.getInstalledSystems();	 
	    		}
	    	}
	    	
	    	boolean configExists;
	    	
	    	// Adds a configuration for each installed system that has none, so saved entries keep
	    	// their choices and each system appears once.
	    	for(InstalledSystem system : installedSystems) {
	    		configExists = false;
	    		
	    		for(SystemConfiguration config : systemConfigurations) {
	    			if(config.getSystemName().equals(system.getName())) {
	    				configExists = true;
	    			}
	    		}
	    		
	    		if(!configExists) {
	        		SystemConfiguration newConfig = new SystemConfiguration(system.getName());
	    			// A system with exactly one emulator gets it preselected, but only outside
	    			// demo mode.
	    			if(system.getEmulators().size() == 1 && !demoMode) { 
	    				newConfig.setSelectedEmulator(system.getEmulators().get(0));
	    			} 
	    			systemConfigurations.add(newConfig);
	    		}
	    	}
	    	
	    	// The art must be cached before the message below, because the handler passes
	    	// consoleArt to the view.
	    	cacheConsoleArt();
	    	
	    	Message message = messageHandler.obtainMessage(0);
	    	message.sendToTarget();
	    	
	    	// Sorting happens after the view got the list reference, but the view shares the same
	    	// list object, so it sees the sorted order.
	    	Collections.sort(systemConfigurations, new ConfigStandardSort());
	    	for(SystemConfiguration config : systemConfigurations) {
	    		LOGGER.info("Detected emulator " + config.getSystemName());
	    	}
	    	
	    	// In demo mode every system except the demo system has its emulator cleared, including
	    	// choices loaded from the saved file.
	    	if(demoMode) {
	    		for(SystemConfiguration config : systemConfigurations) {
	    			if(!(new SystemValidator().getDemoSystem().equals(config.getSystemName()))) {
	    				config.setSelectedEmulator(new String());
	    			}
	    		}
	    	}
			
			return null;
		}
		
		/**
		 * Runs on the UI thread once the background work is done; an empty list tells the view to
		 * show its empty state instead of the settings.
		 */
		@Override
		protected void onPostExecute(Void res) {
			
			if(systemConfigurations.isEmpty()) {
				ui.setSystemCacheEmpty(true);
	    	}
			ui.setMenuLoaded(true);
	    	ui.invalidate();
		}
	}
}
