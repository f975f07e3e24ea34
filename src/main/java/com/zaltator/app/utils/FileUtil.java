package com.zaltator.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {
    private static final String TAG = "FileUtil";

    /**
     * Writes the bitmap as a JPEG into the app's files directory and returns the file's path, or
     * null when it cannot be written.
     */
    public static String saveFile(Context context, String fileName, Bitmap bitmap) {
        File file = new File(context.getFilesDir(), fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "saveFile: " + e);
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
