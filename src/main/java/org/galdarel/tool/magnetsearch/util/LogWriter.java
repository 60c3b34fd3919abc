/*
 * Appends timestamped lines to a private app file when constructed with logging enabled. The file
 * stream opens once in the constructor and stays open until close() is called. When logging is
 * disabled, write does nothing and close returns at once, because no stream was opened.
 */
package org.galdarel.tool.magnetsearch.util;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogWriter {

    private String filename = "dimly.log";
    private boolean enabled = false;
    private String logFormat = "%s %s: %s%c";

    private final Context context;
    private FileOutputStream outputStream;
    private SimpleDateFormat sdf;

    public LogWriter(Context context, boolean enable) {
        this.context = context;
        this.enabled = enable;
        sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
        if (this.enabled) {
            try {
                // MODE_APPEND keeps lines from earlier runs instead of truncating the file.
                outputStream = context.openFileOutput(filename, Context.MODE_APPEND);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public void write(String tag, String text) {
        if (enabled) {
            try {
                Date date = new Date(System.currentTimeMillis());
                String formattedDate = sdf.format(date);
                // Produces the date, a space, the tag, a colon and space, the text, then a newline
                // character.
                String str = String.format(logFormat, formattedDate, tag, text, '\n');
                // getBytes() uses the platform default charset.
                outputStream.write(str.getBytes());
            } catch (IOException e) {
                e.getMessage().toString();
            }
        }
    }

    public void close() {
        // The stream is null when logging was disabled or the file failed to open.
        if (outputStream == null) {
            return;
        }
        try {
            outputStream.close();
        } catch (IOException e) {
            e.getMessage().toString();
        }
    }

}
