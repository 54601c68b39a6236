/*
 * Static helpers for debug log files: getLogDir gives a directory path that writeLog can take as
 * its dir.
 */
package com.newland.audio.util;

import android.content.Context;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileUtil {
    private FileUtil() {
    }

    /** Directory for the audio debug logs, under the app's files directory. */
    public static String getLogDir(Context ctx) {
        return new File(ctx.getFilesDir(), "audiolog").getAbsolutePath();
    }

    /** Writes data to dir/name, replacing the file. Does nothing when dir is empty; failures are ignored. */
    public static void writeLog(byte[] data, String dir, String name) {
        if (dir == null || dir.isEmpty()) {
            return;
        }
        File folder = new File(dir);
        // The result of mkdirs is not checked. If the folder is still missing, opening the stream
        // throws and the catch below drops the error.
        folder.mkdirs();
        // Try-with-resources closes the stream even when write fails, and opening the file
        // truncates any earlier log of that name.
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            out.write(data);
        } catch (IOException e) {
            // A log that cannot be written must not stop the sending.
        }
    }
}
