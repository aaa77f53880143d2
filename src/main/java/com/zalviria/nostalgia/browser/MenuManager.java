/*
 * Keeps the state of a cover-grid browser: the entries of one emulated system read from its .DAT
 * list on external storage, or the list of installed apps when selectedSystem equals
 * configs.size(), together with the selected index and the first index shown on the page. Grid
 * geometry comes from the cover size of the first entry's system, fitted into a 1760 by 850 area,
 * and the setters must run in the order height, columns, page size, offsets, because each uses the
 * ones before it. The chosen entry is tracked twice: in selectedPosition and in the selected flag
 * of its GameDetails, and the methods that move the selection keep both in step. Stacking and
 * delete re-read the list while keeping the index, then look the entry up again.
 */
package com.zalviria.nostalgia.browser;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import com.zalviria.nostalgia.Nostalgia;
import com.zalviria.nostalgia.R;
import com.zalviria.nostalgia.dataobjects.GameDetails;
import com.zalviria.nostalgia.dataobjects.ListDrawable;
import com.zalviria.nostalgia.dataobjects.SystemConfiguration;
import com.zalviria.nostalgia.datasource.Stacker;
import com.zalviria.nostalgia.logger.NostalgiaLogger;
import com.zalviria.nostalgia.systems.EmulatedSystem;
import com.zalviria.nostalgia.systems.EmulatedSystems;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class MenuManager
{
    /**
     * Used for app resources, launch intents and activity icons of app-list entries.
     */
    private PackageManager pm;
    private String ime;

    /**
     * Rebuilt from scratch by each readGameList call; each element pairs an entry with its lazily
     * loaded cover.
     */
    private ArrayList<DetailDrawable> gameList = new ArrayList<DetailDrawable>();
    /**
     * Index into gameList; the entry at this index is the one whose GameDetails carries the
     * selected flag.
     */
    private int selectedPosition = 0;
    /**
     * Selection at the last cacheNearbyCoverArt call, compared with the current one to pick the
     * loading direction.
     */
    private int cachePosition = 0;
    /**
     * Cover width in pixels; setHeight replaces this default before columns are computed.
     */
    private int width = 200;
    private int height;
    private int columns = 7;
    /**
     * Index of the first entry drawn on the current page; getCurrentPageDrawables resets it to 0
     * if negative.
     */
    private int pageStart = 0;
    /**
     * Entries per page, always whole rows: visible rows times columns.
     */
    private int pageSize;
    private int xOffset;
    private int xGap;
    private int yOffset;
    private int yGap;
    /**
     * One configuration per emulated system; the extra index configs.size() stands for the
     * installed-app list.
     */
    public ArrayList<SystemConfiguration> configs;
    /**
     * Index into configs, or configs.size() for the app list, which getSystemName reports as
     * "android".
     */
    public int selectedSystem;
    private NostalgiaActivity nostalgiaActivity;
    
    private static final NostalgiaLogger LOGGER = new NostalgiaLogger( "MenuManager",
            false );

    /**
     * Opens on the app list.
     */
    public MenuManager( ArrayList<SystemConfiguration> configs,
            PackageManager pm, NostalgiaActivity nostalgiaActivity )
    {
        this.nostalgiaActivity = nostalgiaActivity;
        this.configs = configs;

        // configs.size() is one past the last system, so readGameList takes its app-list branch.
        selectedSystem = configs.size();
        this.pm = pm;
        ime = Settings.Secure.getString(
                Nostalgia.getAppContext().getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD );
        // The list must exist before setHeight, which reads the system of entry 0; columns need
        // the width, the page size needs height and columns, and the offsets need all three.
        readGameList( false );
        setHeight();
        setColumns();
        setPageSize();

        setOffsets();
        // Runs last because the cover window depends on pageStart, pageSize and columns.
        cacheNearbyCoverArt();
    }

    /**
     * Restores a previously shown system and game, falling back to the app list and to the first
     * entry when either cannot be found.
     */
    public MenuManager( ArrayList<SystemConfiguration> configs,
            PackageManager pm, String systemName, String gameName, NostalgiaActivity nostalgiaActivity )
    {
        this.nostalgiaActivity = nostalgiaActivity;
        this.configs = configs;
        int x = 0;

        // Takes the first configuration whose name matches and whose list can be read with at
        // least one entry; checkSystem reloads the list as a side effect. With an empty configs
        // the loop never runs and selectedSystem stays 0, which is configs.size(), the app list.
        for ( SystemConfiguration config : configs )
        {
            if ( config.getSystemName().equals( systemName ) && checkSystem( x ) )
            {
                selectedSystem = x;
                break;
            }

            x += 1;
            // After the last configuration fails, the app-list index is used; with 3
            // configurations and no match this sets selectedSystem to 3.
            if ( x == configs.size() )
            {
                selectedSystem = configs.size();
                break;
            }
        }

        this.pm = pm;
        ime = Settings.Secure.getString(
                Nostalgia.getAppContext().getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD );
        readGameList( false );
        setHeight();
        setColumns();
        setPageSize();

        setOffsets();

        x = 0;

        // Looks the game up by title; the first match wins, and no match leaves index 0.
        for ( DetailDrawable game : gameList )
        {
            if ( game.gameDetails.getTitle().equals( gameName ) )
            {
                selectedPosition = x;
                LOGGER.info( gameName );
                break;
            }

            x += 1;

            if ( x == gameList.size() )
            {
                selectedPosition = 0;
            }
        }

        // Places the selected entry's row second on the page. With 4 columns and a pageSize of 8,
        // selection 13 gives (13 / 4 - 1) * 4 = 8, so the page shows 8 to 15 and 13 is in its
        // second row.
        if ( selectedPosition < pageSize )
        {
            pageStart = 0;
        }
        else
        {
            pageStart = ( selectedPosition / columns - 1 ) * columns;
        }

        gameList.get( selectedPosition ).gameDetails.setSelected( true );

        // readGameList already flagged entry 0, so that flag is cleared when another entry was
        // chosen.
        if ( selectedPosition != 0 )
        {
            gameList.get( 0 ).gameDetails.setSelected( false );
        }

        cacheNearbyCoverArt();

    }

    public String getSystemName()
    {
        return selectedSystem == configs.size() ? "android" : configs.get(
                selectedSystem ).getSystemName();
    }

    public String getGameName()
    {
        return gameList.get( selectedPosition ).gameDetails.getTitle();
    }
    
    public ArrayList<String> getDuplicates()
    {
    	return gameList.get(selectedPosition).gameDetails.getDuplicates();
    }
    
    public GameDetails getCurrentGame()
    {
        return gameList.get( selectedPosition ).gameDetails;
    }

    /**
     * Replaces the contents of the existing list object rather than the reference, so
     * selectedSystem keeps indexing the same list.
     */
    public void setConfigs( ArrayList<SystemConfiguration> configs )
    {
        this.configs.clear();
        this.configs.addAll( configs );
    }

    public int getSelectedSystem()
    {
        return selectedSystem;
    }

    /**
     * sets the selected system
     * 
     * @param system
     */
    public void selectSystem( int system )
    {
        // Kept so the previous system can be restored when the new one cannot be shown.
        int systemHold = selectedSystem;

        // -1 selects the app list.
        if ( system == -1 )
        {
            selectedSystem = configs.size();
        }
        else
        {
            selectedSystem = system;
        }

        boolean goodData = readGameList( false );

        // A read can succeed with no entries in the app-list branch, so emptiness is checked
        // separately; in either failure case the old system is read again.
        if ( goodData )
        {
            if ( gameList.size() == 0 )
            {
                selectedSystem = systemHold;
                readGameList( false );
            }
        }
        else
        {
            selectedSystem = systemHold;
            readGameList( false );
        }

        // Geometry is recomputed because another system may have a different cover size.
        setHeight();
        setColumns();
        setPageSize();

        cacheNearbyCoverArt();

        setOffsets();

    }

    /**
     * Probes whether a system's list reads with at least one entry, then re-reads the current
     * system. The re-read resets selectedPosition and pageStart to 0, and the probe can compute
     * and persist missing MD5 sums.
     */
    public boolean checkSystem( int system )
    {
        boolean success = false;
        int systemHold = selectedSystem;

        selectedSystem = system;

        boolean goodData = readGameList( false );

        if ( goodData )
        {
            if ( gameList.size() != 0 )
            {
                success = true;
            }
        }

        selectedSystem = systemHold;
        readGameList( false );

        return success;
    }

    /**
     * 
     * @param mimic
     *            true to keep the selection at the same position in the
     *            gamelist as before (for stacking)
     */
    private boolean readGameList( boolean mimic )
    {

        // Only the early returns of the system branch report failure; the app-list branch always
        // returns true, even when empty.
        boolean success = true;

        // Cleared first, so a failed read leaves an empty list for the caller to replace.
        clearGameList();

        ArrayList<String> ignoreList = new ArrayList<String>();

        if ( selectedSystem == configs.size() )
        {                    
            // Titles from ANDROID.DAT, used to keep only those keys of apps.properties that name a
            // listed app.
            ArrayList<String> installedApps = new ArrayList<String>();

            File fd = new File( Environment.getExternalStorageDirectory()
                    .getPath() + "/Nostalgia/" + "ANDROID" + ".DAT" );
            ArrayList<GameDetails> gl = new ArrayList<GameDetails>();

            if ( fd.exists() )
            {
                // openGameList limits which classes the stream may create.
                try ( ObjectInputStream input = openGameList( fd ) )
                {
                    gl = (ArrayList<GameDetails>) input.readObject();
                }
                catch ( StreamCorruptedException e )
                {
                    LOGGER.error( e );
                }
                catch ( FileNotFoundException e )
                {
                    LOGGER.error( e );
                }
                catch ( IOException e )
                {
                    LOGGER.error( e );
                }
                catch ( ClassNotFoundException e )
                {
                    LOGGER.error( e );
                }
            }

            for ( GameDetails details : gl )
            {
                installedApps.add( details.getTitle() );
            }

            try
            {
                Properties props = new Properties();

                if ( ( new File( Environment.getExternalStorageDirectory()
                        .getPath() + "/Nostalgia/" + "apps.properties" ) )
                        .exists() )
                {
                    try ( FileInputStream in = new FileInputStream(
                            new File(
                                    Environment
                                            .getExternalStorageDirectory()
                                            .getPath()
                                            + "/Nostalgia/"
                                            + "apps.properties" ) ) )
                    {
                        props.load( in );
                    }
                }

                // Only the keys matter; the stored values are never read here.
                for ( Object prop : props.keySet() )
                {
                    if ( installedApps.contains( prop ) )
                    {
                        ignoreList.add( String.valueOf( prop ) );
                    }
                }
            }
            catch ( FileNotFoundException e )
            {
                LOGGER.error( e );
            }
            catch ( IOException e )
            {
                LOGGER.error( e );
            }

            // Every app not hidden by apps.properties is listed, in the order of ANDROID.DAT.
            for ( GameDetails game : gl )
            {
                if ( !ignoreList.contains( game.getTitle() ) )
                {
                    addToGameList( game );
                }
            }

            // When every listed app is hidden, the first one is shown anyway so the list is not
            // empty.
            if ( gameList.isEmpty() && !gl.isEmpty() )
            {
                addToGameList( gl.get( 0 ) );
                ignoreList.remove( gl.get( 0 ).getTitle() );

                try
                {
                    Properties props = new Properties();

                    // The file is rewritten from ignoreList, so it keeps only keys that name
                    // listed apps, with the value "hide", and no longer holds the app just shown.
                    for ( String appName : ignoreList )
                    {
                        props.setProperty( appName, "hide" );
                    }

                    try ( FileOutputStream out = new FileOutputStream( new File(
                            Environment.getExternalStorageDirectory().getPath()
                                    + "/Nostalgia/" + "apps.properties" ) ) )
                    {
                        props.store( out, null );
                    }
                }
                catch ( FileNotFoundException e )
                {
                    LOGGER.error( e );
                }
                catch ( IOException e )
                {
                    LOGGER.error( e );
                }
            }

            selectedPosition = 0;
            pageStart = 0;

            // The app list always resets to the first entry; mimic has no effect here. An empty
            // list, with no ANDROID.DAT, has no entry to select.
            if ( !gameList.isEmpty() )
            {
                gameList.get( selectedPosition ).gameDetails.setSelected( true );
            }
        }
        else
        {
            // System branch: reads <system name>.DAT; a missing file yields an empty list.
            LOGGER.info( "reading list from: "
                    + configs.get( selectedSystem ).getSystemName() );
            File fd = new File( Environment
                    .getExternalStorageDirectory().getPath()
                    + "/Nostalgia/"
                    + configs.get( selectedSystem ).getSystemName() + ".DAT" );
            ArrayList<GameDetails> gl = new ArrayList<GameDetails>();

            if ( fd.exists() )
            {
                try ( ObjectInputStream input = openGameList( fd ) )
                {
                    gl = (ArrayList<GameDetails>) input.readObject();
                }
                catch ( Exception e )
                {
                    LOGGER.error( e );
                    return false;
                }
            }

            boolean writeCacheOut = false;
            for ( GameDetails game : gl )
            {
                // Stamps the system name on each entry; setHeight, deleteFiles, cover lookup and
                // getGameIntent rely on it.
                game.setSystem( configs.get( selectedSystem ).getSystemName() );

                // A sum is computed only when the ROM file exists and the stored sum is null,
                // empty or the text "null". Each such entry posts its own toast through the
                // activity's UI thread.
                if ( ( new File( game.getFileName() ) ).exists()
                        && ( game.getMd5() == null || game.getMd5().isEmpty() || "null".equals(game.getMd5()) ) )
                {
                    nostalgiaActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                                Toast.makeText( Nostalgia.getAppContext(), Nostalgia.getAppContext().getString(
                                    R.string.alert_gen_sums ), Toast.LENGTH_LONG ).show();
                        }
                    });

                    try
                    {
                        LOGGER.info( "Missing MD5 sum. Generating MD5 for: "
                                + game.getTitle() );

                        writeCacheOut = true;
                        // DigestUtils.md5 reads the whole file into a 16-byte digest, which
                        // encodeHex turns into 32 lowercase hex characters.
                        FileInputStream fis = new FileInputStream(
                                game.getFileName() );
                        String md5 = new String( Hex
                                .encodeHex( DigestUtils.md5( fis ) ) );
                        fis.close();
                        game.setMd5( md5 );
                        game.getWriteThread().start();
                    }
                    catch ( FileNotFoundException e )
                    {
                        LOGGER.info( game.getFileName()
                                + ": File missing, cannot generate MD5" );
                    }
                    catch ( Exception e )
                    {
                        LOGGER.info( game.getFileName()
                                + ": Exception generating MD5:" );

                        LOGGER.error( e );
                    }
                }

                // Entries are listed whether or not a sum could be computed.
                addToGameList( game );
            }

            // New sums are written back through Stacker, but only when the list is not empty.
            if ( writeCacheOut && !gameList.isEmpty() )
            {
                LOGGER.info("Writing Cache back out: " + configs.get( selectedSystem ).getSystemName() );
                new Stacker().persistStackSetting(configs.get( selectedSystem ));
            }

            // An empty list returns before selectedPosition is touched, so it may still hold an
            // index from the old list.
            if ( gameList.size() == 0 )
            {
                return false;
            }

            // Keeps the old index, clamped to the new end: selection 9 in a list that shrank to 7
            // entries becomes 6. pageStart is left as it was.
            if ( mimic )
            {
                if ( selectedPosition >= gameList.size() )
                {
                    selectedPosition = gameList.size() - 1;
                }
            }
            else
            {
                selectedPosition = 0;
                pageStart = 0;
            }
            gameList.get( selectedPosition ).gameDetails.setSelected( true );
        }

        return success;
    }

    /**
     * Opens a game-list or configuration file, resolving only classes under java.lang.,
     * java.util. or com.zalviria.nostalgia.
     */
    public static ObjectInputStream openGameList( File fd ) throws IOException
    {
        return new ObjectInputStream( new FileInputStream( fd ) )
        {
            @Override
            protected Class<?> resolveClass( ObjectStreamClass desc )
                    throws IOException, ClassNotFoundException
            {
                // Strips the leading array brackets, an optional L and the semicolon, so an
                // object-array name reduces to its element class. A primitive array such as "[I"
                // reduces to "I", whose length of 1 lets it through the check below.
                String name = desc.getName().replaceFirst( "^\\[+L?", "" )
                        .replace( ";", "" );

                // Java language and collection classes and classes under the app's package are
                // resolved normally; any other class stops the read with InvalidClassException.
                if ( name.length() > 1 && !name.startsWith( "java.lang." )
                        && !name.startsWith( "java.util." )
                        && !name.startsWith( "com.zalviria.nostalgia." ) )
                {
                    throw new InvalidClassException( desc.getName(),
                            "class not allowed in game list" );
                }

                return super.resolveClass( desc );
            }
        };
    }

    /**
     * Keeps covers loaded from one row before the page to one row after it and drops all others.
     * With pageStart 8, pageSize 8 and 4 columns, entries 4 to 19 are loaded.
     */
    public void cacheNearbyCoverArt()
    {
        // When the selection has moved forward, or not at all, since the last call, entries are
        // visited from the front, otherwise from the back; the window itself is the same either
        // way.
        if ( ( cachePosition - selectedPosition ) <= 0 )
        {
            for ( int x = 0; x < gameList.size(); x++ )
            {
                if ( x >= ( pageStart - columns )
                        && x < ( pageStart + pageSize + columns ) )
                {
                    gameList.get( x ).setDrawable();
                }
                else
                {
                    gameList.get( x ).drawable = null;
                }
            }
        }
        else
        {
            for ( int x = gameList.size() - 1; x >= 0; x-- )
            {

                if ( x >= ( pageStart - columns )
                        && x < ( pageStart + pageSize + columns ) )
                {
                    gameList.get( x ).setDrawable();
                }
                else
                {
                    gameList.get( x ).drawable = null;
                }
            }
        }

        // Records the selection so the next call can tell which way it moved.
        cachePosition = selectedPosition;
    }

    /**
     * Builds one screen rectangle per entry on the current page. The layout branch is chosen once
     * from the page's first entry, because the inner loops then consume every entry up to pageEnd.
     */
    public ArrayList<ListDrawable> getCurrentPageDrawables()
    {
        ArrayList<ListDrawable> page = new ArrayList<ListDrawable>();

        if ( pageStart < 0 )
        {
            pageStart = 0;
        }

        // The last page may be short, so the end is clamped to the list size.
        int pageEnd = Math.min( pageStart + pageSize, gameList.size() );

        // the inner loops advance i
        int i = pageStart;
        while ( i < pageEnd )
        {
            // Visible rows; the extra row allowed by rows + 1 is never reached while pageEnd stays
            // within pageSize.
            int rows = pageSize / columns;

            // App pages: each app entry is drawn either full width or as a square box.
            if ( "application".equals( gameList.get( i ).gameDetails
                    .getFileName() ) )
            {
                for ( int y = 0; y < ( rows + 1 ) && i < pageEnd; y++ )
                {
                    for ( int x = 0; x < columns && i < pageEnd; i++, x++ )
                    {
                        int topLeftX;
                        int topLeftY = yOffset
                                + ( ( height + yGap ) * ( y ) );
                        int bottomRightX;
                        int bottomRightY = yOffset + height
                                + ( ( height + yGap ) * ( y ) );

                        boolean isOuyaApp = false;

                        try
                        {
                            // getIdentifier returns 0 when the package has no ouya_icon drawable;
                            // an unknown package throws, and the catch leaves isOuyaApp false.
                            if ( pm.getResourcesForApplication(
                                    gameList.get( i ).gameDetails
                                            .getPackageName() ).getIdentifier( gameList.get( i ).gameDetails.getPackageName()
                                    + ":drawable/ouya_icon", null, null) > 0)
                            {
                                isOuyaApp = true;
                            }
                        }
                        catch ( Exception e )
                        {
                        }

                        // Apps with a custom png tile or an ouya_icon use the full cover width.
                        if ( ( new File(
                                Environment.getExternalStorageDirectory()
                                        .getPath()
                                        + "/Nostalgia/Android/"
                                        + gameList.get( i ).gameDetails
                                                .getTitle() + ".png" ) )
                                .exists() || isOuyaApp )
                        {
                            topLeftX = xOffset + ( width + xGap ) * x;
                            bottomRightX = xOffset + width + ( width + xGap )
                                    * x;
                        }
                        else
                        {
                            // Other app icons are squares height wide, centred in the cell. With
                            // width 350 and height 196 each side is inset by (350 - 196) / 2 = 77.
                            topLeftX = xOffset + ( width + xGap ) * x
                                    + ( width - height ) / 2;
                            bottomRightX = xOffset + width + ( width + xGap )
                                    * x - ( width - height ) / 2;
                        }

                        ListDrawable cover = new ListDrawable( new Rect(
                                topLeftX, topLeftY, bottomRightX, bottomRightY ),
                                gameList.get( i ) );

                        page.add( cover );
                    }
                }
            }
            else
            {
                for ( int y = 0; y < ( rows + 1 ) && i < pageEnd; y++ )
                {

                    for ( int x = 0; x < columns && i < pageEnd; i++, x++ )
                    {
                        // Cell x in a row is xOffset plus x widths and gaps; row y is placed the
                        // same way with height and yGap.
                        int topLeftX = xOffset + ( width + xGap ) * x;
                        int topLeftY = yOffset
                                + ( ( height + yGap ) * ( y ) );
                        int bottomRightX = xOffset + width + ( width + xGap )
                                * x;
                        int bottomRightY = yOffset + height
                                + ( ( height + yGap ) * ( y ) );

                        ListDrawable cover = new ListDrawable( new Rect(
                                topLeftX, topLeftY, bottomRightX, bottomRightY ),
                                gameList.get( i ) );

                        page.add( cover );
                    }
                }

            }
        }

        return page;
    }

    public int getSelectedPosition()
    {
        return selectedPosition;
    }

    /**
     * Make sure to use this method when setting the selectedPosition
     * 
     * @param selectedPosition
     */
    public void setSelectedPosition( int selectedPosition )
    {
        // With 4 columns, stepping from 4 to 3 or from 7 to 8 would wrap to another row, so the
        // call is ignored.
        if ( ( selectedPosition - this.selectedPosition == -1 && this.selectedPosition
                % columns == 0 )
                || ( selectedPosition - this.selectedPosition == 1 && this.selectedPosition
                        % columns == ( columns - 1 ) ) )
        {
            // moving past the edge of a row is ignored
            return;
        }

        // An in-range target moves the flag from the old entry to the new one.
        if ( selectedPosition < gameList.size() && selectedPosition >= 0 )
        {
            gameList.get( this.selectedPosition ).gameDetails.setSelected( false );
            this.selectedPosition = selectedPosition;
            gameList.get( selectedPosition ).gameDetails.setSelected( true );
        }
        else if ( selectedPosition >= gameList.size()
                && ( selectedPosition - selectedPosition % columns ) < gameList
                        .size() )
        {

            gameList.get( this.selectedPosition ).gameDetails.setSelected( false );
            this.selectedPosition = gameList.size() - 1;
            gameList.get( this.selectedPosition ).gameDetails.setSelected( true );
        }

        // Scrolls by one row when the selection leaves the page; with pageStart 0 and pageSize 8,
        // selection 8 moves pageStart to 4.
        if ( this.selectedPosition > ( pageStart + ( pageSize - 1 ) ) )
        {
            pageStart += columns;
        }
        else if ( this.selectedPosition < pageStart )
        {
            pageStart -= columns;
        }
    }

    public void clearGameList()
    {
        gameList.clear();
    }

    public void addToGameList( GameDetails gameDetails )
    {
        gameList.add( new DetailDrawable( gameDetails ) );
    }

    /**
     * Changes the ignore text of the selected system's configuration.
     */
    public void addIgnoreString( String extension )
    {
        configs.get( selectedSystem ).addIgnoreText( extension );
    }

    public void removeIgnoreString( String extension )
    {
        configs.get( selectedSystem ).removeIgnoreText( extension );
    }

    /**
     * Deletes files of the selected entry: 0 removes the metadata .info and cover, 1 only the
     * cover, 2 also the ROM. Any other value deletes nothing, but the list is still persisted and
     * re-read.
     */
    public void deleteFiles( int operation )
    {
        GameDetails gameDetails = gameList.get( selectedPosition ).gameDetails;
        // Metadata files are named by the entry's MD5 under its system's metadata folder.
        String path = Environment.getExternalStorageDirectory().getPath()
                + "/Nostalgia/" + gameDetails.getSystem() + "/metadata/"
                + gameDetails.getMd5();
        File info = new File( path + ".info" );
        File cover = new File( path + ".jpg" );
        File rom = new File(
                gameList.get( selectedPosition ).gameDetails.getFileName() );

        switch ( operation )
        {
        case 0:
            info.delete();
            cover.delete();
            break;
        case 1:
            cover.delete();
            break;
        case 2:
            info.delete();
            cover.delete();
            rom.delete();
            break;
        }

        new Stacker().persistStackSetting(configs.get( selectedSystem ) );
        // Re-read with mimic, so the selection keeps its index, clamped if the list shrank.
        readGameList( true );
    }

    /**
     * Persists the stack setting, re-reads the list at the same index, then moves the selection
     * back to the entry with the remembered title.
     */
    public void persistStacking()
    {
        String selectedGameName = gameList.get( selectedPosition ).gameDetails.getTitle();

        new Stacker().persistStackSetting(configs.get( selectedSystem ) );
        readGameList( true );

        boolean selectionSet = false;

        // Only the first entry with that title is flagged; every other flag is cleared, and
        // pageStart is placed as in the restoring constructor.
        for ( DetailDrawable game : gameList )
        {
            if ( game.gameDetails.getTitle().equals( selectedGameName )
                    && !selectionSet )
            {
                selectionSet = true;
                game.gameDetails.setSelected( true );
                selectedPosition = gameList.indexOf( game );

                if ( selectedPosition < pageSize )
                {
                    pageStart = 0;
                }
                else
                {
                    pageStart = ( selectedPosition / columns - 1 ) * columns;
                }
            }
            else
            {
                game.gameDetails.setSelected( false );
            }
        }
    }

    /**
     * Same flow as persistStacking, but flips the stack setting through Stacker first, which can
     * change how many entries the list holds.
     */
    public void toggleStacking()
    {
        String selectedGameName = gameList.get( selectedPosition ).gameDetails.getTitle();
        new Stacker().toggleStack(configs.get( selectedSystem ));
        readGameList( true );

        boolean selectionSet = false;

        for ( DetailDrawable game : gameList )
        {
            if ( game.gameDetails.getTitle().equals( selectedGameName )
                    && !selectionSet )
            {
                selectionSet = true;
                game.gameDetails.setSelected( true );
                selectedPosition = gameList.indexOf( game );

                if ( selectedPosition < pageSize )
                {
                    pageStart = 0;
                }
                else
                {
                    pageStart = ( selectedPosition / columns - 1 ) * columns;
                }
            }
            else
            {
                game.gameDetails.setSelected( false );
            }
        }
    }

    /**
     * Jumps a page: forward only when entries lie beyond the current page, backward only when not
     * already at 0. In both cases the selection moves to the new page's first entry.
     */
    public void setPageStart( int pageStart )
    {
        if ( pageStart > this.pageStart
                && this.pageStart + pageSize < gameList.size() )
        {
            // Caps the new start at the last index rounded down to a multiple of columns, the start
            // of the last row. For example, 20 entries in 3 columns cap it at 19 - 19 % 3 = 18.
            this.pageStart = Math.min( gameList.size() - 1
                    - ( gameList.size() - 1 ) % columns, pageStart );
            gameList.get( selectedPosition ).gameDetails.setSelected( false );
            selectedPosition = this.pageStart;
            gameList.get( selectedPosition ).gameDetails.setSelected( true );
        }

        if ( pageStart < this.pageStart && this.pageStart != 0 )
        {
            // Backward jumps stop at 0; from pageStart 8 a request for -8 lands on 0.
            this.pageStart = Math.max( 0, pageStart );
            gameList.get( selectedPosition ).gameDetails.setSelected( false );
            selectedPosition = this.pageStart;
            gameList.get( selectedPosition ).gameDetails.setSelected( true );
        }
    }

    public int getPageStart()
    {
        return pageStart;
    }

    public int getPageSize()
    {
        return pageSize;
    }

    /**
     * Integer division first gives whole rows: height 196 fits 850 / 196 = 4 rows, which
     * checkRowSpacing may lower.
     */
    private void setPageSize()
    {
        pageSize = 850 / height * columns;
        checkRowSpacing();
    }

    private void checkRowSpacing()
    {
        // Lowers rows until each of rows + 1 gaps gets at least 20 pixels. For height 196, 4 rows
        // leave 66 < 100, so it drops to 3 rows, which leave 262 >= 80.
        if ( (850 - height * ( pageSize / columns ) ) < (pageSize / columns + 1) * 20 )
        {
            pageSize -= columns;
            checkRowSpacing();
        }
    }

    /**
     * Fits as many covers as the 1760 width allows, then lowers the count until gaps are wide
     * enough, capped at 8. Width 350 gives 5, then 4; width 150 gives 11, then 10, then the cap of
     * 8.
     */
    private void setColumns()
    {
        columns = 1760 / width;
        checkColumnSpacing();
        
        if ( columns > 8 )
        {
        	columns = 8;
        }
    }

    private void checkColumnSpacing()
    {
        // Each of columns + 1 gaps must get at least 20 pixels; 5 covers of 350 leave 10 < 120, so
        // one column is dropped.
        if ( ( 1760 - width * columns ) < (columns + 1) * 20 )
        {
            columns--;
            checkColumnSpacing();
        }
    }

    private void setOffsets()
    {
        // Spreads the leftover space evenly over columns + 1 gaps, with an extra 80 of margin.
        // Width 350 in 4 columns gives (1760 - 1400) / 5 = 72 and xOffset 152.
        xGap = (1760 - width * columns) / (columns + 1);
        xOffset = xGap + 80;

        int rows = pageSize / columns;

        // For 3 rows of height 196: (850 - 588) / 4 = 65 by integer division, so yOffset is 145.
        yGap = (850 - height * rows) / (rows + 1);
        yOffset = yGap + 80;
    }

    /**
     * Takes the cover size from the emulated system of the first entry. An empty list, an unknown
     * system or any exception falls back to 350 by 196.
     */
    private void setHeight()
    {
        EmulatedSystem emulatedSystem = null;
        try
        {
            emulatedSystem = EmulatedSystems.systems().get(
                    gameList.get( 0 ).gameDetails.getSystem() );
        }
        catch ( Exception e )
        {
        }

        if ( emulatedSystem != null )
        {
            width = emulatedSystem.getCoverSize( 350 ).x;
            
            height = emulatedSystem.getCoverSize( 350 ).y;
        }
        else
        {
            width = 350;
            height = 196;
        }
    }

    public int getColumns()
    {
        return columns;
    }

    /**
     * Splits 790 pixels over all rows and multiplies by the visible rows. 20 entries in 4 columns
     * make 5 rows; with pageSize 12, 3 rows are visible, giving 790 / 5 * 3 = 474.
     */
    public float getScrollBarSize()
    {
        return 790f / (float) ( Math.ceil( (float) gameList.size() / columns ) )
                * ( pageSize / columns );
    }

    public float getScrollBarPosition()
    {
        // A single row leaves the bar no room to move.
        if ( gameList.size() <= columns )
        {
            return 0f;
        }
        // selectedPosition / columns is integer division, so ceil just returns the row index. In
        // the example above each row moves the bar (790 - 474) / 4 = 79, and selection 13, row 3,
        // gives 237.
        return (float) ( ( 790f - getScrollBarSize() ) / ( Math
                .ceil( (float) gameList.size() / columns ) - 1 ) * Math
                .ceil( selectedPosition / columns ) );
    }

    /**
     * Entries with a package name launch that app; others launch the ROM in an emulator.
     */
    public Intent getGameIntent()
    {
        return getGameIntent( gameList.get( selectedPosition ).gameDetails );
    }

    public Intent getGameIntent( GameDetails gameDetails )
    {
        if ( gameDetails.getPackageName() != null
                && !"".equals( gameDetails.getPackageName() ) )
        {
            return getAppIntent();
        }
        else
        {
            return getGameIntent( gameDetails, null );
        }
    }

    /**
     * A duplicate path, when given, replaces the entry's own ROM file. Returns null after a toast
     * when the file is missing or no configuration has the entry's system name.
     */
    public Intent getGameIntent( GameDetails gameDetails, String duplicate )
    {
    	Intent intent = null;
    	
        String romFile = duplicate;
        if ( romFile == null )
        {
        	romFile = gameDetails.getFileName();
        }
        	
        boolean romExists = ( new File( romFile ) ).exists();

        if ( romExists )
        {
            for ( SystemConfiguration config : configs )
            {
                if ( config.getSystemName().equals(gameDetails.getSystem()) )
                {
                    // A null or "default" emulator uses the configuration's choice; any other
                    // value is passed as an override.
                    if ( gameDetails.getEmulator() == null
                            || "default".equals( gameDetails.getEmulator() ) )
                    {
                        return getGameIntent( romFile, null, config );
                    }
                    else
                    {
                        LOGGER.info( "Emulator override: "
                               + gameDetails.getEmulator() );

                        return getGameIntent( romFile,
                                gameDetails.getEmulator(), config );
                    }
                }
            }

            Toast.makeText(
                    Nostalgia.getAppContext(),
                    Nostalgia.getAppContext().getString( R.string.alert_missing_system ),
                    Toast.LENGTH_LONG ).show();
        }
        else
        {
            Toast.makeText(
                    Nostalgia.getAppContext(),
                    Nostalgia.getAppContext().getString(
                            R.string.alert_missing_game ), Toast.LENGTH_LONG )
                    .show();
        }

        return intent;
    }

    /**
     * Unlike the GameDetails variants, this one takes the app check from the selected entry and
     * uses the selected system's configuration, not the entry's system.
     */
    public Intent getGameIntent( String file )
    {
        Intent intent = null;

        if ( gameList.get( selectedPosition ).gameDetails.getPackageName() != null
                && !"".equals( gameList.get( selectedPosition ).gameDetails
                        .getPackageName() ) )
        {
            intent = getAppIntent();
        }
        else
        {
            boolean romExists = ( new File( file ) ).exists();

            if ( romExists )
            {
                intent = getGameIntent( file, null, configs.get( selectedSystem ) );
            }
            else
            {
                Toast.makeText(
                        Nostalgia.getAppContext(),
                        Nostalgia.getAppContext().getString(
                                R.string.alert_missing_game ),
                        Toast.LENGTH_LONG ).show();
            }
        }

        return intent;
    }

    /**
     * Checks for the ROM once more before asking the configuration for its emulator intent;
     * returns null after a toast when the file is gone.
     */
    private Intent getGameIntent( String romFile, String emulatorOverride,
            SystemConfiguration config )
    {
        Intent intent = null;
        boolean romExists = ( new File( romFile ) ).exists();

        if ( romExists )
        {
            LOGGER.info( "file exists, calling config get" );
            intent = config.getEmulatorIntent( romFile, emulatorOverride );
        }
        else
        {
            LOGGER.info( "file missing, calling config get" );
            Toast.makeText(
                    Nostalgia.getAppContext(),
                    Nostalgia.getAppContext().getString(
                            R.string.alert_no_emulator ), Toast.LENGTH_LONG )
                    .show();
        }

        return intent;
    }

    /**
     * Returns the launch intent of the selected entry's package, or null when the lookup throws.
     */
    private Intent getAppIntent()
    {
        Intent intent = null;

        try
        {
            intent = pm.getLaunchIntentForPackage( gameList
                    .get( selectedPosition ).gameDetails.getPackageName() );
        }
        catch ( Exception e )
        {

        }

        return intent;
    }

    /**
     * Pairs an entry with its cover; cacheNearbyCoverArt sets drawable to null outside the visible
     * window.
     */
    public class DetailDrawable
    {
        public GameDetails gameDetails;
        public Drawable drawable = null;

        public DetailDrawable( GameDetails gameDetails )
        {
            this.gameDetails = gameDetails;
        }

        /**
         * Loads only while drawable is null, so repeated cache passes keep covers already loaded.
         */
        private void setDrawable()
        {
            if ( drawable == null )
            {
                if ( "application".equals( gameDetails.getFileName() ) )
                {
                    try
                    {
                        // For apps a custom png tile takes precedence over the package's
                        // ouya_icon, which falls back to the launcher activity's icon when lookup
                        // fails.
                        File tile = new File( Environment
                                .getExternalStorageDirectory().getPath()
                                + "/Nostalgia/Android/"
                                + gameDetails.getTitle() + ".png" );

                        if ( tile.exists() )
                        {
                            drawable = Drawable
                                    .createFromPath( tile.getPath() );
                        }
                        else
                        {
                            try
                            {
                                drawable = pm.getResourcesForApplication(
                                            gameDetails.getPackageName() ).getDrawable( 
                                                pm.getResourcesForApplication( gameDetails
                                                    .getPackageName() ).getIdentifier( gameDetails.getPackageName()
                                                    + ":drawable/ouya_icon", null, null ) );

                            }
                            catch ( Exception e )
                            {
                                drawable = pm.getActivityIcon( pm.getLaunchIntentForPackage( gameDetails
                                        .getPackageName() ) );
                            }
                        }
                    }
                    catch ( Exception e )
                    {
                        // Any failure, including in the icon fallback, leaves the entry without a
                        // cover.
                        drawable = null;
                    }
                }
                else
                {
                    String md5 = "";

                    if (gameDetails.getMd5() != null && !gameDetails.getMd5().isEmpty())
                    {
                        md5 = gameDetails.getMd5();
                    }

                    // For games the user-set cover art is tried first, then the cover stored under
                    // the entry's MD5 in its system's metadata folder; when neither exists
                    // drawable stays null.
                    File md5CoverFile = new File(
                            Environment.getExternalStorageDirectory().getPath()
                                    + "/Nostalgia/" + gameDetails.getSystem()
                                    + "/metadata/" + md5 + ".jpg" );
                    
                    File userCoverFile = new File(gameDetails.getCoverArt());
                    
                    try
                    {
                        if ( userCoverFile.exists() )
                        {
                            drawable = Drawable.createFromPath( userCoverFile
                                    .getPath() );
                        }
                        else if (md5CoverFile.exists())
                        {
                           drawable = Drawable.createFromPath(md5CoverFile.getPath());
                        }
                    }
                    catch ( Exception e )
                    {
                        drawable = null;
                    }
                }
            }
        }
    }
}
