/*
 * Drives FullScreenActivity under Robolectric against a local ThemeHost that serves the images
 * each test writes into its temporary folder. The tests check how the screen loads a wallpaper
 * named by the image_name extra, when it shows the floating menu, and how the set, download and
 * share buttons behave. startHost runs before every test and stopHost after it, so each test has
 * its own server. image() writes a blank picture, open() launches the activity, and waitFor pumps
 * the main looper until the image or a toast appears. Action tests click a button, pass permission
 * results by hand, then wait for the latest dialog to close before checking the outcome.
 */
package com.garvetra.wallpaper;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.garvetra.R;
import com.github.clans.fab.FloatingActionMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import themehost.ThemeHost;

/**
 * The runner gives each test a fresh Android environment, so toasts, dialogs and shadows from one
 * test do not leak into the next.
 */
@RunWith(RobolectricTestRunner.class)
public class FullScreenActivityTest {

    /**
     * The folder's root is what the host serves, so a file created here with newFile can be
     * fetched by its name, and the folder is deleted after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    @Rule
    public TestName testName = new TestName();

    private ThemeHost host;
    private FullScreenActivity activity;

    @Before
    public void startHost() throws Exception {
        // The constructor starts the server and sets the JVM's HTTP proxy properties to it, so it
        // must run before any activity begins loading.
        host = new ThemeHost(folder.getRoot());
    }

    @After
    public void stopHost() {
        // The proxy properties stay set after the stop, but the next test's host overwrites them
        // with its own port.
        host.stop();
    }

    /** Glide keeps its caches across tests, so each test loads an image named after itself. */
    private String image(int width, int height) throws Exception {
        // For example, showsWallpaperFromThemeHost gets showsWallpaperFromThemeHost.png, a URL no
        // other test has requested.
        String name = testName.getMethodName() + ".png";
        // newFile fails if the name already exists, so each test can call image() only once.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", folder.newFile(name));
        return name;
    }

    private FullScreenActivity open(String name) {
        Intent intent = new Intent().putExtra("image_name", name);
        // setup() takes the activity through create, start and resume, which starts the load. The
        // field is kept so that imageView() and menu() can find views.
        activity = Robolectric.buildActivity(FullScreenActivity.class, intent).setup().get();
        // A load ends either with a drawable or with a toast, so failure tests can use open() too.
        waitFor(() -> imageView().getDrawable() != null || ShadowToast.getLatestToast() != null);
        return activity;
    }

    static void waitFor(BooleanSupplier condition) {
        // The deadline is 10 seconds from the first call.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked before each pump, so a condition that never holds fails with
            // "timed out" instead of hanging the run.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs tasks queued on the main looper, such as results posted by background
            // work. The sleep gives that work time to finish.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt is turned into a test failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    private ImageView imageView() {
        return activity.findViewById(R.id.imgFullscreen);
    }

    private FloatingActionMenu menu() {
        return activity.findViewById(R.id.menu_yellow);
    }

    @Test
    public void withoutImageNameToastsAndKeepsMenuHidden() {
        // No extra is set, so the activity gets no image_name.
        activity = Robolectric.buildActivity(FullScreenActivity.class).setup().get();
        assertEquals(activity.getString(R.string.msg_unknown_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, menu().getVisibility());
    }

    @Test
    public void showsWallpaperFromThemeHost() throws Exception {
        open(image(300, 200));
        // The 300 by 200 size must match what image() wrote, which shows that the served file was
        // decoded.
        Bitmap bitmap = ((GlideBitmapDrawable) imageView().getDrawable()).getBitmap();
        assertEquals(300, bitmap.getWidth());
        assertEquals(200, bitmap.getHeight());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, menu().getVisibility());
        // The menu is already visible but its button stays hidden until 400 ms of looper time
        // pass. idleFor moves the paused looper clock forward.
        assertTrue(menu().isMenuButtonHidden());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(menu().isMenuButtonHidden());
    }

