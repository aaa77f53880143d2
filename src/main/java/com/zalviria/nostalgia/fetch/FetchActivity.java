/*
 * Runs the cover-art lookup screen for the game chosen in the browser, as a chain of dialogs.
 * onCreate loads the saved per-system configurations and opens the name prompt. A confirmed name
 * is searched on a background task, and the matches are offered for the user to pick from. Picking
 * one starts FetchSelectedGame, which fills in the details and queues the write, cover and cache
 * jobs on the shared single-thread executor. finishSearching waits for that executor to drain
 * before it returns to NostalgiaActivity, and it refuses while a fetch is still flagged on the
 * display.
 */
package com.zalviria.nostalgia.fetch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.zalviria.nostalgia.Nostalgia;
import com.zalviria.nostalgia.R;
import com.zalviria.nostalgia.browser.NostalgiaActivity;
import com.zalviria.nostalgia.dataobjects.GameDetails;
import com.zalviria.nostalgia.dataobjects.InputOptions;
import com.zalviria.nostalgia.dataobjects.SystemConfiguration;
import com.zalviria.nostalgia.datasource.Stacker;
import com.zalviria.nostalgia.datasource.ZalviriaService;
import com.zalviria.nostalgia.logger.NostalgiaLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

import tv.ouya.console.api.OuyaController;

public class FetchActivity extends Activity {
    private static final NostalgiaLogger LOGGER = new NostalgiaLogger("FetchActivity", false);

    /**
     * Index preselected in the match list; nothing here changes it, so the first match starts
     * highlighted.
     */
    private int selection = 0;

    /**
     * Written by the search dialog's positive button on the UI thread, then read by
     * FetchSearchResults in the background.
     */
    private String searchValue;

    /**
     * A single worker runs queued jobs one at a time in submission order, so the write, cover and
     * cache jobs run in that order; finishSearching waits for its termination.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private ZalviriaService zalviriaService = new ZalviriaService();

    private GameDetails gameDetails;

    private ConnectivityManager cm;

    private FetchDisplay ui;

    private SystemConfiguration systemConfiguration;

    private ArrayList<GameDetails> gameDataCache = new ArrayList<GameDetails>();
    
    /**
     * Reads the gameDetails field when it runs, so it sees the title and box art that
     * FetchSelectedGame set just before queuing it.
     */
    private Thread fetchGameCover = new Thread() {
        public void run() {
            try {
                zalviriaService.getGameCover(gameDetails);
            } catch (Exception e) {
                LOGGER.error("Failed to download game cover");
                LOGGER.error(e);
            }
        }
    };
    
