/*
 * Hosts the game shelf screen: on creation it binds the in-app billing service, wires the
 * UIDisplay view to a DrawStack and a MenuStack, and starts PrepMenu, which reads CONFIG.DAT,
 * caches console art and builds the MenuManager off the main thread. Until that task reports
 * FINISHED, the touch, motion and key handlers consume events without acting, so mm and
 * systemCache are only read once they exist. Input goes first to the active menu on the MenuStack;
 * when the stack is empty it moves the selection or page through mm, pushes a new menu, or
 * launches a game. Long operations such as sorting, stacking, ignoring extensions, searching and
 * deleting run on plain threads that set the waiting flag on ui, update mm, push the new page
 * drawables to ui and post a redraw. System configurations are saved to CONFIG.DAT in the
 * Nostalgia folder on external storage, and purchase state is checked through Validator and the
 * billing service.
 */
package com.zalviria.nostalgia.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.method.TransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.zalviria.nostalgia.Nostalgia;
import com.zalviria.nostalgia.R;
import com.zalviria.nostalgia.browser.menus.DuplicateSelectionMenu;
import com.zalviria.nostalgia.browser.menus.GameActionsMenu;
import com.zalviria.nostalgia.browser.menus.GameDetailsDisplay;
import com.zalviria.nostalgia.browser.menus.HideAppMenu;
import com.zalviria.nostalgia.browser.menus.SearchResultSelectionMenu;
import com.zalviria.nostalgia.browser.menus.SystemActionsMenu;
import com.zalviria.nostalgia.browser.menus.SystemSelectMenu;
import com.zalviria.nostalgia.dataobjects.GameDetails;
import com.zalviria.nostalgia.dataobjects.InputOptions;
import com.zalviria.nostalgia.dataobjects.ListDrawable;
import com.zalviria.nostalgia.dataobjects.SortEnum;
import com.zalviria.nostalgia.dataobjects.SystemConfiguration;
import com.zalviria.nostalgia.dataobjects.TouchInputManager;
import com.zalviria.nostalgia.datasource.Stacker;
import com.zalviria.nostalgia.fetch.FetchActivity;
import com.zalviria.nostalgia.logger.NostalgiaLogger;
import com.zalviria.nostalgia.menu.MenuStack;
import com.zalviria.nostalgia.systems.EmulatedSystem;
import com.zalviria.nostalgia.systems.EmulatedSystems;
import com.zalviria.nostalgia.wallpaper.WallpaperUtilities;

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
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class NostalgiaActivity extends Activity 
{
    private final static NostalgiaLogger LOGGER = new NostalgiaLogger("NostalgiaActivity", false); 
    
    /**
     * Set to false just before a game activity is started, so the pause caused by that launch does
     * not finish this activity; while it is true, onPause finishes the activity.
     */
    public boolean kill = true;
	/**
	 * Created by PrepMenu on a background thread and null until then, which is why the input
	 * handlers compare prep's status with FINISHED before reading it.
	 */
	public MenuManager mm;
	public UIDisplay ui;
	/**
	 * Shared with ui in onCreate; while it holds a menu, that active menu receives key and touch
	 * input instead of the shelf.
	 */
	private MenuStack menuStack = new MenuStack();
	/**
	 * Built around ui in onCreate; almost every state change in this class ends with
	 * postInvalidate on it, from the main thread or from worker threads.
	 */
	private DrawStack drawStack = null; 
	private ConnectivityManager cm;
	/**
	 * Time in milliseconds of the last accepted L2 analog press, so the trigger produces at most
	 * one action every 600 ms while held.
	 */
	private long analogTimer = 0L;
	/**
	 * Kept so input handlers can check whether the menu manager is ready; the task's status
	 * becomes FINISHED only after its onPostExecute has run.
	 */
	private AsyncTask<Object,String,Void> prep;
	/**
	 * Maps an index into mm.configs to that system's scaled console and title bitmaps; the extra
	 * key configs.size() holds the Android art, as built by cacheConsoleArt.
	 */
	private HashMap<Integer, ArrayList<Bitmap>> systemCache;
	private TouchInputManager touchInputManager = new TouchInputManager();
	/**
	 * Static so getBillingService can hand it out without an activity reference; it is set when
	 * the bind started in onCreate connects, cleared on disconnect, and null before the connection
	 * arrives.
	 */
	private static IInAppBillingService billingService;
	/**
	 * Filled by PrepMenu from getGPrice only when no offline token validates; otherwise it stays
	 * null.
	 */
	private String priceTag;
	
	/**
	 * Receives the asynchronous result of the bindService call in onCreate and converts the binder
	 * into the billing interface.
	 */
	ServiceConnection serviceConnection = new ServiceConnection() 
	{
		@Override public void onServiceDisconnected(ComponentName name) 
		{
			NostalgiaActivity.billingService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			NostalgiaActivity.billingService = IInAppBillingService.Stub.asInterface(service);
		}
	};
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(final Bundle savedInstanceState) 
    {	
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_game_shelf);
        
        // Set up google in-app billing for in-app purchases
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // bindService requires an explicit intent on recent Android versions, so the intent is
        // limited to the Play Store package.
        serviceIntent.setPackage("com.android.vending");
        // The bind completes later, so billingService can still be null while PrepMenu is already
        // running; BIND_AUTO_CREATE starts the service if it is not running.
        this.bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        
        // Initialize ui
        this.ui = (UIDisplay) this.findViewById(R.id.ui);
        // The DrawStack wraps ui, so ui must be looked up from the layout before it is created.
        this.drawStack = new DrawStack(this.ui);
        
        // Hide top bars
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
  		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  		
  		// Set wallpaper
  		new WallpaperUtilities().setCustomWallpaper(this.ui);
    	
        // Create command references for ui to use
        this.ui.setMenuStack(this.menuStack);

        // Connectivity is always needed...
		this.cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// Initialize menu manager in background task
        this.prep = new PrepMenu().execute();
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	
    	// Releases the billing binding made in onCreate.
    	if ( this.serviceConnection != null ) 
    	{
    		this.unbindService(this.serviceConnection);
    	}
    }
    
    /**
     * Package-private accessor for the shared billing service; returns null until the connection
     * has been made.
     */
    static IInAppBillingService getBillingService()
    {
    	return billingService;
    }

    public String getPriceTag()
    {
    	return this.priceTag;
    }
    
    
    
    /**
     * Handles analog input, like the analog L2 shoulder trigger.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent ev)
    {
    	// Before PrepMenu has finished, analog events are consumed and ignored because mm does not
    	// exist yet.
    	if (!AsyncTask.Status.FINISHED.equals(this.prep.getStatus()))
		{
			return true;
		}
        
    	InputOptions io = Nostalgia.getInputOptions();

        // The axis mapped to L2 counts as pressed beyond 60 percent deflection in either
        // direction; a value of 0.75 or -0.75 triggers, 0.5 does not.
        if ( Math.abs(ev.getAxisValue(io.getL2Button())) > 0.60 )
		{
			// Debounce: a second trigger 400 ms after an accepted one is ignored and the method
			// returns false, while one 700 ms later is accepted.
			if ( ( System.currentTimeMillis() - this.analogTimer ) > 600 )
			{
				this.analogTimer = System.currentTimeMillis();
				// Do L2 logic, assume menu not handleing items
		        if (!this.menuStack.isEmpty()) 
		        {
		            this.menuStack.getActiveMenu().handleInput(9912, Nostalgia.getInputOptions()); // Used in quick menu, used to toggle systems
		            return true;
		        } 
		        else 
		        {
		            // While ui shows a waiting message no system menu is opened and the event
		            // falls through to return false.
		            if (!this.ui.isWaiting()) 
		            {
		            	SystemSelectMenu menu = new SystemSelectMenu(this, this.systemCache);
		            	menu.activate(this.menuStack);
		                this.drawStack.postInvalidate();
		                return true;
		            }
		        }
			}
		}
		return false;
    }

    @Override
    protected void onPause() 
    {
        super.onPause();
        // Any pause while kill is true, such as the user leaving the app, finishes the activity
        // instead of keeping it in the background.
        if ( this.kill ) 
    	{
    		this.finish();
    	}
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
    	// Same readiness guard as the other handlers: touches during startup are consumed and
    	// ignored.
    	if (!AsyncTask.Status.FINISHED.equals(this.prep.getStatus()))
		{
			return true;
		}
    	
    	TouchInputManager.TouchAction touchAction = null;
    	
    	// ACTION_DOWN only records the start of a gesture and yields no action; other actions such
    	// as cancel also leave touchAction null.
    	switch (event.getAction()) 
    	{
        	case MotionEvent.ACTION_DOWN:
        	{
        		this.touchInputManager.handleDownEvent(event);
        		break;
        	}
	        
	        case MotionEvent.ACTION_MOVE:
	        {
	        	touchAction = this.touchInputManager.handleMoveEvent(event);
	        	break;
	        }
	        
	        case MotionEvent.ACTION_UP:
	        {
	        	touchAction = this.touchInputManager.handleUpEvent(event);
	        	break;
	        }
    	}
    	if ( touchAction == null )
    	{
    		// No Action to work with
    		return true;
    	}
    	// Records in the global state that input is coming from touch, before the touch is
    	// dispatched.
    	Nostalgia.setTouching(true);
	
    	// Converts screen pixels into the layout coordinate space used for cover bounds and page
    	// regions; with an X scale of 1.5, a touch at pixel 2700 maps to 1800.
    	int x = (int) (this.touchInputManager.getX() / Nostalgia.getXScale());
    	int y = (int) (this.touchInputManager.getY() / Nostalgia.getYScale());
    	// When a menu is open, the touch goes only to that menu in layout coordinates and the
    	// shelf itself does not react.
    	if (!this.menuStack.isEmpty()) 
    	{
            this.menuStack.getActiveMenu().handleTouchInput(touchAction, x, y);
            this.drawStack.postInvalidate();
            return true;
        }
    	else
    	{
    		if (!this.ui.isWaiting())
    		{
    			switch ( touchAction )
    			{
    				// Finds the cover under the point, selects it, and opens the game actions
    				// menu, or HideAppMenu when the selection is on the Android entry.
    				case LONG_PRESS:
    				{
    					// pos counts covers on the current page, so pageStart plus pos gives the
    					// absolute list position; for page start 24 the third cover is position
    					// 26.
    					int pos = 0;
    					for (ListDrawable listDrawable : this.mm.getCurrentPageDrawables()) 
    					{		
    						Rect r = listDrawable.coverBounds;
    						// Comparisons are strict, so a touch exactly on a cover's edge does
    						// not hit that cover.
    						if (x > r.left && x < r.right && y > r.top && y < r.bottom) 
    						{
    							this.mm.setSelectedPosition(this.mm.getPageStart() + pos);
    							// A selected system index equal to configs.size() is the extra
    							// Android entry, the same key cacheConsoleArt uses for the Android
    							// art.
    							if ( this.mm.getSelectedSystem() != this.mm.configs.size() )
    				        	{
    				        		GameActionsMenu menu = new GameActionsMenu(this);
    				        		menu.setGameDetails(this.mm.getCurrentGame());
    				        		menu.activate(this.menuStack);
    				                this.drawStack.postInvalidate();
    				        	}
    				        	else
    				        	{
    				        		HideAppMenu menu = new HideAppMenu(this);
    				        		menu.activate(this.menuStack);
    				                this.drawStack.postInvalidate();
    				        	}
    						}
    						pos++;
    					}
    					break;
    				}
    				
    				// A tap on a cover selects it and opens its details; taps in the page regions
    				// turn the page; afterwards covers near the new position are reloaded.
    				case TAP:
    				{
    					int pos = 0;
    					// Handle system clicks, figure out if it was a game
    					for (ListDrawable listDrawable : this.mm.getCurrentPageDrawables()) 
    					{	
    						Rect r = listDrawable.coverBounds;
    						if (x > r.left && x < r.right && y > r.top && y < r.bottom) 
    						{
    							System.out.println(this.mm.getPageStart() + pos);
    							this.mm.setSelectedPosition(this.mm.getPageStart() + pos);
    							GameDetailsDisplay menu = new GameDetailsDisplay(this);
    							menu.setDrawable(listDrawable);
    							menu.activate(this.menuStack);
    							this.drawStack.postInvalidate();
    							// The break stops at the first cover containing the point, so only
    							// one details menu is opened.
    							break;
    						}
    						pos++;
    						
    					}

    					// Handle page turns
    					if ( x > 1720 && y > 880 )
    					{
    						this.mm.setPageStart(this.mm.getPageStart() + this.mm.getPageSize());
    						this.ui.setScrollBarPosition(this.mm.getScrollBarPosition());
    						this.ui.setDrawList(this.mm.getCurrentPageDrawables(), true);
    					}
    					else if ( x > 1720 && y < 200 )
    					{
    						this.mm.setPageStart(this.mm.getPageStart() - this.mm.getPageSize());
    						this.ui.setScrollBarPosition(this.mm.getScrollBarPosition());
    						this.ui.setDrawList(this.mm.getCurrentPageDrawables(), true);
    					}
    					
    					// Fix up screen
    					ThreadLock thread = new ThreadLock();
    					Thread refreshCoverArt = new Thread() 
    					{
    						public void run() 
    						{
    							if ( !thread.isLocked ) 
    							{
    								thread.lock();
    								// Spins until ui reports that drawing has finished, so the
    								// draw list is not replaced while a frame is being drawn.
    								while(NostalgiaActivity.this.ui.isDrawing())
    								{
    									// Wait for ui to stop drawing 
    								}
    								NostalgiaActivity.this.mm.cacheNearbyCoverArt();
    								NostalgiaActivity.this.ui.setDrawList( NostalgiaActivity.this.mm.getCurrentPageDrawables(), false);
    								NostalgiaActivity.this.drawStack.postInvalidate(thread);
    							}
    						}
    					};
    					// The refresh only starts when the tap opened no menu and ui is neither
    					// waiting nor drawing; otherwise no cover reload runs for this tap.
    					if ( !this.ui.isWaiting() && this.menuStack.isEmpty() && !thread.isLocked && !this.ui.isDrawing() ) 
    					{
    						refreshCoverArt.start();
    					}
    					break;
    				}
    				
    				// A downward swipe opens the system actions menu and a rightward swipe opens
    				// the system selector, the touch equivalents of the Y and L2 buttons.
    				case SWIPE_DOWN:
    				{
    					SystemActionsMenu menu = new SystemActionsMenu(this);
    					menu.activate(this.menuStack);
    					this.drawStack.postInvalidate();
    					break;
    				}
    				case SWIPE_RIGHT:
    				{
    					SystemSelectMenu menu = new SystemSelectMenu(this, this.systemCache);
    					menu.activate(this.menuStack);
    					this.drawStack.postInvalidate();
    					break;
    				}
    			}
        	}
    			
    	}
    	
    	return true;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {		
		InputOptions io = Nostalgia.getInputOptions();
    	
    	// Before PrepMenu finishes every key, Back included, is consumed and ignored, because mm
    	// is still null.
    	if (AsyncTask.Status.FINISHED.equals(this.prep.getStatus()))
    	{
	        // With a menu open, the key goes only to that menu and the shelf bindings below are
	        // skipped.
	        if (!this.menuStack.isEmpty()) 
	        {
	            this.menuStack.getActiveMenu().handleInput(keyCode, io);
	            this.drawStack.postInvalidate();
	        } 
	        else 
	        {
	            if (!this.ui.isWaiting()) 
	            {
	            	// With no duplicates the selection is saved and the game intent launched; with
	            	// duplicates DuplicateSelectionMenu lets the user pick which copy to start.
	            	if ( io.getAButton() == keyCode ) 
	            	{
	            		if ( this.mm.getDuplicates().isEmpty() )
	            		{
		            		// Saving the system and game names lets PrepMenu reopen the shelf at
		            		// this game the next time the activity is created.
		            		this.saveSelectionState(true);
		                	Intent game = this.mm.getGameIntent();
		                	
		                	if ( game != null )
		                	{
		                		// Mark that we started a game
		                		this.kill = false;
		                		try 
		                		{
		                			this.startActivity(game);
		                		} 
		                		catch (ActivityNotFoundException e) 
		                		{
		                			Toast.makeText(Nostalgia.getAppContext(), Nostalgia.getAppContext().getString(R.string.alert_failed_start), Toast.LENGTH_LONG).show();
		                		}
		                	}
		                	else 
		                	{
		                		// A null intent from mm means no emulator could be resolved for
		                		// the game, and the user is told so.
		                		Toast.makeText(this.getBaseContext(), Nostalgia.getAppContext().getString(R.string.alert_emulator_missing), Toast.LENGTH_LONG).show();
		                	}
	            		}
	            		else
	            		{
	            			DuplicateSelectionMenu menu = new DuplicateSelectionMenu(this);
	            			menu.setGameDetails(this.mm.getCurrentGame());
	            			menu.activate(this.menuStack);
	                        this.drawStack.postInvalidate();
	            		}
	            	} 
	            	else if ( io.getXButton() == keyCode ) 
	            	{
	            		GameDetailsDisplay menu = new GameDetailsDisplay(this);
	            		// Page drawables are indexed relative to the page start: selected position
	            		// 27 with page start 24 opens drawable 3.
	            		menu.setDrawable(this.mm.getCurrentPageDrawables().get(this.mm.getSelectedPosition() - this.mm.getPageStart()));
						menu.activate(this.menuStack);
	                	this.drawStack.postInvalidate();
	            	}
	            	else if ( io.getYButton() == keyCode ) 
	            	{
	            		SystemActionsMenu menu = new SystemActionsMenu(this);
	            		menu.activate(this.menuStack);
	                	this.drawStack.postInvalidate();
	            	}
	            	else if ( io.getBButton() == keyCode ) 
	            	{
	            		// B and Back both ask before leaving, so the shelf is never closed by a
	            		// single press.
	            		this.promptForExit();
	            	}
	            	else if ( KeyEvent.KEYCODE_BACK == keyCode ) 
	            	{
	            		this.promptForExit();
	            	}
	            	else if ( io.getDownButton() == keyCode ) 
	            	{
	            		// Down and up move by one row, which is the column count; with 4 columns,
	            		// position 5 becomes 9 or 1.
	            		this.mm.setSelectedPosition(this.mm.getSelectedPosition() + this.mm.getColumns());
	            		this.ui.setScrollBarPosition(this.mm.getScrollBarPosition());
	            		this.ui.setDrawList(this.mm.getCurrentPageDrawables(), true);
	            	} 
	            	else if ( io.getUpButton() == keyCode ) 
	            	{
	            		this.mm.setSelectedPosition(this.mm.getSelectedPosition() - this.mm.getColumns());
	            		this.ui.setScrollBarPosition(this.mm.getScrollBarPosition());
	            		this.ui.setDrawList(this.mm.getCurrentPageDrawables(), true);
	            	} 
	            	else if ( io.getLeftButton() == keyCode ) 
	            	{
	            		// Left and right step one item and leave the scroll bar position as it
	            		// was.
	            		this.mm.setSelectedPosition(this.mm.getSelectedPosition() - 1);
	            		this.ui.setDrawList(this.mm.getCurrentPageDrawables(), true);
	            	} 
	            	else if ( io.getRightButton() == keyCode ) 
	            	{
	            		this.mm.setSelectedPosition(this.mm.getSelectedPosition() + 1);
	            		this.ui.setDrawList(this.mm.getCurrentPageDrawables(), true);
	            	} 
	            	else if ( io.getR1Button() == keyCode ) 
	            	{
	            		// R1 and L1 move the page start by one full page and then refresh the
	            		// scroll bar and the drawn page.
	            		this.mm.setPageStart(this.mm.getPageStart() + this.mm.getPageSize());
	            		this.ui.setScrollBarPosition(this.mm.getScrollBarPosition());
	            		this.ui.setDrawList(this.mm.getCurrentPageDrawables(), true);
	            	} 
	            	else if ( io.getL1Button() == keyCode ) 
	            	{
	            		this.mm.setPageStart(this.mm.getPageStart() - this.mm.getPageSize());
	            		this.ui.setScrollBarPosition(this.mm.getScrollBarPosition());
	            		this.ui.setDrawList(this.mm.getCurrentPageDrawables(), true);
	            	} 
	            	else if ( io.getL2Button() == keyCode ) 
	            	{
	            		SystemSelectMenu menu = new SystemSelectMenu(this, this.systemCache);
	            		menu.activate(this.menuStack);
	            		this.drawStack.postInvalidate();
	            	}
	            	else if ( io.getR3Click() == keyCode ) 
	            	{
	            		// Same choice as a long press: game actions for a real system, HideAppMenu
	            		// for the Android entry.
	            		if ( this.mm.getSelectedSystem() != this.mm.configs.size() )
	            		{
	            			GameActionsMenu menu = new GameActionsMenu(this);
	            			menu.setGameDetails(this.mm.getCurrentGame());
	            			menu.activate(this.menuStack);
	            			this.drawStack.postInvalidate();
	            		}
	            		else
	            		{
	            			HideAppMenu menu = new HideAppMenu(this);
	            			menu.activate(this.menuStack);
	                		this.drawStack.postInvalidate();
	            		}
	            	}
	            	// Button C behaves like L2
	            	else if ( KeyEvent.KEYCODE_BUTTON_C == keyCode )
	            	{
	            		// Do L2 logic, assume menu not handling items
	        	        if ( !this.menuStack.isEmpty() ) 
	        	        {
	        	            this.menuStack.getActiveMenu().handleInput(9912, io); // Used in quick menu, used to toggle systems
	        	            this.drawStack.postInvalidate();
	        	        } 
	        	        else 
	        	        {
	        	            if ( !this.ui.isWaiting() ) 
	        	            {
	        	            	SystemSelectMenu menu = new SystemSelectMenu(this, this.systemCache);
	        	            	menu.activate(this.menuStack);
	        	                this.drawStack.postInvalidate();
	        	            }
	        	        }
	            	}
	            }
	        }
    	}

    	// Every key is reported as handled, so the platform never applies its own Back handling;
    	// leaving goes through promptForExit.
    	return true;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
    	// For refreshing cover art
    	ThreadLock thread = new ThreadLock();
		Thread refreshCoverArt = new Thread() 
		{
			public void run() 
			{
				if ( !thread.isLocked ) 
				{
					thread.lock();
					// Waits for the current frame to finish before replacing the draw list.
					while(NostalgiaActivity.this.ui.isDrawing())
					{
						// Wait for ui to stop drawing 
					}
					NostalgiaActivity.this.mm.cacheNearbyCoverArt();
					NostalgiaActivity.this.ui.setDrawList( NostalgiaActivity.this.mm.getCurrentPageDrawables(), false);
					NostalgiaActivity.this.drawStack.postInvalidate(thread);
				}
			}
		};
    	
        // Same readiness and state guards as onKeyDown: no refresh before PrepMenu finishes, while
        // waiting, or while a menu is open.
        if ( AsyncTask.Status.FINISHED.equals(this.prep.getStatus()) )
        {
        	if (!this.ui.isWaiting()) 
            {
                if (this.menuStack.isEmpty()) 
                {
                	InputOptions io = Nostalgia.getInputOptions();
                	// Only down, up, R1 and L1 change which covers are near the selection, so only
                	// their release starts a reload.
                	if ( io.getDownButton() == keyCode ) 
                	{
                		if ( !thread.isLocked && !this.ui.isDrawing() ) 
                		{
                			refreshCoverArt.start();
                		}
                	} 
                	else if ( io.getUpButton() == keyCode ) 
                	{
                		if ( !thread.isLocked && !this.ui.isDrawing() ) 
                		{
                			refreshCoverArt.start();
                		}
                	} 
                	else if ( io.getR1Button() == keyCode ) 
	            	{
                		if ( !thread.isLocked && !this.ui.isDrawing() ) 
                		{
                			refreshCoverArt.start();
                		}
	            	} 
	            	else if ( io.getL1Button() == keyCode ) 
	            	{
	            		if ( !thread.isLocked && !this.ui.isDrawing() ) 
                		{
                			refreshCoverArt.start();
                		}
	            	}
                }
            }
        }
    	return true;
    }

    /**
     * Records the current system and game names in Nostalgia, where PrepMenu looks for them to
     * choose the starting position of the menu manager.
     */
    public void saveSelectionState(boolean isLaunching) 
    {
    	Nostalgia.setSystemName(this.mm.getSystemName());
       	Nostalgia.setGameName(this.mm.getGameName());
    }
    
    /**
     * One dialog serves both directions: when locked it asks for the password to unlock, otherwise
     * the entered value is used to lock, and the boolean result of Nostalgia.unlock or lock picks
     * the toast.
     */
    public void toggleLock() 
    {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		if (Nostalgia.isLocked()) 
		{
			alert.setTitle(Nostalgia.getAppContext().getString(R.string.unlock_prompt));
		} 
		else 
		{
			alert.setTitle(Nostalgia.getAppContext().getString(R.string.unlock_set));
		}

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		// Masks the typed value with stars while it is entered.
		input.setTransformationMethod(new HiddenPassTransformationMethod());
		alert.setView(input);

		String prompt = "";
		if (Nostalgia.isLocked()) 
		{
			prompt = Nostalgia.getAppContext().getString(R.string.unlock_confirm);
		} 
		else 
		{
			prompt = Nostalgia.getAppContext().getString(R.string.unlock_lock);
		}

		alert.setPositiveButton(prompt, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				// The text is read when the button is pressed, so the value is whatever the field
				// holds at that moment.
				String value = input.getText().toString();
				if (Nostalgia.isLocked()) 
				{
					if (Nostalgia.unlock(value)) 
					{
						Toast.makeText(NostalgiaActivity.this.getBaseContext(), Nostalgia.getAppContext().getString(R.string.alert_unlocked), Toast.LENGTH_LONG).show();
					} 
					else 
					{
						Toast.makeText(NostalgiaActivity.this.getBaseContext(), Nostalgia.getAppContext().getString(R.string.alert_unlock_fail), Toast.LENGTH_LONG).show();
					}
				} 
				else 
				{
					if (Nostalgia.lock(value)) 
					{
						Toast.makeText(NostalgiaActivity.this.getBaseContext(), Nostalgia.getAppContext().getString(R.string.alert_locked), Toast.LENGTH_LONG).show();
					} 
					else 
					{
						Toast.makeText(NostalgiaActivity.this.getBaseContext(), Nostalgia.getAppContext().getString(R.string.alert_lock_fail), Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		alert.show();
	}

	// Class for hiding the password while typing
	private class HiddenPassTransformationMethod implements TransformationMethod 
	{
		private char DOT = '\u2022';
		private char STAR = '*';

		@Override
		public CharSequence getTransformation(CharSequence charSequence, View view) 
		{
			// Wraps the given sequence without copying it, so the masked view follows edits to the
			// underlying text.
			return new PassCharSequence(charSequence);
		}

		@Override
		public void onFocusChanged(View view, CharSequence charSequence, boolean b, int i, Rect rect) 
		{
		}

		private class PassCharSequence implements CharSequence 
		{
			private final CharSequence charSequence;

			public PassCharSequence(CharSequence charSequence) 
			{
				this.charSequence = charSequence;
			}

			@Override
			public char charAt(int index) 
			{
				// Every index maps to the star, whatever the real character is.
				return STAR;
			}

			@Override
			public int length() 
			{
				return charSequence.length();
			}

			@Override
			public CharSequence subSequence(int start, int end) 
			{
				// Sub-sequences are wrapped again so they stay masked as well.
				return new PassCharSequence(charSequence.subSequence(start, end));
			}
		}
	}

    /**
     * Confirming writes the configurations before finishing, so sort and stacking choices are kept
     * for the next start; cancelling only dismisses the dialog.
     */
    private void promptForExit() 
    {
		AlertDialog.Builder approveExit = new AlertDialog.Builder(this);
		approveExit.setTitle(Nostalgia.getAppContext().getString(R.string.exit_prompt));

		approveExit.setPositiveButton(Nostalgia.getAppContext().getString(R.string.exit_confirm), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				NostalgiaActivity.this.writeConfigs();
				NostalgiaActivity.this.finish();
			}
		});
		approveExit.setNegativeButton(Nostalgia.getAppContext().getString(R.string.exit_cancel), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				dialog.dismiss();
			}
		});
		approveExit.show();
	}

    /**
     * Asks for a term and searches every system's game list on a worker thread; matches open
     * SearchResultSelectionMenu, otherwise a toast reports no results and the menu stack is
     * cleared.
     */
    public void search() 
    {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(Nostalgia.getAppContext().getString(R.string.search_prompt));

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		alert.setView(input);

		alert.setPositiveButton(Nostalgia.getAppContext().getString(R.string.search_confirm), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				Thread runSearch = new Thread() 
				{
					// This Handler is created when the thread object is built inside onClick on
					// the main thread, so it is bound to the main looper and can show toasts for
					// the worker.
					private final Handler handler = new Handler() 
					{
						@Override
						public void handleMessage(Message msg) 
						{
							Toast.makeText(NostalgiaActivity.this.getBaseContext(), msg.getData().getString("message"), Toast.LENGTH_LONG).show();
						}
					};

					public void run() 
					{				
						// The waiting message is set from the worker thread itself, so it appears
						// once the thread has started.
						NostalgiaActivity.this.ui.setWaiting(true, Nostalgia.getAppContext().getString(R.string.search_running)); 
						NostalgiaActivity.this.drawStack.postInvalidate();

						String value = input.getText().toString();
						ArrayList<SearchResult> results = NostalgiaActivity.this.searchGameLists(value);
						if (!results.isEmpty()) 
						{
							// Results are ordered with SearchSort before being handed to the menu.
							Collections.sort(results, new SearchSort());
							SearchResultSelectionMenu menu = new SearchResultSelectionMenu(NostalgiaActivity.this);
							menu.setOptions(results);
							menu.activate(NostalgiaActivity.this.menuStack);
	
							NostalgiaActivity.this.ui.setWaiting(false, "");
							NostalgiaActivity.this.drawStack.postInvalidate();
						}
						else 
						{
							Message msg = this.handler.obtainMessage();
							Bundle b = new Bundle();
							b.putString("message", Nostalgia.getAppContext().getString(R.string.search_nothing_found));
							msg.setData(b);
							this.handler.sendMessage(msg);
							
							// Stack is empty, deactivate menu
							NostalgiaActivity.this.menuStack.clear();
							NostalgiaActivity.this.ui.setWaiting(false, "");
							NostalgiaActivity.this.drawStack.postInvalidate();
						}
					}
				};
				runSearch.start();
			}
		});

		alert.show();
	}

	/**
	 * Reads each system's .DAT game list from external storage and keeps titles that contain the
	 * term, ignoring case; 'mario' matches 'Super Mario Bros'. A missing or unreadable file counts
	 * as an empty list, and an empty term matches every title.
	 */
	private ArrayList<SearchResult> searchGameLists(String searchTerms) 
	{
		LOGGER.info("Running search for " + searchTerms);
		ArrayList<SearchResult> results = new ArrayList<SearchResult>();
		for (SystemConfiguration config : this.mm.configs) 
		{
			File fd = new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/" + config.getSystemName() + ".DAT");
			ArrayList<GameDetails> gl = new ArrayList<GameDetails>();
			if (fd.exists()) 
			{
				LOGGER.info("Opening " + config.getSystemName() + " file to search");
				try (ObjectInputStream in = MenuManager.openGameList(fd)) 
				{
					// The file holds one serialized list of GameDetails, read as a whole.
					gl = (ArrayList<GameDetails>) in.readObject();
				} 
				catch (Exception e) 
				{
					LOGGER.error(e);
				}
			}
			LOGGER.info("Searching " + config.getSystemName() + " for " + searchTerms);
			for (int x = 0; x < gl.size(); x++) 
			{
				// Lowercasing with Locale.US makes the match independent of the device language.
				if (gl.get(x).getTitle().toLowerCase(Locale.US).contains(searchTerms.toLowerCase(Locale.US))) 
				{
					// The position stored is the game's index in that system's file list, not in
					// any sorted or stacked view.
					SearchResult sr = new SearchResult(gl.get(x), config.getSystemName(), x);
					// The system name is written onto the game details so the result carries which
					// list it came from.
					sr.gameDetails.setSystem(config.getSystemName());
					LOGGER.info("Found match: " + sr.gameDetails.getTitle());
					results.add(sr);
				}
			}
		}
		return results;
	}

    /**
     * For a real system the current game is handed to Nostalgia and the configurations are saved
     * before FetchActivity starts; for the Android entry only a toast is shown.
     */
    public void fetchInteractively() 
    {
    	if ( this.mm.getSelectedSystem() != this.mm.configs.size() )
    	{
	    	Nostalgia.setSelectedGame(this.mm.getCurrentGame());
	        this.writeConfigs();
	        Intent intent = new Intent(this, FetchActivity.class);
	        this.startActivity(intent);
    	}
    	else
    	{
    		Toast.makeText(this.getBaseContext(), Nostalgia.getAppContext().getString(R.string.alert_bad_android_fetch), Toast.LENGTH_LONG).show();
    	}
    }

    /**
     * Any exception reading the flag yields false; for example, when the selection is the Android
     * entry, get(configs.size()) is out of range and false is returned.
     */
    public boolean isSystemStacked() 
    {
    	boolean result = false;
    	try 
    	{
    		result = this.mm.configs.get(this.mm.selectedSystem).isStacked();
    	} 
    	catch (Exception e) {}
    	return result;
    }

    /**
     * Rejects the Android entry with a toast; otherwise it shows a loading message on the main
     * thread before handing the work to a thread.
     */
    public void toggleStacking() 
    {
    	
    	if ( this.mm.getSelectedSystem() != this.mm.configs.size() )
    	{
    		this.ui.setWaiting(true, Nostalgia.getAppContext().getString(R.string.prompt_loading)); 
			this.drawStack.postInvalidate();
	    	Thread toggleStack = new Thread() 
	    	{
				public void run() 
				{
					// Order matters: stacking changes the list first, then covers, scroll bar size
					// and position are recomputed from it, the new page is installed, and only
					// then are configurations written and waiting cleared.
					NostalgiaActivity.this.mm.toggleStacking();
					NostalgiaActivity.this.mm.cacheNearbyCoverArt();
					NostalgiaActivity.this.ui.setScrollBarSize(NostalgiaActivity.this.mm.getScrollBarSize());
					NostalgiaActivity.this.ui.setScrollBarPosition(NostalgiaActivity.this.mm.getScrollBarPosition());
					NostalgiaActivity.this.ui.setDrawList(NostalgiaActivity.this.mm.getCurrentPageDrawables(), false);
					NostalgiaActivity.this.writeConfigs();
					NostalgiaActivity.this.ui.setWaiting(false, "");
					NostalgiaActivity.this.drawStack.postInvalidate();
				}
			};
			toggleStack.start();
    	}
    	else
    	{
    		Toast.makeText(this.getBaseContext(), Nostalgia.getAppContext().getString(R.string.alert_bad_android_stack), Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * Sets the sort option on the selected system and rebuilds the shelf on a worker thread; the
     * Android entry is rejected from inside the thread.
     */
    public void sortGameList(final SortEnum.SortType sortType)
    {
    	this.ui.setWaiting(true, Nostalgia.getAppContext().getString(R.string.prompt_sorting)); 
		this.drawStack.postInvalidate();
    	Thread sort = new Thread() 
    	{
			public void run() 
			{
				if (NostalgiaActivity.this.mm.getSelectedSystem() != NostalgiaActivity.this.mm.configs.size()) 
				{
					NostalgiaActivity.this.mm.configs.get(NostalgiaActivity.this.mm.selectedSystem).setSortOption(sortType);
					
					// Persists the stacking and sorting
					NostalgiaActivity.this.mm.persistStacking();
					// Cover cache and scroll bar are recomputed after the list is rebuilt, since
					// the sort moves which games sit near the selection.
					NostalgiaActivity.this.mm.cacheNearbyCoverArt();
					NostalgiaActivity.this.ui.setScrollBarSize(NostalgiaActivity.this.mm.getScrollBarSize());
					NostalgiaActivity.this.ui.setScrollBarPosition(NostalgiaActivity.this.mm.getScrollBarPosition());
					NostalgiaActivity.this.writeConfigs();
					NostalgiaActivity.this.ui.setDrawList(NostalgiaActivity.this.mm.getCurrentPageDrawables(), false);
					NostalgiaActivity.this.menuStack.deactivateMenu();
					NostalgiaActivity.this.ui.setWaiting(false, "");
					NostalgiaActivity.this.drawStack.postInvalidate();
				} 
				else 
				{
					// A worker thread has no looper for a Toast, so the message goes to
					// messageHandler with what 0, the only code it handles.
					Message msg = messageHandler.obtainMessage(0, Nostalgia.getAppContext().getString(R.string.alert_bad_android_stack));
					msg.sendToTarget();
					NostalgiaActivity.this.ui.setWaiting(false, "");
					NostalgiaActivity.this.drawStack.postInvalidate();
				}
			}
		};
		sort.start();
    }
    
    /**
     * Bound to the main looper so worker threads can show toasts; only messages with what 0 are
     * handled, and an obj that is not a String is logged instead of shown.
     */
    Handler messageHandler = new Handler(Looper.getMainLooper()) 
    {
        
        @Override
        public void handleMessage(Message msg) 
        {
            if (msg.what == 0) 
            {
            	try
                {
                	String message = (String) msg.obj;
                	Toast.makeText(NostalgiaActivity.this.getBaseContext(), message, Toast.LENGTH_LONG).show();
                }
                catch(Exception e)
                {
                	LOGGER.error("Failed to parse toast message: " + msg.obj);
                	LOGGER.error(e);
                }
            }
        }
    };

    /**
     * Adds the extension to mm's ignore list and rebuilds the shelf on a worker thread, following
     * the same steps as restoreExtension.
     */
    public void ignoreExtension(final String extension) 
    {
    	this.ui.setWaiting(true, Nostalgia.getAppContext().getString(R.string.prompt_building)); 
		this.drawStack.postInvalidate();
    	Thread ignore = new Thread() 
    	{
			public void run() 
			{
				// The ignore list changes before persistStacking and the cover cache, so the
				// rebuilt page reflects the new filter.
				NostalgiaActivity.this.mm.addIgnoreString(extension);
				NostalgiaActivity.this.mm.persistStacking();
				NostalgiaActivity.this.mm.cacheNearbyCoverArt();
				NostalgiaActivity.this.ui.setScrollBarSize(NostalgiaActivity.this.mm.getScrollBarSize());
				NostalgiaActivity.this.ui.setScrollBarPosition(NostalgiaActivity.this.mm.getScrollBarPosition());
				NostalgiaActivity.this.writeConfigs();
				NostalgiaActivity.this.ui.setDrawList(NostalgiaActivity.this.mm.getCurrentPageDrawables(), false);
				NostalgiaActivity.this.menuStack.deactivateMenu();
				NostalgiaActivity.this.ui.setWaiting(false, "");
				NostalgiaActivity.this.drawStack.postInvalidate();
			}
		};
		ignore.start();
	}

	/**
	 * Mirror of ignoreExtension: removes the extension from mm's ignore list, then rebuilds, saves
	 * and redraws in the same order.
	 */
	public void restoreExtension(final String extension)
    {
    	this.ui.setWaiting(true, Nostalgia.getAppContext().getString(R.string.prompt_building)); 
		this.drawStack.postInvalidate();
    	Thread restore = new Thread() 
    	{
			public void run() 
			{
				NostalgiaActivity.this.mm.removeIgnoreString(extension);
				NostalgiaActivity.this.mm.persistStacking();
				NostalgiaActivity.this.mm.cacheNearbyCoverArt();
				NostalgiaActivity.this.ui.setScrollBarSize(NostalgiaActivity.this.mm.getScrollBarSize());
				NostalgiaActivity.this.ui.setScrollBarPosition(NostalgiaActivity.this.mm.getScrollBarPosition());
				NostalgiaActivity.this.writeConfigs();
				NostalgiaActivity.this.ui.setDrawList(NostalgiaActivity.this.mm.getCurrentPageDrawables(), false);
				NostalgiaActivity.this.menuStack.deactivateMenu();
				NostalgiaActivity.this.ui.setWaiting(false, "");
				NostalgiaActivity.this.drawStack.postInvalidate();
			}
		};
		restore.start();
	}

	/**
	 * Writes out the system configurations.
	 */
	public void writeConfigs() 
	{
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
					new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/" + "CONFIG.DAT")))) 
		{
			out.writeObject(this.mm.configs);
		} 
		catch (Exception e) 
		{
			LOGGER.error("Failed to write the system configurations");
			LOGGER.error(e);
		}
	}

	/**
	 * Persists the stacking setting of the currently selected system on a separate thread without
	 * waiting for it to finish.
	 */
	public void writeSystemCache() 
	{
		Thread writeCache = new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				Stacker stacker = new Stacker();
				stacker.persistStackSetting(NostalgiaActivity.this.mm.configs.get(NostalgiaActivity.this.mm.selectedSystem));
			}
		});
		writeCache.start();
	}

	/**
	 * Only real systems can delete; the Android entry gets a toast instead of the prompt.
	 */
	public void delete() 
    {
        if ( this.mm.getSelectedSystem() != this.mm.configs.size() )
        {
        	this.promptForDelete();
        } 
        else 
        {
    		Toast.makeText(this.getBaseContext(), Nostalgia.getAppContext().getString(R.string.alert_bad_android_delete), Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * The operation is the index picked in promptForDelete: 0 metadata, 1 cover, 2 everything;
     * here the waiting flag is set from inside the worker thread before mm deletes and the page is
     * rebuilt.
     */
    private void deleteFiles(final int operation)
	{
    	Thread delete = new Thread()
    	{
    		public void run() 
    		{
    			NostalgiaActivity.this.ui.setWaiting(true, Nostalgia.getAppContext().getString(R.string.prompt_deleting)); 
    			NostalgiaActivity.this.drawStack.postInvalidate();
    			NostalgiaActivity.this.mm.deleteFiles(operation);
    			NostalgiaActivity.this.mm.cacheNearbyCoverArt();
    			NostalgiaActivity.this.ui.setScrollBarSize(NostalgiaActivity.this.mm.getScrollBarSize());
    			NostalgiaActivity.this.ui.setScrollBarPosition(NostalgiaActivity.this.mm.getScrollBarPosition());
    			NostalgiaActivity.this.ui.setDrawList(NostalgiaActivity.this.mm.getCurrentPageDrawables(), false);
    			NostalgiaActivity.this.ui.setWaiting(false, "");
    			NostalgiaActivity.this.drawStack.postInvalidate();
    		}
    	};
    	delete.start();
	}
    
    /**
     * Lists the three delete choices for the current game with item 0 preselected; picking any
     * item closes the list and opens confirmDelete with that index.
     */
    private void promptForDelete() 
	{
		GameDetails gd = this.mm.getCurrentGame();
		AlertDialog.Builder deletePrompt = new AlertDialog.Builder(this);
		// The prompt string is a format pattern that receives the game's title.
		deletePrompt.setTitle(String.format(Nostalgia.getAppContext().getString(R.string.delete_prompt), gd.getTitle()));
		
		String[] options = new String[] {
				Nostalgia.getAppContext().getString(R.string.delete_metadata),
				Nostalgia.getAppContext().getString(R.string.delete_cover),
				Nostalgia.getAppContext().getString(R.string.delete_everything) };
		
		int selectedItem = 0;
		DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dialog, int which) 
		    {
		    	NostalgiaActivity.this.confirmDelete(which);
		        dialog.dismiss();
		    }
		};
			
		deletePrompt.setSingleChoiceItems(options, selectedItem, ocl);
		deletePrompt.show();
    }
    
    /**
     * The title depends on the chosen index; an index outside 0 to 2 leaves the dialog without a
     * title.
     */
    private void confirmDelete(final int selectedItem) 
	{
    	AlertDialog.Builder confirmDelete = new AlertDialog.Builder(this);
    	switch ( selectedItem )
    	{
    		case 0:
    		{
    			confirmDelete.setTitle(Nostalgia.getAppContext().getString(R.string.delete_metadata_validator));
    			break;
    		}
    		case 1:
    		{
    			confirmDelete.setTitle(Nostalgia.getAppContext().getString(R.string.delete_cover_validator));
    			break;
    		}
    		case 2:
    		{
    			confirmDelete.setTitle(Nostalgia.getAppContext().getString(R.string.delete_everything_validator));
    			break;
    		}
    	}
		
    	confirmDelete.setPositiveButton(Nostalgia.getAppContext().getString(R.string.delete_confirm), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				dialog.dismiss();
            	// The same index chosen in the list is passed on as the delete operation.
            	deleteFiles(selectedItem);
			}
		});
    	confirmDelete.setNegativeButton(Nostalgia.getAppContext().getString(R.string.delete_cancel), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				dialog.dismiss();
				return;
			}
		});
    	confirmDelete.show();
	}

    /**
     * getActiveNetworkInfo returns null when no network is active, so that case is checked first
     * and counts as offline.
     */
    public boolean isOnline() 
    {
        return this.cm.getActiveNetworkInfo() != null && this.cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    /**
     * Requests a buy intent from billing API version 3 for the nostalgia_unlock in-app item, with
     * the developer payload supplied by Validator; response code 0 is success, and the purchase
     * screen is then launched with request code 1001, which onActivityResult matches.
     */
    public void makeGPurchase()
    {
    	
    	try
    	{
    		Bundle buyIntentBundle = NostalgiaActivity.billingService.getBuyIntent(3, this.getPackageName(), "nostalgia_unlock", "inapp", new Validator().getEx());
			int response = buyIntentBundle.getInt("RESPONSE_CODE"); 
			if ( response == 0 )
			{
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");		
				this.startIntentSenderForResult( pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0 );
			}
			else
			{
				LOGGER.error("Failure to get intent for purchase. Response code: " + buyIntentBundle.getInt("RESPONSE_CODE"));
			}
    	}
    	catch ( RemoteException e )
    	{
    		LOGGER.error("Unable to reach play service");
    		LOGGER.error(e);
    	}
    	catch ( IntentSender.SendIntentException e )
    	{
    		LOGGER.error("Failed to execute purchase intent");
    		LOGGER.error(e);
    	}	
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    { 		
	   // Only the result of the purchase flow started in makeGPurchase is handled here.
	   if ( requestCode == 1001 )
	   {          	
		   data.getIntExtra("RESPONSE_CODE", 0);
		   String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		   data.getStringExtra("INAPP_DATA_SIGNATURE");
		
		   // On RESULT_OK the purchase data must parse as JSON with productId and developerPayload
		   // fields; then a toast confirms and Validator checks the purchase again with the
		   // current network state.
		   if ( resultCode == RESULT_OK )
		   {
			   try 
			   {
				   JSONObject jo = new JSONObject(purchaseData);
				   jo.getString("productId");
				   jo.getString("developerPayload");
				  
				   Toast.makeText(this.getBaseContext(), Nostalgia.getAppContext().getString(R.string.alert_purchase_complete), Toast.LENGTH_LONG).show();
				   
				   new Validator( this.isOnline() ).validatePurchase();
				   
			   } 
			   catch (JSONException e) 
			   {
				   LOGGER.error("Unable to reach play service");
				   LOGGER.error(e);
			   }
		   }
	   }
    }
    
    /**
     * Queries SKU details for nostalgia_unlock and returns its price string; it returns an empty
     * string when the call fails, the response code is not 0, or the item is missing from the
     * list.
     */
    public String getGPrice() 
    {
    	String purchasePrice = "";
    	ArrayList<String> skuList = new ArrayList<String>();
    	skuList.add("nostalgia_unlock");
    	Bundle querySkus = new Bundle();
    	querySkus.putStringArrayList("ITEM_ID_LIST", skuList);  

    	Bundle skuDetails;
	   
    	try 
    	{
    		// Uses the shared static service, so this call depends on the bind from onCreate
    		// having connected; any exception is caught below and leaves the empty price.
    		skuDetails = billingService.getSkuDetails(3, this.getPackageName(), "inapp", querySkus);
    		int response = skuDetails.getInt("RESPONSE_CODE");
    		if ( response == 0 )
    		{
    			ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
    	       
    			for ( String thisResponse : responseList )   
    			{
    				JSONObject object = new JSONObject(thisResponse);
    				String sku = object.getString("productId");
    				String price = object.getString("price");
    				// Other items in the list are only logged; the price is kept only for
    				// nostalgia_unlock.
    				if (sku.equals("nostalgia_unlock"))
    				{
    					purchasePrice = price;
    					LOGGER.info(sku);
    				}
    				else
    				{
    					LOGGER.info(sku);
    				}
    			}
    		}
    	}
    	catch ( RemoteException e )
    	{
    		LOGGER.error("Unable to reach play service");
    		LOGGER.error(e);
    	}
    	catch ( JSONException e )
    	{
    		LOGGER.error("Failed to parse JSON content");
    		LOGGER.error(e);
    	}
    	catch (Exception e) 
    	{
    		LOGGER.error("Something went wrong fetching google price tag");
    		LOGGER.error(e);
    	}
    		    
    	return purchasePrice;
    }

    /**
     * Reads CONFIG.DAT back as a list of system configurations; a missing file or any read error
     * gives an empty list.
     */
    public ArrayList<SystemConfiguration> readConfigs() 
	{
		File configFile = new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/" + "CONFIG.DAT");

		ArrayList<SystemConfiguration> configs = new ArrayList<SystemConfiguration>();
		if (configFile.exists()) 
		{
			try (ObjectInputStream in = MenuManager.openGameList(configFile)) 
			{
				configs = (ArrayList<SystemConfiguration>) in.readObject();
			} 
			catch (StreamCorruptedException e) 
			{
				LOGGER.error(e);
			} 
			catch (FileNotFoundException e) 
			{
				LOGGER.error(e);
			} 
			catch (IOException e) 
			{
				LOGGER.error(e);
			} 
			catch (ClassNotFoundException e) 
			{
				LOGGER.error(e);
			}

		}
		return configs;
	}

	/**
	 * Runs the slow startup on a background thread: configs, console art, menu manager, purchase
	 * checks, optional price and nearby covers; onPostExecute then pushes mm's state into ui on
	 * the main thread.
	 */
	class PrepMenu extends AsyncTask<Object,String,Void> 
	{
		@Override
		protected Void doInBackground(Object... arg0) 
		{
			LOGGER.info("Reading in system configs");
			// Configurations are read before the cache is built, since systemCache keys are
			// indices into this list.
			ArrayList<SystemConfiguration> configs = NostalgiaActivity.this.readConfigs();
			
			// Get cached graphics for system covers
			LOGGER.info("Caching console art for systems");
			NostalgiaActivity.this.systemCache = NostalgiaActivity.this.cacheConsoleArt(configs);
			LOGGER.info("Initializing menu manager");
			// With no saved system or game name, mm starts at its default and then selects the
			// lowest cached system index, as long as the cache holds more than the Android entry;
			// with keys 2, 5 and 7 where 7 is Android, system 2 is selected.
			if ( Nostalgia.getSystemName().isEmpty() || Nostalgia.getGameName().isEmpty() )
			{
				LOGGER.info("Starting menu manager at default start position");
				NostalgiaActivity.this.mm = new MenuManager(configs, NostalgiaActivity.this.getPackageManager(), NostalgiaActivity.this);
		        
		        LOGGER.info("Menu Manager created, sorting systems and selecting first element");
		          if (NostalgiaActivity.this.systemCache.size() > 1) 
		          {
		              ArrayList<Integer> systems = new ArrayList<Integer>();
		              systems.addAll(NostalgiaActivity.this.systemCache.keySet());
		              Collections.sort(systems);
		              // The loop exits after its first element, so only the lowest sorted key is
		              // used.
		              for (int system: systems) 
		              {
		                  NostalgiaActivity.this.mm.selectSystem(system);
		                  break;
		              }
		          }
			}
			else
			{
				LOGGER.info("Starting menu manager at last known position");
				// A saved system and game name, stored by saveSelectionState, reopen the shelf at
				// that game.
				NostalgiaActivity.this.mm = new MenuManager(configs, NostalgiaActivity.this.getPackageManager(), Nostalgia.getSystemName(), Nostalgia.getGameName(), NostalgiaActivity.this);
			}
			
        	// Check to see if game has been purchased on Google Play
			LOGGER.info("Validating...");
			new Validator( NostalgiaActivity.this.isOnline() ).validatePurchase();
        	
        	// Check to see if this is from Google
        	String installer = NostalgiaActivity.this.getPackageManager().getInstallerPackageName("com.zalviria.nostalgia");
    		LOGGER.info("Install source: " + installer);
    		
    		// Fetch price tag from google
    		if ( !new Validator().validateOfflineToken() )
    		{
    			NostalgiaActivity.this.priceTag = NostalgiaActivity.this.getGPrice();
    		}
    		
    		LOGGER.info("Caching initial cover art");
    		// Covers are cached here so the first drawn page already has its art.
    		NostalgiaActivity.this.mm.cacheNearbyCoverArt();
    		
    		LOGGER.info("Setting menu display parameters");
			return null;
		}
		
		/**
		 * Runs on the main thread after doInBackground; the task's status turns FINISHED only
		 * after this, so input starts being handled once ui has its first page.
		 */
		@Override
		protected void onPostExecute(Void thing)
		{
			NostalgiaActivity.this.ui.setScrollBarSize(NostalgiaActivity.this.mm.getScrollBarSize());
			NostalgiaActivity.this.ui.setScrollBarPosition(NostalgiaActivity.this.mm.getScrollBarPosition());
	        NostalgiaActivity.this.ui.setDrawList(NostalgiaActivity.this.mm.getCurrentPageDrawables(), false);
	        NostalgiaActivity.this.ui.setSystemDrawables();
	        NostalgiaActivity.this.drawStack.postInvalidate();
		}
	}

	/**
	 * HashMap with Integer keys is used instead of SparseArray, hence the lint suppression.
	 */
	@SuppressLint("UseSparseArrays")
	public HashMap<Integer, ArrayList<Bitmap>> cacheConsoleArt(ArrayList<SystemConfiguration> configs) 
	{
		HashMap<Integer, ArrayList<Bitmap>> systemCache = new HashMap<Integer, ArrayList<Bitmap>>();

		for (int x = 0; x < configs.size(); x++) 
		{
			if (this.checkSystem(configs.get(x))) 
			{
				SystemConfiguration config = configs.get(x);
				ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
				
				EmulatedSystem emulatedSystem = EmulatedSystems.systems().get(config.getSystemName());
				
				// The console and title drawables come from the EmulatedSystem registered under
				// the config's system name.
				Bitmap console = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getResources(), emulatedSystem.getDrawableConsole()), 250, 164, true);
				Bitmap title = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getResources(), emulatedSystem.getDrawableTitle()), 400, 75, true);
				bitmaps.add(console);
				bitmaps.add(title);
				
				LOGGER.info("found playstation system: " + x);
				systemCache.put(x, bitmaps);
			}
		}

		ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
		Bitmap console = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.console_android), 250, 164, true);
		Bitmap title = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.title_android), 400, 75, true);
		bitmaps.add(console);
		bitmaps.add(title);
		// The Android art is stored under configs.size(), one past the last real index, the value
		// other methods compare getSelectedSystem against.
		systemCache.put(configs.size(), bitmaps);

		for (Integer x : systemCache.keySet()) 
		{
			LOGGER.info("System Key" + x);
		}
		return systemCache;
	}
	
    public void purchaseNostalgia()
    {
    	// Purchases start only with an active or connecting network; otherwise a toast reports
    	// that no connection is available.
    	if ( this.isOnline() )
		{
			LOGGER.info("Executing purchase");
			this.makeGPurchase();
		}
		else
		{
			LOGGER.info("Can't make purchase. Device is Offline");
			Toast.makeText(this.getBaseContext(), Nostalgia.getAppContext().getString(R.string.alert_no_connection), Toast.LENGTH_LONG).show();
		}
    }
    
    /**
     * Checks that the game list file of a system can be read and holds at least one game.
     * @param config the system to check
     * @return true if the system has games
     */
    private boolean checkSystem(SystemConfiguration config) 
	{
		boolean success = true;
		// Try to open the system, if fails it probably didn't exist.
		File fd = new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/" + config.getSystemName() + ".DAT");
		ArrayList<GameDetails> gl = new ArrayList<GameDetails>();

		// Open and read serial list of game details
		if (fd.exists()) 
		{
			// A read failure makes the system count as empty at once.
			try (ObjectInputStream in = MenuManager.openGameList(fd)) 
			{
				gl = (ArrayList<GameDetails>) in.readObject();
			} 
			catch (Exception e) 
			{
				LOGGER.error(e);
				success = false;
				return success;
			}
		}

		// A missing file leaves gl empty, so a system without a .DAT file is also reported as
		// having no games.
		if (gl.size() == 0) 
		{
			success = false;
		}
		return success;
	}

	/*Helper class for holding console and title cached bitmaps*/
	class systemArt 
	{
		Bitmap systemIcon;
		Bitmap systemLogo;
	}

	/**
	 * A search match: the game's details, its system name and its index in that system's .DAT list
	 * at the time of the search.
	 */
	public class SearchResult 
	{
		public GameDetails gameDetails;
		public String system;
		public int position;

		public SearchResult(GameDetails gameDetails, String system, int position) 
		{
			this.gameDetails = gameDetails;
			this.system = system;
			this.position = position;
		}
	}
}
