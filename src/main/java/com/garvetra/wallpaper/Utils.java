package com.garvetra.wallpaper;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Wallpaper actions on a bitmap. Both run on a worker thread, so failures are only logged.
 */
public class Utils {

    private static final String TAG = "Utils";

    private Context mContext;

    public Utils(Context context) {
        this.mContext = context;
    }

    public void setAsWallpaper(Bitmap bitmap) {
        try {
            // Only IOException is caught here; any other exception from WallpaperManager still
            // reaches the caller.
            WallpaperManager.getInstance(mContext).setBitmap(bitmap);
        } catch (IOException e) {
            Log.e(TAG, "Could not set the wallpaper", e);
        }
    }

    /**
     * Writes the bitmap as a JPEG file into the folder SDCARD_DIR_NAME on external storage,
     * creating the folder if needed.
     */
    public void saveImageToSDCard(Bitmap bitmap) {
        File dir = new File(Environment.getExternalStorageDirectory(), AppConst.SDCARD_DIR_NAME);
        // The result is not checked. If the folder can't be made, FileOutputStream throws
        // FileNotFoundException, an IOException, and that is logged below.
        dir.mkdirs();
        // Names come from the millisecond clock, so two saves in the same millisecond write to one
        // file.
        File file = new File(dir, "wallpaper_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "Could not save " + file, e);
        }
    }
}
