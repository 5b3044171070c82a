/*
 * Appends timestamped text lines to a log file, writing each message in its own background task.
 * appendLog creates the task and runs it on the shared thread pool where that is available, so the
 * order of lines from separate calls is not fixed. If setContextForLogs has been called, each line
 * starts with a prefix read from shared preferences; otherwise the line has no prefix.
 */
package com.calravo.mobile.activity.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.calravo.mobile.activity.compatibility.Version;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogText {

    static Context mContext;

    public static void setContextForLogs(Context c) {
        mContext = c;
    }

    /**
     * Writes the log to a file on SD card in background
     * @param str text to append
     */

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void appendLog(String str) {
        // The message is passed in through the constructor rather than as an execute argument, so
        // doInBackground ignores its params.
        WriteFileInBackground logTask = new WriteFileInBackground(str);
        if(Version.sdkAboveOrEqual(Build.VERSION_CODES.HONEYCOMB))
            logTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            logTask.execute();
    }

    /**
     * Task to do in background
     */

    private static class WriteFileInBackground extends AsyncTask<String, Void, Void> {
        String txtTowrite = "";

        WriteFileInBackground(String str) {
            txtTowrite =str;
        }

        @Override
        protected Void doInBackground(String... params) {
            File logFile = new File("sdcard/yappLogFile.txt");
            // The first write creates the file and writes a header line followed by a blank line.
            if (!logFile.exists()) {
                try {
                    logFile.createNewFile();
                    BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
                    buf.append("\nBeginning of Log\n");
                    buf.newLine();
                    buf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {
                // SS prints milliseconds with at least two digits: 250 ms gives 14:03:07.250, and
                // 5 ms gives 14:03:07.05.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SS", Locale.getDefault());
                Date d = new Date();
                // Append mode keeps earlier content; an IOException drops this message after
                // printing the stack trace.
                BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));

                if(mContext != null) {
                    SharedPreferences mPrefs = mContext.getSharedPreferences("com.calravo.mobile", Context.MODE_PRIVATE);
                    String logPrefix = mPrefs.getString("logPrefix", "");
                    // With the prefix A, a line reads "A - 14:03:07.250: text".
                    buf.append(logPrefix+ " - " +sdf.format(d) + ": " + txtTowrite);
                } else {
                    buf.append(sdf.format(d) + ": " + txtTowrite);
                }

                buf.newLine();
                buf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }
    }
}
