/*
 * Lets the user fit the picture to the screen with controller keys, then keeps the chosen scale
 * and offset in the static settings of Nostalgia and in an XML properties file on external
 * storage. onCreate loads any saved values, measures the display and passes its size to the
 * ScaleDisplay view. The view holds the working scale, offsets and mode flags, which onKeyDown
 * changes before each redraw. Key A steps from offsetting to scaling to saving, while B and Back
 * reset the view. A touch, or a config file that is missing or unreadable, applies defaults
 * derived from the view's true screen size. Saving also sets the newScale flag in flags.xml.
 */
package com.zalviria.nostalgia.scale;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.zalviria.nostalgia.Nostalgia;
import com.zalviria.nostalgia.R;
import com.zalviria.nostalgia.dataobjects.InputOptions;
import com.zalviria.nostalgia.logger.NostalgiaLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class ScaleActivity extends Activity {

	private static final NostalgiaLogger LOGGER = new NostalgiaLogger( ScaleActivity.class.getSimpleName(), false );

	/**
	 * View that holds the working scale, offsets, scale deviations and the offsetting and scaling
	 * mode flags that the key handler reads and changes.
	 */
	private ScaleDisplay ui;

	/**
	 * These start at half of 1920x1080 and are replaced in onCreate only after
	 * parseScreenConfigFile has run, so that method's offset range checks use these starting
	 * values.
	 */
	private int halfDisplayHeight = 540;
	private int halfDisplayWidth = 960;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_scale );

		this.ui = (ScaleDisplay) findViewById( R.id.scale );

		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		parseScreenConfigFile();

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics( metrics );

		halfDisplayHeight = metrics.heightPixels / 2;
		halfDisplayWidth = metrics.widthPixels / 2;

		LOGGER.info( "Height during creation: " + metrics.heightPixels );
		LOGGER.info( "Width during creation: " + metrics.widthPixels );

		this.ui.setDisplayHeight( metrics.heightPixels );
		this.ui.setDisplayWidth( metrics.widthPixels );
	}

	/**
	 * Leaving the screen ends the activity, so each new visit runs onCreate and reads the saved
	 * config again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		finish();
	}

	/**
	 * Any touch skips the manual adjustment: defaults are applied and saved, and the activity
	 * closes.
	 */
	@Override
	public boolean onTouchEvent( MotionEvent event ) {
		setDefaults();
		ui.invalidate();
		return( true );
	}

	/**
	 * Scales map a 1920x1080 layout onto the view's true size, and each offset is half the size
	 * difference times the scale. For example, a width of 1280 gives an xScale of about 0.667 and
	 * an offset of (1280 - 1920) / 2 * 0.667, about -213.3, which the int cast truncates to -213.
	 * A 1920x1080 screen gives scales of 1.0 and offsets of 0.
	 */
	private void setDefaults() {
		Nostalgia.setXScale( this.ui.getTrueScreenWidth() / 1920.0f );
		Nostalgia.setYScale( this.ui.getTrueScreenHeight() / 1080.0f );
		Nostalgia.setXOffset( (int)( ((this.ui.getTrueScreenWidth() - 1920) / 2) * Nostalgia.getXScale() ) );
		Nostalgia.setYOffset( (int)( ((this.ui.getTrueScreenHeight() - 1080) / 2) * Nostalgia.getYScale() ) );
		createConfigFile();
		finish();
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		InputOptions options = Nostalgia.getInputOptions();

		if( options.getAButton() == keyCode ) {
			// A moves from offsetting to scaling, and from scaling to a state with neither flag
			// set. A third press saves and closes.
			if( this.ui.isOffsetting() ) {
				this.ui.setOffsetting( false );
				this.ui.setScaling( true );
			} else if( this.ui.isScaling() ) {
				this.ui.setScaling( false );
			} else {
				Nostalgia.setXScale( this.ui.getXScale() );
				Nostalgia.setYScale( this.ui.getYScale() );
				// The accumulated deviation is added to the offset, shifting the stored position
				// to make up for the size change caused by scaling.
				Nostalgia.setXOffset( this.ui.getXOffset() + (int)this.ui.getxScaleDeviation() );
				Nostalgia.setYOffset( this.ui.getYOffset() + (int)this.ui.getyScaleDeviation() );
				createConfigFile();
				finish();
			}
		} else if( options.getBButton() == keyCode ) {
			// Puts the view back at the start of the adjustment: offsetting mode, a 0.75 scale on
			// both axes, no offset and no deviation. Back does the same.
			this.ui.setOffsetting( true );
			this.ui.setScaling( false );
			this.ui.setxScaleDeviation( 0.0f );
			this.ui.setyScaleDeviation( 0.0f );
			this.ui.setXScale( 0.75f );
			this.ui.setYScale( 0.75f );
			this.ui.setXOffset( 0 );
			this.ui.setYOffset( 0 );
		} else if( KeyEvent.KEYCODE_BACK == keyCode ) {
			this.ui.setOffsetting( true );
			this.ui.setScaling( false );
			this.ui.setxScaleDeviation( 0.0f );
			this.ui.setyScaleDeviation( 0.0f );
			this.ui.setXScale( 0.75f );
			this.ui.setYScale( 0.75f );
			this.ui.setXOffset( 0 );
			this.ui.setYOffset( 0 );
		} else if( ( options.getXButton() == keyCode )
				|| ( options.getYButton() == keyCode ) ) {
		} else if( options.getDownButton() == keyCode ) {
			if( this.ui.isOffsetting() ) {
				// Offsets move 2 pixels per press and stop at half the display size in either
				// direction. Starting from 0 with a half height of 540, 270 presses reach exactly
				// 540.
				if( this.ui.getYOffset() < this.halfDisplayHeight ) {
					this.ui.setYOffset( this.ui.getYOffset() + 2 );
				}
			} else if( this.ui.isScaling() ) {
				// Scale moves in steps of 0.005 within about 0.5 to 1.5, checked before the step.
				// Each step adds half the dimension times the step to the deviation, for example
				// 540 * 0.005 = 2.7 pixels.
				if( this.ui.getYScale() <= 1.5 ) {
					this.ui.setYScale( this.ui.getYScale() + 0.005f );
					this.ui.setyScaleDeviation( this.ui.getyScaleDeviation() + ( this.halfDisplayHeight * 0.005f ) );
				}
			}
		} else if( options.getUpButton() == keyCode ) {
			if( this.ui.isOffsetting() ) {
				if( this.ui.getYOffset() > ( this.halfDisplayHeight * -1 ) ) {
					this.ui.setYOffset( this.ui.getYOffset() - 2 );
				}
			} else if( this.ui.isScaling() ) {
				if( this.ui.getYScale() >= 0.5 ) {
					this.ui.setYScale( this.ui.getYScale() - 0.005f );
					this.ui.setyScaleDeviation( this.ui.getyScaleDeviation() - ( this.halfDisplayHeight * 0.005f ) );
				}
			}
		} else if( options.getLeftButton() == keyCode ) {
			if( this.ui.isOffsetting() ) {
				if( this.ui.getXOffset() > ( this.halfDisplayWidth * -1 ) ) {
					this.ui.setXOffset( this.ui.getXOffset() - 2 );
				}
			} else if( this.ui.isScaling() ) {
				if( this.ui.getXScale() >= 0.5 ) {
					this.ui.setXScale( this.ui.getXScale() - 0.005f );
					this.ui.setxScaleDeviation( this.ui.getxScaleDeviation() - ( this.halfDisplayWidth * 0.005f ) );
				}
			}
		} else if( options.getRightButton() == keyCode ) {
			if( this.ui.isOffsetting() ) {
				if( this.ui.getXOffset() < this.halfDisplayWidth ) {
					this.ui.setXOffset( this.ui.getXOffset() + 2 );
				}
			} else if( this.ui.isScaling() ) {
				if( this.ui.getXScale() <= 1.5 ) {
					this.ui.setXScale( this.ui.getXScale() + 0.005f );
					this.ui.setxScaleDeviation( this.ui.getxScaleDeviation() + ( this.halfDisplayWidth * 0.005f ) );
				}
			}
		} else if( ( options.getR1Button() == keyCode )
				|| ( options.getL1Button() == keyCode )
				|| ( KeyEvent.KEYCODE_BUTTON_L2 == keyCode )
				|| ( options.getR3Click() == keyCode ) ) {
		} else if( KeyEvent.KEYCODE_BUTTON_C == keyCode ) {
		}

		ui.invalidate();

		return( true );
	}

	/**
	 * Returns true only when every key was read. Scales outside 0.5 to 1.5 and offsets not
	 * strictly inside plus or minus half the display are ignored, leaving the current value in
	 * Nostalgia unchanged. With no file, defaults are applied, which also finishes the activity.
	 */
	private boolean parseScreenConfigFile() {
		boolean success = false;
		FileInputStream fileInput = null;
		try {
			File configFile = new File( Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/screen_config.xml" );

			if( !configFile.exists() ) {
				setDefaults();
				return( success );
			}

			fileInput = new FileInputStream( configFile );
			Properties metaFile = new Properties();
			metaFile.loadFromXML( fileInput );

			// Grab scale, falling back to the single "scale" value if the axis value can't be parsed
			try {
				// An absent key becomes the string "null", which fails to parse and sends this
				// axis to the shared "scale" key.
				Float xScale = Float.parseFloat( String.valueOf( metaFile.get( "xScale" ) ) );
				if( ( 0.5 <= xScale.floatValue() ) && ( xScale.floatValue() <= 1.5 ) ) {
					Nostalgia.setXScale( xScale );
				}
			} catch( Exception e ) {
				Float xScale = Float.parseFloat( String.valueOf( metaFile.get( "scale" ) ) );
				if( ( 0.5 <= xScale.floatValue() ) && ( xScale.floatValue() <= 1.5 ) ) {
					Nostalgia.setXScale( xScale );
				}
			}

			try {
				Float yScale = Float.parseFloat( String.valueOf( metaFile.get( "yScale" ) ) );
				if( ( 0.5 <= yScale.floatValue() ) && ( yScale.floatValue() <= 1.5 ) ) {
					Nostalgia.setYScale( yScale );
				}
			} catch( Exception e ) {
				Float yScale = Float.parseFloat( String.valueOf( metaFile.get( "scale" ) ) );
				if( ( 0.5 <= yScale.floatValue() ) && ( yScale.floatValue() <= 1.5 ) ) {
					Nostalgia.setYScale( yScale );
				}
			}

			// Grab x offset
			int xOffset = Integer.parseInt( String.valueOf( metaFile.get( "x_offset" ) ) );
			if( ( ( ( this.halfDisplayWidth * -1 ) < xOffset ) && ( xOffset < this.halfDisplayWidth ) ) ) {
				Nostalgia.setXOffset( xOffset );
			}

			// Grab y offset
			int yOffset = Integer.parseInt( String.valueOf( metaFile.get( "y_offset" ) ) );
			if( ( ( ( this.halfDisplayHeight * -1 ) < yOffset ) && ( yOffset < this.halfDisplayHeight ) ) ) {
				Nostalgia.setYOffset( yOffset );
			}

			// Grab wallpaper
			String wallpaper = metaFile.getProperty( "wallpaper" );

			// The wallpaper is optional, and when it is absent the current custom wallpaper is
			// kept.
			if( wallpaper != null ) {
				Nostalgia.setCustomWallpaper( wallpaper );
			}

			success = true;

		} catch( IOException e ) {
			LOGGER.error( e );
			// A read or XML error falls back to the computed defaults, which are written to a
			// fresh file.
			setDefaults();
		} finally {
			if( fileInput != null ) {
				try {
					fileInput.close();
				} catch( IOException e ) {
					LOGGER.error( e );
				}
			}
		}

		return( success );
	}

	/**
	 * Writes the current Nostalgia scale, offsets and wallpaper to screen_config.xml. It then
	 * records in flags.xml that a new scale was saved.
	 */
	private void createConfigFile() {

		String comment = "\n---------------------------------------------------\n| This file is the configs for the screen position\n---------------------------------------------------\n";

		Properties metaFile = new Properties();

		metaFile.setProperty( "xScale", String.valueOf( Nostalgia.getXScale() ) );
		metaFile.setProperty( "yScale", String.valueOf( Nostalgia.getYScale() ) );
		metaFile.setProperty( "x_offset", String.valueOf( Nostalgia.getXOffset() ) );
		metaFile.setProperty( "y_offset", String.valueOf( Nostalgia.getYOffset() ) );
		metaFile.setProperty( "wallpaper", String.valueOf( Nostalgia.getCustomWallpaper() ) );

		FileOutputStream output = null;
		try {
			File configFile = new File( Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/screen_config.xml" );
			// Creates the Nostalgia directory, which is the path up to the last slash, so the
			// stream below can open the file when the directory is missing.
			new File( configFile.getPath().substring( 0, configFile.getPath().lastIndexOf( "/" ) ) ).mkdirs();
			output = new FileOutputStream( configFile );
			metaFile.storeToXML( output, comment );
			output.close();
		} catch( IOException e ) {
			LOGGER.error( "Failed to write out Screen config file" );
			LOGGER.error( e );
		} finally {
			if( output != null ) {
				try {
					output.close();
				} catch( IOException e ) {
					LOGGER.error( e );
				}
			}
		}

		// mark the new scale in the flags file
		comment = "\n---------------------------------------------------\n| Flags\n---------------------------------------------------\n";

		FileInputStream input = null;
		output = null;
		try {
			File controlsFile = new File( Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/flags.xml" );
			Properties flags = new Properties();
			// Loads the existing flags so that other entries survive the rewrite. If the file
			// can't be read, it starts from an empty set.
			try {
				flags.loadFromXML( input = new FileInputStream( controlsFile ) );
			} catch( Throwable t ) {
				LOGGER.error( "Flags file does not exist" );
				LOGGER.error( t );
				flags = new Properties();
			}
			// Every save sets this flag to "1".
			flags.setProperty( "newScale", "1" );

			output = new FileOutputStream( controlsFile );
			flags.storeToXML( output, comment );
			output.close();
		} catch( Exception e ) {
			LOGGER.error( e );
		} finally {
			if( input != null ) {
				try {
					input.close();
				} catch( IOException e ) {
					LOGGER.error( e );
				}
			}

			if( output != null ) {
				try {
					output.close();
				} catch( IOException e ) {
					LOGGER.error( e );
				}
			}
		}
	}
}
