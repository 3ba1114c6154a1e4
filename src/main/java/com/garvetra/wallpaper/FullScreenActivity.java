/*
 * Shows one wallpaper full screen, loaded with Glide from the image name passed in the intent, and
 * offers a floating menu to set it as wallpaper, share it or save it. The menu becomes visible
 * only once the image has loaded. Each action takes the bitmap currently shown in the image view
 * and does its slow work on a new thread behind a non-cancelable progress dialog, which it then
 * dismisses on the UI thread. On Android M and later, share and save first ask for storage
 * permission, and onRequestPermissionsResult resumes the matching action by request code.
 */
package com.garvetra.wallpaper;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.garvetra.R;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class FullScreenActivity extends Activity {

    private FloatingActionButton fabSetWallpaper;
    private FloatingActionButton fabShare;
    private FloatingActionButton fabDownload;

    private FloatingActionMenu menuYellow;
    /**
     * Created as the activity is constructed on the main thread, so runnables posted to it run on
     * the UI thread.
     */
    private Handler mUiHandler = new Handler();

    private ImageView fullImageView;
    /**
     * Shared by all three actions: each one replaces it with a new dialog, and its background
     * thread later dismisses whichever dialog the field holds at that moment.
     */
    private ProgressDialog pd_progressDialog;
    Context mContxt;
    private Utils utils;
    SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Only showmenu adds to this list, and it adds menuYellow alone; the list sets the order of
     * the staggered reveal.
     */
    private List<FloatingActionMenu> menus = new ArrayList<FloatingActionMenu>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Window window = this.getWindow();

        // On KitKat and later the window may extend under the system bars, so the image can fill
        // the whole screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        setContentView(R.layout.full_screen_view);

        mContxt = FullScreenActivity.this;
        utils = new Utils(mContxt);
        fullImageView = findViewById(R.id.imgFullscreen);
        menuYellow = findViewById(R.id.menu_yellow);

        // The name is appended to BASE_URL + IMAGE_URL; for example "a.jpg" becomes
        // .../apis/theme/images/p30/wallpapers/a.jpg.
        final String file_name = getIntent().getStringExtra("image_name");

        // Without a name no load starts and only an error toast is shown; the refresh listener
        // below is still registered.
        if (file_name != null) {
            fetchFullResolutionImage(file_name);
        } else
            Toast.makeText(getApplicationContext(), getString(R.string.msg_unknown_error), Toast.LENGTH_LONG).show();

        mSwipeRefreshLayout = findViewById(R.id.swipeToRefresh);
        // Pull-to-refresh reloads the same name. The spinner is stopped at once because load
        // progress is shown by the HUD in fetchFullResolutionImage.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchFullResolutionImage(file_name);
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        fabSetWallpaper = findViewById(R.id.fab12);
        fabShare = findViewById(R.id.fab22);
        fabDownload = findViewById(R.id.fab32);

        // Hide the menu button without animation here so that showmenu can reveal it with
        // animation.
        menuYellow.hideMenuButton(false);

        // Must run after the three buttons are found above, because showmenu attaches the click
        // listener to them.
        showmenu();
    }

    //Check permission
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 100 comes from the save button, which asks for write permission only, so only the
        // first result is checked.
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadWallpaper();
            } else {
                Toast.makeText(FullScreenActivity.this, "Until you grant the permission, we can't save wallpaper", Toast.LENGTH_SHORT).show();
            }
        }
        // Code 300 comes from the share button, which asks for write and read permission, so both
        // results must be granted.
        if (requestCode == 300) {
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                shareWallpaper();
            } else {
                Toast.makeText(FullScreenActivity.this, "Until you grant the permission, we can't share wallpaper", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void fetchFullResolutionImage(String file_name) {
        String url = AppConst.BASE_URL + AppConst.IMAGE_URL + file_name;

        // The HUD is shown before the request starts and is dismissed in whichever listener
        // callback Glide calls.
        final KProgressHUD hud = KProgressHUD.create(mContxt).show();

        Glide.with(mContxt)
                .load(url)
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        hud.dismiss();
                        // Glide may fail without an exception, as when the bytes aren't an image.
                        Toast.makeText(mContxt, e != null ? e.toString() : getString(R.string.msg_unknown_error), Toast.LENGTH_LONG).show();
                        // Returning false leaves Glide's default handling of the target in place.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        hud.dismiss();
                        // The menu becomes visible only after a successful load, so the actions
                        // normally find an image in the view.
                        menuYellow.setVisibility(View.VISIBLE);
                        return false;
                    }
                })
                .into(fullImageView);
    }

    /**
     * Wires all three buttons to the shared click listener, then reveals each menu's button with
     * animation on a staggered delay. The first is shown after 400 ms, a second would follow at
     * 550 ms, and so on, 150 ms apart. It finishes by installing the icon toggle animation.
     */
    public void showmenu()
    {
        menus.add(menuYellow);
        menuYellow.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {

            }
        });

        fabSetWallpaper.setOnClickListener(clickListener);
        fabShare.setOnClickListener(clickListener);
        fabDownload.setOnClickListener(clickListener);


        int delay = 400;
        for (final FloatingActionMenu menu : menus) {
            mUiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    menu.showMenuButton(true);
                }
            }, delay);
            delay += 150;
        }

        createCustomAnimation();
    }

    /**
     * Builds the animation that plays when the menu is toggled. The icon shrinks to 20% of its
     * size in 50 ms, then grows back to full size in 150 ms with an overshoot, and its image is
     * swapped as the growth begins.
     */
    private void createCustomAnimation() {
        AnimatorSet set = new AnimatorSet();

        ObjectAnimator scaleOutX = ObjectAnimator.ofFloat(menuYellow.getMenuIconView(), "scaleX", 1.0f, 0.2f);
        ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(menuYellow.getMenuIconView(), "scaleY", 1.0f, 0.2f);

        ObjectAnimator scaleInX = ObjectAnimator.ofFloat(menuYellow.getMenuIconView(), "scaleX", 0.2f, 1.0f);
        ObjectAnimator scaleInY = ObjectAnimator.ofFloat(menuYellow.getMenuIconView(), "scaleY", 0.2f, 1.0f);

        scaleOutX.setDuration(50);
        scaleOutY.setDuration(50);

        scaleInX.setDuration(150);
        scaleInY.setDuration(150);

        scaleInX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // When this runs the open state has not flipped yet (the menu flips it once its
                // buttons have moved), so a menu that reads closed is opening and shows the close icon.
                menuYellow.getMenuIconView().setImageResource(menuYellow.isOpened()
                        ? R.drawable.fab_add : R.drawable.ic_close);
            }
        });

        set.play(scaleOutX).with(scaleOutY);
        // The grow pair starts only after the shrink ends, so the icon swap happens while the icon
        // is small.
        set.play(scaleInX).with(scaleInY).after(scaleOutX);
        // Overshoot tension 2 makes the regrowth pass full size briefly before it settles.
        set.setInterpolator(new OvershootInterpolator(2));

        menuYellow.setIconToggleAnimatorSet(set);
    }

    /**
     * Only a GlideBitmapDrawable in the view gives a bitmap; with no image or an animated one
     * this returns null.
     */
    private Bitmap showingBitmap() {
        return fullImageView.getDrawable() instanceof GlideBitmapDrawable
                ? ((GlideBitmapDrawable) fullImageView.getDrawable()).getBitmap() : null;
    }

    /**
     * Chooses an action by view id: fab12 sets the wallpaper, fab22 shares it and fab32 saves it.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.fab12:
                    final Bitmap bitmap = showingBitmap();

                    // When nothing usable is showing, the tap does nothing and no message appears.
                    if (bitmap != null) {
                        pd_progressDialog = new ProgressDialog(mContxt);
                        pd_progressDialog
                                .setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        pd_progressDialog.setTitle("Setting Wallpaper");
                        pd_progressDialog.setMessage("Please Wait...");
                        pd_progressDialog.setCancelable(false);
                        pd_progressDialog.show();

                        // Setting the wallpaper runs off the UI thread. The dialog is dismissed
                        // through runOnUiThread because views may only be touched on the UI
                        // thread.
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                utils.setAsWallpaper(bitmap);
                                // Tell the desktop launcher, if installed, that the wallpaper changed
                                PackageManager packageManager = getPackageManager();
                                // getLaunchIntentForPackage returns null when that package is not
                                // installed or has no launch activity, so the broadcast is sent
                                // only when the launcher is present.
                                Intent intent = packageManager.getLaunchIntentForPackage("com.computer.desktop.ui.launcher");
                                if(intent != null){
                                    Intent inte = new Intent("android.intent.action.set.comp.wallpapers");
                                    inte.putExtra("type", 1);
                                    inte.putExtra("wallpaper", "set");
                                    sendBroadcast(inte);
                                }

                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        pd_progressDialog.dismiss();

                                    }
                                });
                            }
                        }).start();

                    }
                    break;

                case R.id.fab22:
                    // Below M, permissions are granted at install time, so the check is skipped
                    // and sharing starts directly.
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (FullScreenActivity.this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || FullScreenActivity.this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                        FullScreenActivity.this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 300);
                    } else {
                        shareWallpaper();
                    }
                    break;

                case R.id.fab32:
                    // The check is skipped below M for the same reason; only write permission is
                    // asked for here.
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (FullScreenActivity.this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                        FullScreenActivity.this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                    } else {
                        downloadWallpaper();
                    }
                    break;
            }
        }
    };

    /**
     * Puts the shown bitmap into the media store on a background thread. Back on the UI thread, it
     * offers the resulting URI to a chooser as a JPEG share.
     */
    public void shareWallpaper()
    {
        final Bitmap bitmap = showingBitmap();

        if (bitmap != null) {
            pd_progressDialog = new ProgressDialog(mContxt);
            pd_progressDialog
                    .setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd_progressDialog.setTitle("Sharing Wallpaper");
            pd_progressDialog.setMessage("Please Wait...");
            pd_progressDialog.setCancelable(false);
            pd_progressDialog.show();

            new Thread(new Runnable() {

                @Override
                public void run() {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();

                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                    // insertImage returns the new entry's URI as a string, which is parsed below
                    // for the share intent, or null when the media store could not take the image.
                    String path = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "Title", null);
                    final Uri imageUri = path != null ? Uri.parse(path) : null;

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // If the media store did not take the image, an error toast replaces
                            // the chooser.
                            if (imageUri == null) {
                                Toast.makeText(mContxt, getString(R.string.msg_unknown_error), Toast.LENGTH_LONG).show();
                                pd_progressDialog.dismiss();
                                return;
                            }
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("image/jpeg");
                            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);

                            // The chooser lists every app that accepts an image/jpeg stream, under
                            // the title "Select".
                            startActivity(Intent.createChooser(shareIntent, "Select"));
                            pd_progressDialog.dismiss();

                        }
                    });
                }
            }).start();

        }
    }

    /**
     * Hands the shown bitmap to Utils for saving on a background thread, then closes the dialog on
     * the UI thread. Success or failure is not reported here.
     */
    public void downloadWallpaper()
    {
        final Bitmap bitmap = showingBitmap();

        if (bitmap != null) {
            pd_progressDialog = new ProgressDialog(mContxt);
            pd_progressDialog
                    .setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd_progressDialog.setTitle("Downloading Wallpaper");
            pd_progressDialog.setMessage("Please Wait...");
            pd_progressDialog.setCancelable(false);
            pd_progressDialog.show();

            new Thread(new Runnable() {

                @Override
                public void run() {
                    utils.saveImageToSDCard(bitmap);

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            pd_progressDialog.dismiss();
                        }
                    });
                }
            }).start();

        }
    }
}