    /**
     * Saves systemConfiguration, the entry matched in onCreate, through Stacker after the cover
     * job.
     */
    private Thread refreshCache = new Thread() {
        public void run() {
            new Stacker().persistStackSetting(systemConfiguration);
        }
    };

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fetch);

        OuyaController.init(this);

        cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        ui = (FetchDisplay)findViewById(R.id.fetch);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The selected game is stamped with the current system name so it can be matched against
        // the saved configurations below.
        gameDetails = Nostalgia.getSelectedGame();
        gameDetails.setSystem(Nostalgia.getSystemName());

        File systemConfigurationFile = new File(Environment.getExternalStorageDirectory().getPath() + "/Nostalgia/CONFIG.DAT");

        ArrayList<SystemConfiguration> configs = new ArrayList<SystemConfiguration>();
        if(systemConfigurationFile.exists()) {
            try {
                // The overridden resolveClass checks each class named in the stream against
                // isConfigurationClass and throws InvalidClassException before that class is
                // resolved.
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(systemConfigurationFile)) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        if (!isConfigurationClass(desc.getName())) {
                            throw new InvalidClassException(desc.getName(), "Unexpected class in configuration file");
                        }
                        return super.resolveClass(desc);
                    }
                }) {
                    // The file is expected to hold one serialized ArrayList of
                    // SystemConfiguration; if it is missing or any read fails, configs stays the
                    // empty list and systemConfiguration stays null.
                    configs = (ArrayList<SystemConfiguration>) in.readObject();
                }
            } catch (StreamCorruptedException e) {
                LOGGER.error(e);
            } catch (FileNotFoundException e) {
                LOGGER.error(e);
            } catch (IOException e) {
                LOGGER.error(e);
            } catch (ClassNotFoundException e) {
                LOGGER.error(e);
            } catch (Exception e) {
                LOGGER.error(e);
            }
        }
         // The first configuration whose system name equals the game's system wins; later
         // duplicates are ignored.
         for(int x = 0; x < configs.size(); x++) {
             LOGGER.info(gameDetails.getSystem());
             if(configs.get(x).getSystemName().equals(gameDetails.getSystem())) {
                 systemConfiguration = configs.get(x);
                 break;
             }
         }

        ui.setGame(gameDetails);
        // Opens the dialog chain; every later step is driven by dialog callbacks and task
        // completions.
        promptForName();
    }

    /**
     * Accepts a serialized class name by package. Array descriptors are unwrapped first, for
     * example "[Ljava.lang.String;" loses its leading "[" and then the "L" and ";" to become
     * "java.lang.String", which passes. "[I" becomes "I", a one-letter primitive code, which
     * passes.
     */
    private static boolean isConfigurationClass(String name) {
        String className = name;
        boolean isArray = false;
        while (className.startsWith("[")) {
            className = className.substring(1);
            isArray = true;
        }
        if (isArray) {
            if (className.startsWith("L") && className.endsWith(";")) {
                className = className.substring(1, className.length() - 1);
            } else {
                return className.length() == 1;
            }
        }
        // Only names under java.lang, java.util or the app's own package are allowed; any other
        // name makes resolveClass throw.
        return className.startsWith("java.lang.")
                || className.startsWith("java.util.")
                || className.startsWith("com.zalviria.nostalgia.");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen ends it, so the dialog chain never resumes after a pause.
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        InputOptions inputOptions = Nostalgia.getInputOptions();


        if(inputOptions.getAButton() == keyCode) {

        } else if (inputOptions.getBButton() == keyCode) {
            finishSearching();
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            finishSearching();
        } else if (inputOptions.getXButton() == keyCode) {

        } else if (inputOptions.getYButton() == keyCode) {

        } else if (inputOptions.getDownButton() == keyCode) {

        } else if (inputOptions.getUpButton() == keyCode) {

        } else if (inputOptions.getLeftButton() == keyCode) {

        } else if (inputOptions.getRightButton() == keyCode) {

        } else if (inputOptions.getR1Button() == keyCode) {

        } else if (inputOptions.getL1Button() == keyCode) {

        } else if (KeyEvent.KEYCODE_BUTTON_L2 == keyCode) {

        } else if(inputOptions.getR3Click() == keyCode) {

        } else if (KeyEvent.KEYCODE_BUTTON_C == keyCode) {

        }

        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        return true;
    }

    /**
     * Builds a search term from the ROM path and offers it for editing. Example: "/roms/Street
     * Fighter (USA).zip" becomes "street fighter (usa).zip", then "street fighter (usa)", then
     * "street fighter".
     */
    private void promptForName() {
        AlertDialog.Builder getSearchName = new AlertDialog.Builder(this);
        getSearchName.setTitle(Nostalgia.getAppContext().getString(R.string.fetch_opt_interactive_prompt));

        final EditText input = new EditText(this);
        Properties props = new Properties();
        String name = gameDetails.getFileName();

        if(gameDetails.getFileName().indexOf("/") >= 0) {
            name = name.substring(name.lastIndexOf("/")+1, name.length()).toLowerCase(Locale.US);
        }
        if(name.indexOf(".") >= 0) {
            name = name.substring(0, name.lastIndexOf(".")).toLowerCase(Locale.US);
        }

        // Each greedy pattern removes everything from the first opening bracket to the last
        // closing one of its kind, including any text between separate groups.
        name = name.replaceAll("\\(.+\\)", "").replaceAll("\\[.+\\]", "").trim();

        try {
            // arcade.properties maps a cleaned file name to a fuller title; if the key is missing
            // or the asset fails to load, the cleaned name is used as is.
            props.load(getAssets().open("arcade.properties"));
            if(props.containsKey(name)) {
                input.setText(props.getProperty(name));
            } else {
                input.setText(name);
            }
        } catch (Exception e1) {
            input.setText(name);
        }

        getSearchName.setView(input);
        getSearchName.setPositiveButton(Nostalgia.getAppContext().getString(R.string.fetch_opt_search), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                searchValue = input.getText().toString();
                new FetchSearchResults().execute();
            }
        });
        // Dismissing the prompt asks whether to quit rather than leaving at once.
        DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                promptForExit();
            }
        };
        getSearchName.setOnCancelListener(cl);

        getSearchName.show();
    }

    /**
     * Exit and dismissal both finish; Return reopens the name prompt.
     */
    private void promptForExit() {
        AlertDialog.Builder approveExit = new AlertDialog.Builder(this);
        approveExit.setTitle(Nostalgia.getAppContext().getString(R.string.fetch_opt_prompt_quit));

        approveExit.setPositiveButton(Nostalgia.getAppContext().getString(R.string.button_exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finishSearching();
            }
        });

        approveExit.setNegativeButton(Nostalgia.getAppContext().getString(R.string.fetch_opt_return), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                promptForName();
            }
        });

        DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                finishSearching();
            }
        };
        approveExit.setOnCancelListener(cl);

        approveExit.show();
    }

    /**
     * Tapping a match acts immediately, with no confirm button. The tapped index points into
     * result in the same order as options, so that entry becomes the title and FetchSelectedGame
     * starts.
     */
    private void promptForApproval(final ArrayList<String> result) {
        AlertDialog.Builder approveResult = new AlertDialog.Builder(this);
        approveResult.setTitle(Nostalgia.getAppContext().getString(R.string.fetch_opt_is_match));

        String[] options = new String[result.size()];

        for(int x = 0; x < result.size(); x++) {
            options[x] = result.get(x);
        }

        DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                gameDetails.setTitle(result.get(which));
                LOGGER.info(result.get(which));
                new FetchSelectedGame().execute();
                dialog.dismiss();
            }
        };

        approveResult.setSingleChoiceItems(options, selection, ocl);

        // Start over and dismissal both go back to the name prompt with a freshly derived term.
        approveResult.setNegativeButton(Nostalgia.getAppContext().getString(R.string.fetch_opt_start_over), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                promptForName();
            }
        });

        DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                promptForName();
            }
        };
        approveResult.setOnCancelListener(cl);

        approveResult.show();
    }

    /**
     * Both the button and dismissal return to the name prompt, so an empty search never ends the
     * screen.
     */
    private void promptWithNoResult() {
        AlertDialog.Builder noResult = new AlertDialog.Builder(this);
        noResult.setTitle(Nostalgia.getAppContext().getString(R.string.fetch_opt_no_match));
        noResult.setPositiveButton(Nostalgia.getAppContext().getString(R.string.prompt_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                promptForName();
            }
        });
        DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                promptForName();
            }
        };
        noResult.setOnCancelListener(cl);
        noResult.show();
    }

    private void finishSearching() {
        // A chosen game that is still being fetched has not queued its jobs yet, so the executor
        // stays open until it has.
        if(ui.isFetching()) {
            Toast.makeText(getBaseContext(), Nostalgia.getAppContext().getString(R.string.alert_fetch_running), Toast.LENGTH_SHORT).show();
            return;
        }
        // After FetchSelectedGame has already shut the executor down, this call has no further
        // effect; without a fetch, it stops the executor from taking any more jobs.
        executor.shutdown();
        // Block until all queued background work has completed
        while(!executor.isTerminated()) {

        }
        if(executor.isTerminated()) {
            // The title is the one chosen in the match list, possibly changed by
            // populateGameDetails, and is handed to the browser for the next screen.
            Nostalgia.setGameName(gameDetails.getTitle());
            Intent main = new Intent(this, NostalgiaActivity.class);
            startActivity(main);
        } else {
            Toast.makeText(getBaseContext(), Nostalgia.getAppContext().getString(R.string.alert_fetch_running), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True when the system reports an active network that is connected or connecting.
     */
    public boolean isOnline() {
        return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting());
    }

    /**
     * Searches on a background thread so the dialogs stay responsive while the display shows its
     * searching message.
     */
    class FetchSearchResults extends AsyncTask<Void, Void, Void> {
        ArrayList<String> searchResult;

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                LOGGER.info(searchValue);
                LOGGER.info(systemConfiguration.getSystemName());
                // Any exception leaves searchResult null, which onPostExecute treats the same as
                // an empty result.
                searchResult = zalviriaService.findTopMatches(searchValue, systemConfiguration.getSystemName());
                for(String result : searchResult) {
                    LOGGER.info(result);
                }
            } catch (Exception e) {
                LOGGER.error("Failed to search for matching game names");
                LOGGER.error(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ui.setIsSearching(false);
            // Null and empty results both lead to the no-match prompt.
            if (searchResult == null || searchResult.isEmpty()) {
                promptWithNoResult();
            } else {
                promptForApproval(searchResult);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ui.setIsSearching(true);
        }

    }

    /**
     * Completes the chosen game on a background thread and runs the follow-up jobs before
     * returning to the browser.
     */
    class FetchSelectedGame extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
                // The MD5 is computed only when none is set yet; it is the lowercase hex digest of
                // the whole ROM file.
                if(gameDetails.getMd5() == null || gameDetails.getMd5().isEmpty()) {
                try (FileInputStream rom = new FileInputStream(gameDetails.getFileName())) {
                    long startTime = Calendar.getInstance().getTimeInMillis();
                    String md5 = new String(Hex.encodeHex(DigestUtils.md5(rom)));
                    long endTime = Calendar.getInstance().getTimeInMillis();

                    long md5GenTime = endTime - startTime;
                    LOGGER.info("It took " + md5GenTime + " millis to generate MD5");
                    gameDetails.setMd5(md5);
                } catch (FileNotFoundException e) {
                    LOGGER.info(gameDetails.getFileName() + ": File missing, cannot generate MD5");
                } catch (Exception e) {
                    LOGGER.info(gameDetails.getFileName() + ": Exception generating MD5:");
                    LOGGER.error(e);
                }
            }
            // Box art is keyed by the chosen title before the service fills in the remaining
            // details.
            gameDetails.setBoxArt(gameDetails.getTitle());
            try {
                zalviriaService.populateGameDetails(gameDetails);
            } catch (Exception e) {
                LOGGER.error("Failed to populate game details");
                LOGGER.error(e);
            }
            if(gameDetails != null && gameDetails.getTitle() != null && !gameDetails.getTitle().isEmpty()) {
                LOGGER.info(gameDetails.getTitle());
            }

            // Queues the details write, the cover download and the configuration save, then shuts
            // the executor down so it accepts nothing more.
            executor.execute(gameDetails.getWriteThread());
            executor.execute(fetchGameCover);
            executor.execute(refreshCache);

            executor.shutdown();

            // Waiting here keeps the executor's work off the UI thread; onPostExecute runs only
            // once all three jobs have ended.
            while(!executor.isTerminated()) {
            }

            return  null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The fetching flag must be cleared first, or finishSearching would see a fetch still
            // running and refuse to leave.
            ui.setIsFetching(false);
            finishSearching();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ui.setIsFetching(true);
        }

    }
}
