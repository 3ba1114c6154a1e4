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
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import themehost.ThemeHost;

@RunWith(RobolectricTestRunner.class)
public class FullScreenActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    @Rule
    public TestName testName = new TestName();

    private ThemeHost host;
    private FullScreenActivity activity;

    @Before
    public void startHost() throws Exception {
        host = new ThemeHost(folder.getRoot());
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /** Glide keeps its caches across tests, so each test loads an image named after itself. */
    private String image(int width, int height) throws Exception {
        String name = testName.getMethodName() + ".png";
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", folder.newFile(name));
        return name;
    }

    private FullScreenActivity open(String name) {
        Intent intent = new Intent().putExtra("image_name", name);
        activity = Robolectric.buildActivity(FullScreenActivity.class, intent).setup().get();
        waitFor(() -> imageView().getDrawable() != null || ShadowToast.getLatestToast() != null);
        return activity;
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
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
        activity = Robolectric.buildActivity(FullScreenActivity.class).setup().get();
        assertEquals(activity.getString(R.string.msg_unknown_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, menu().getVisibility());
    }

    @Test
    public void showsWallpaperFromThemeHost() throws Exception {
        open(image(300, 200));
        Bitmap bitmap = ((GlideBitmapDrawable) imageView().getDrawable()).getBitmap();
        assertEquals(300, bitmap.getWidth());
        assertEquals(200, bitmap.getHeight());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, menu().getVisibility());
        assertTrue(menu().isMenuButtonHidden());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(menu().isMenuButtonHidden());
    }

    @Test
    public void pullingDownLoadsWallpaperAgain() throws Exception {
        open(image(300, 200));
        imageView().setImageDrawable(null);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeToRefresh);
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
        waitFor(() -> imageView().getDrawable() instanceof GlideBitmapDrawable);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void missingWallpaperToastsAndKeepsMenuHidden() {
        open("missing.png");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("404"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.INVISIBLE, menu().getVisibility());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void waitForDialogToClose() {
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void setAsWallpaperTellsTheLauncherOnlyWhenInstalled() throws Exception {
        open(image(300, 200));
        Bitmap showing = ((GlideBitmapDrawable) imageView().getDrawable()).getBitmap();
        click(R.id.fab12);
        waitForDialogToClose();
        Bitmap set = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertTrue(showing.sameAs(set));
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().isEmpty());

        ComponentName launcher = new ComponentName("com.computer.desktop.ui.launcher", "Launcher");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        click(R.id.fab12);
        waitForDialogToClose();
        Intent broadcast = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.set.comp.wallpapers", broadcast.getAction());
        assertEquals(1, broadcast.getIntExtra("type", 0));
        assertEquals("set", broadcast.getStringExtra("wallpaper"));
    }

    @Test
    public void downloadAsksForWriteAccessThenSavesIntoWallpaperFolder() throws Exception {
        open(image(300, 200));
        click(R.id.fab32);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        activity.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{PERMISSION_DENIED});
        assertEquals("Until you grant the permission, we can't save wallpaper", ShadowToast.getTextOfLatestToast());

        activity.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{PERMISSION_GRANTED});
        waitForDialogToClose();
        File[] saved = new File(Environment.getExternalStorageDirectory(), "P30 Wallpapers").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
    }

    @Test
    public void shareAsksForBothStoragePermissionsThenOffersTheMediaStoreImage() throws Exception {
        open(image(300, 200));
        click(R.id.fab22);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(300, request.requestCode);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE}, request.requestedPermissions);

        activity.onRequestPermissionsResult(300, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PERMISSION_GRANTED});
        assertEquals("Until you grant the permission, we can't share wallpaper", ShadowToast.getTextOfLatestToast());

        activity.onRequestPermissionsResult(300, request.requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        waitForDialogToClose();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(MediaStore.AUTHORITY, ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    }

    @Test
    public void menuButtonShowsCloseIconWhileOpen() throws Exception {
        open(image(300, 200));
        menu().toggle(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(R.drawable.ic_close, shadowOf(menu().getMenuIconView().getDrawable()).getCreatedFromResId());
        menu().toggle(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(R.drawable.fab_add, shadowOf(menu().getMenuIconView().getDrawable()).getCreatedFromResId());
    }
}
