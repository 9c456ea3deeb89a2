package com.melbebex.www.jcprintersdk.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    /**
     * Copies the asset folder/name into the directory target, keeping the name. False when the
     * asset is missing or the copy fails.
     */
    public static boolean copyAssetFile(Context context, String folder, String name, String target) {
        try (InputStream in = context.getAssets().open(folder + "/" + name);
             OutputStream out = new FileOutputStream(new File(target, name))) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
