package com.pelverix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Log handler for the internal system to control the amount of logs on different platforms.
 */
final class NpLog {
    
    /**
     * Log levels that map to Android's log levels.
     * 
     */
    enum LogLevel {
        INFO,
        DEBUG,
        WARNING,
        VERBOSE,
        ERROR
    }

    private static NpLog instance = null;
    private boolean shouldLog = false;
    
    /**
     * All the logs reported since the NpLog class was initialized.
     * Note that the array list is set to a max length in the insertion method.
     */
    private ArrayList<String> logBuffer = null;
    
    /**
     * Get current instance of NpLog.
     * @return Current instance of NpLog.
     */
    public static NpLog getInstance() {
        return instance;
    }

    /**
     * Init the log controller for the first time.
     */
    public static void init(Context context) {
        if (null == instance) {
            instance = new NpLog(context);
        }
    }

    /**
     * Writes to the console if logging is enabled, and records the line in the buffer.
     * 
     * @param info The info to write to the log.
     */
    public static void info(String info) {
        if (null != instance) {
            if (instance.shouldLog) {
                int segmentSize = 4 * 1024;
                if (info.length() > segmentSize) {
                    for (int i = 0; i <= info.length() / segmentSize; i++) {
                        int start = i * segmentSize;
                        int end = (i + 1) * segmentSize;
                        end = end > info.length() ? info.length() : end;
                        Log.i("Nextpeer", info.substring(start, end));
                    }
                } else {
                    Log.i("Nextpeer", info);
                }
            }
            instance.appendToBuffer(LogLevel.INFO, info);
        }
    }

    /**
     * Sets whether the API should be outputting logs to the console or not.
     * 
     * @param shouldLog
     *            Indicates whether log should be output to the console or not.
     */
    public static void setShouldLog(boolean shouldLog) {
        if (null != instance) {
            instance.persistShouldLog(Nextpeer.getInstance().getContext(), shouldLog);
        }
    }

    /**
     * Writes to the console if logging is enabled, and records the line in the buffer.
     * 
     * @param error The info to write to log.
     */
    public static void error(String error) {
        if (null != instance) {
            if (instance.shouldLog) {
                Log.e("Nextpeer", error);
            }
            instance.appendToBuffer(LogLevel.ERROR, error);
        }
    }

    /**
     * Writes to the console if logging is enabled, and records the line in the buffer.
     * 
     * @param warning
     *            The info to write to log.
     */
    public static void warning(String warning) {
        if (null != instance) {
            if (instance.shouldLog) {
                Log.w("Nextpeer", warning);
            }
            instance.appendToBuffer(LogLevel.WARNING, warning);
        }
    }

    /**
     * Writes to the console if logging is enabled, and records the line in the buffer.
     * 
     * @param debug
     *            The info to write to log.
     */
    public static void debug(String debug) {
        if (instance != null) {
            if (instance.shouldLog) {
                Log.d("Nextpeer", debug);
            }
            instance.appendToBuffer(LogLevel.DEBUG, debug);
        }
    }

    /**
     * Writes to the console if logging is enabled, and records the line in the buffer.
     * 
     * @param verbose
     *            The info to write to log.
     */
    public static void verbose(String verbose) {
        if (null != instance) {
            if (instance.shouldLog) {
                Log.v("Nextpeer", verbose);
            }
            instance.appendToBuffer(LogLevel.VERBOSE, verbose);
        }
    }
    
    /**
     * Get the Nextpeer log buffer that is being stored locally. The full output text is returned.
     * @return The Nextpeer log buffer.
     */
    public final String getLogBuffer() {
        if (logBuffer != null) {
            StringBuilder builder = new StringBuilder();
            for (String line : logBuffer) {
                builder.append(line);
                builder.append("\n");
            }
            return builder.toString();
        }
        return null;
    }

    private NpLog(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("NPPrefrences", Context.MODE_PRIVATE);
        boolean shouldLog = prefs.getBoolean("npShouldLog", false);
        persistShouldLog(context, shouldLog);
    }

    private void persistShouldLog(Context context, boolean shouldLog) {
        this.shouldLog = shouldLog;
        if (null != context) {
            SharedPreferences prefs = context.getSharedPreferences("NPPrefrences", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("npShouldLog", shouldLog);
            edit.commit();
        }
    }
    
    /** 
     * Adds a new line to the buffer, max size is 500.
     * @param line - the new log line to add.
     */
    private void appendToBuffer(LogLevel level, String line) {
        if (logBuffer == null) {
            logBuffer = new ArrayList<String>(500);
        }
        
        if (logBuffer.size() == 500) {
            logBuffer.remove(0);
        }
        
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String currentTime = dateFormat.format(new Date());
        String levelName = level.name();
        logBuffer.add("[" + currentTime + " - " + levelName + "] " + line);
    }
}
