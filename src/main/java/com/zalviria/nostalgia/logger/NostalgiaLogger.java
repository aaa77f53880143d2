/*
 * Wraps the java.util.logging logger named zalviria and prefixes each message with the class name.
 * When disk logging is on, each line is also appended to Nostalgia/log.txt on external storage.
 * Each constructor makes sure the file exists and rolls it over once it reaches 10,000,000 bytes.
 */
package com.zalviria.nostalgia.logger;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.logging.Logger;

/**
 * This is a very simply implementation of a logger
 * The intent is to simplify logging
 */
public class NostalgiaLogger {
    /**
     * Every instance resolves the same path when it is constructed, so all loggers write to one
     * file.
     */
    File logFile = new File(Environment.
                            getExternalStorageDirectory().getPath() + "/Nostalgia/log.txt");
    Logger logger;
    String className;
    boolean logToDisk = false;
    
    public NostalgiaLogger(String className, boolean logToDisk){
        this.className = className;
        // All instances share the java.util.logging logger named "zalviria".
        logger = Logger.getLogger("zalviria");
        this.logToDisk = logToDisk;
        if(!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch(IOException e) {}
        }
        //write rolling log file
        if(logFile.exists() && logFile.length() >= 10000000) {
            File rolloverLog = new File(logFile.getAbsolutePath() + ".1");
            if(rolloverLog.exists()) {
                // Only one backup is kept, because an existing log.txt.1 is deleted before the
                // rename.
                rolloverLog.delete();
            }
            logFile.renameTo(rolloverLog);
            try {
                logFile.createNewFile();
            } catch(IOException e) { }
        }
    }
    
    public void setLogToDisk(boolean logToDisk) {
        this.logToDisk = logToDisk;
    }
    
    public void info(String logMessage) {
        logger.info("[" + this.className + "] " + logMessage);
        // Info messages carry a DEBUG label in the file but go to the Java logger at INFO level.
        log("[" + this.className + "][  DEBUG  ] " + logMessage);
    }
    public void warning(String logMessage) {
        logger.warning("[" + this.className + "] " + logMessage);
        log("[" + this.className + "][ WARNING ] " + logMessage);
    }
    public void error(String logMessage) {
        logger.severe("[" + this.className + "] " + logMessage);
        log("[" + this.className + "][  ERROR  ] " + logMessage);
    }
    public void error(Throwable e) {
        // Throwables skip the Java logger; the trace goes to standard error and, if enabled, to
        // the file, without the class name.
        e.printStackTrace();
        StringWriter errors = new StringWriter();
        e.printStackTrace(new PrintWriter(errors));
        log("[  ERROR  ] " + errors.toString());
    }
    
    /**
     * For a logger that logs to disk, opens, appends one line and closes the file on every call.
     * Write failures are ignored.
     */
    public void log(String text) {
        if(!logToDisk) {
            return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("MMddyy HH:mm:ss");
        try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true))) {
            buf.append(text);
            buf.newLine();
        } catch(IOException e) {
        }
    }
}