    @Test
    public void pullingDownLoadsWallpaperAgain() throws Exception {
        open(image(300, 200));
        // Clearing the drawable lets the following waitFor see that a new load happened.
        imageView().setImageDrawable(null);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeToRefresh);
        // A 390-pixel downward drag, from y 10 to y 400 over 100 ms, acts as the pull-to-refresh
        // gesture.
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
        waitFor(() -> imageView().getDrawable() instanceof GlideBitmapDrawable);
        // Once the new image shows, the refresh spinner must be stopped.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // legacy graphics decode any bytes
    public void missingOrBrokenWallpaperToastsAndKeepsMenuHidden() throws Exception {
        // The folder has no such file, so the host answers 404 and the toast is expected to
        // contain that code.
        open("missing.png");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("404"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.INVISIBLE, menu().getVisibility());

        // After the reset, the toast checked below can only come from the second open.
        ShadowToast.reset();
        Files.write(folder.newFile("broken.png").toPath(), "not an image".getBytes());
        open("broken.png");
        // A file that fails to decode gives the generic error toast rather than an HTTP code.
        assertEquals(activity.getString(R.string.msg_unknown_error), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void waitForDialogToClose() {
        // Each action runs behind a dialog, so the dialog closing marks the end of the work.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void setAsWallpaperTellsTheLauncherOnlyWhenInstalled() throws Exception {
        open(image(300, 200));
        Bitmap showing = ((GlideBitmapDrawable) imageView().getDrawable()).getBitmap();
        click(R.id.fab12);
        waitForDialogToClose();
        // The bitmap set as the system wallpaper must match the shown one pixel for pixel.
        Bitmap set = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertTrue(showing.sameAs(set));
        // No activity answers MAIN with the LAUNCHER category yet, so no broadcast is expected.
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().isEmpty());

        ComponentName launcher = new ComponentName("com.computer.desktop.ui.launcher", "Launcher");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering a MAIN/LAUNCHER activity under this component makes the second click find
        // that launcher installed.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        click(R.id.fab12);
        waitForDialogToClose();
        // Index 0 is this click's broadcast, because the first click sent none.
        Intent broadcast = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.set.comp.wallpapers", broadcast.getAction());
        // Because the default is 0, a missing extra fails this check instead of passing it.
        assertEquals(1, broadcast.getIntExtra("type", 0));
        assertEquals("set", broadcast.getStringExtra("wallpaper"));
    }

    @Test
    public void downloadAsksForWriteAccessThenSavesIntoWallpaperFolder() throws Exception {
        open(image(300, 200));
        click(R.id.fab32);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Download uses request code 100 and asks for write access only.
        assertEquals(100, request.requestCode);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        // Results are passed in directly because no user answers the request. A denial gives a
        // toast and saves nothing.
        activity.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{PERMISSION_DENIED});
        assertEquals("Until you grant the permission, we can't save wallpaper", ShadowToast.getTextOfLatestToast());

        activity.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{PERMISSION_GRANTED});
        waitForDialogToClose();
        // listFiles returns null if the folder was never made, so the length check fails the test
        // with an exception.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "P30 Wallpapers").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
    }

    @Test
    public void shareAsksForBothStoragePermissionsThenOffersTheMediaStoreImage() throws Exception {
        open(image(300, 200));
        click(R.id.fab22);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Share uses request code 300 and asks for both storage permissions.
        assertEquals(300, request.requestCode);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE}, request.requestedPermissions);

        // A result that lists only one of the two permissions counts as a refusal.
        activity.onRequestPermissionsResult(300, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PERMISSION_GRANTED});
        assertEquals("Until you grant the permission, we can't share wallpaper", ShadowToast.getTextOfLatestToast());

        activity.onRequestPermissionsResult(300, request.requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        waitForDialogToClose();
        // The started intent carries the send intent in EXTRA_INTENT, as a chooser does.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(MediaStore.AUTHORITY, shared.getAuthority());

        // The media store can't write the next image, as when storage is full.
        shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentUris.parseId(shared) + 1), () -> {
                    // The supplier fails only the id after the shared one; if the shared URI ends
                    // in 7, writing image 8 throws.
                    throw new IllegalStateException("storage full");
                });
        // A second grant shares again and inserts a new image, whose write fails, so the generic
        // error toast is expected.
        activity.onRequestPermissionsResult(300, request.requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        waitForDialogToClose();
        assertEquals(activity.getString(R.string.msg_unknown_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void actionsLeaveAnAnimatedWallpaperAlone() throws Exception {
        // Two 30 by 20 frames make the file an animated GIF.
        File gif = folder.newFile("animated.gif");
        try (ImageOutputStream out = ImageIO.createImageOutputStream(gif)) {
            ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            writer.writeToSequence(new IIOImage(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), null, null), null);
            writer.writeToSequence(new IIOImage(new BufferedImage(30, 20, BufferedImage.TYPE_INT_ARGB), null, null), null);
            writer.endWriteSequence();
        }
        open("animated.gif");
        assertEquals(View.VISIBLE, menu().getVisibility());
        // Neither the set click nor the share and download grants may start any work, so the
        // latest dialog is still the closed one from loading.
        click(R.id.fab12);
        activity.onRequestPermissionsResult(300, new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE}, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(100, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PERMISSION_GRANTED});
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void menuButtonShowsCloseIconWhileOpen() throws Exception {
        open(image(300, 200));
        // Toggling animates the menu, and 300 ms of looper time lets the animation finish before
        // the icon is checked.
        menu().toggle(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // While the menu is open its icon comes from ic_close, and after the second toggle it is
        // back to fab_add.
        assertEquals(R.drawable.ic_close, shadowOf(menu().getMenuIconView().getDrawable()).getCreatedFromResId());
        menu().toggle(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(R.drawable.fab_add, shadowOf(menu().getMenuIconView().getDrawable()).getCreatedFromResId());
    }
}
