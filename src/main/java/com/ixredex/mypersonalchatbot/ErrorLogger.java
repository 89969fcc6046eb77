/*
 * Builds one levelled message and appends it as a timestamped line to a log file named by date in
 * the app cache. The factories differ only in level, and only log also writes to Logcat, under the
 * tag "RaBot". Nothing reaches the file until save is called.
 */
package com.ixredex.mypersonalchatbot;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One log entry. save appends it to "<date>.log" in the cache directory, where date is the log
 * date label ("dd MMM yy") that TemplatesActivity and the others keep; TemplatesActivity clears
 * the directory when that label moves on.
 */
public class ErrorLogger {
    private final String level;
    private final String text;

    private ErrorLogger(String level, String text) {
        this.level = level;
        this.text = text;
    }

    public static ErrorLogger create(String text) {
        return new ErrorLogger("INFO", text);
    }

    /**
     * Also written to Logcat at once.
     */
    public static ErrorLogger log(String text) {
        Log.i("RaBot", text);
        return new ErrorLogger("INFO", text);
    }

    public static ErrorLogger error(String text) {
        return new ErrorLogger("ERROR", text);
    }

    public static ErrorLogger warning(String text) {
        return new ErrorLogger("WARNING", text);
    }

    /**
     * Appends "HH:mm:ss LEVEL: text" as one line; a write failure is only printed.
     */
    public void save(Context context, String date) {
        // The time is taken when save runs, not when the entry was created, and is formatted in
        // the default time zone.
        String time = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date());
        // true opens the file in append mode, so each call adds a line. try-with-resources closes
        // the writer even when write throws.
        try (FileWriter writer = new FileWriter(new File(context.getCacheDir(), date + ".log"), true)) {
            writer.write(time + " " + level + ": " + text + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
