/*
 * Runs as a single test that reports rather than asserts. It reuses FullScreenActivityTest.waitFor
 * for the load, lets the delayed menu animation run, prints the result, then renders the whole
 * window into a PNG.
 */
package com.garvetra.wallpaper;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.garvetra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import themehost.ThemeHost;

/**
 * Starts the app as its host does: the theme host stand-in serves the folder -Dimages, and
 * FullScreenActivity opens with image_name -Dname. Once the image shows, or a toast tells why not,
 * it prints what the screen shows and writes it to target/screen.png.
 * Run: mvn -q test -Dtest=StartApp -Dimages=FOLDER -Dname=NAME
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // A missing -Dimages makes System.getProperty return null, and new File(null) throws a
        // NullPointerException before the host starts.
        ThemeHost host = new ThemeHost(new File(System.getProperty("images")));
        try {
            Intent intent = new Intent().putExtra("image_name", System.getProperty("name"));
            FullScreenActivity activity = Robolectric.buildActivity(FullScreenActivity.class, intent).setup().get();
            ImageView image = activity.findViewById(R.id.imgFullscreen);
            FullScreenActivityTest.waitFor(() -> image.getDrawable() != null || ShadowToast.getLatestToast() != null);
            // 400 ms of looper time matches showsWallpaperFromThemeHost, so the delayed menu
            // button is shown before the screen is captured.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));

            Drawable drawable = image.getDrawable();
            // A failed load leaves no drawable and prints "none".
            System.out.println("image: " + (drawable == null ? "none"
                    : drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight()));
            boolean menuVisible = activity.findViewById(R.id.menu_yellow).getVisibility() == View.VISIBLE;
            System.out.println("menu: " + (menuVisible ? "visible" : "invisible"));
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

            View decor = activity.getWindow().getDecorView();
            // The bitmap takes the size of the decor view after layout, so the PNG covers the
            // whole window.
            Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(screen));
            // The relative path is resolved against the working directory, so the run expects a
            // target folder there.
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: " + png.getAbsolutePath());
        } finally {
            // The host is stopped even when the wait times out or writing the file fails.
            host.stop();
        }
    }
}
