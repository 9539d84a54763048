/*
 * Full-screen viewer for the image at the "url" extra: Glide decodes it at original size into a
 * Bitmap, which three floating buttons then save to external storage, share through a chooser, or
 * send to the Instagram app. Each tap on any button raises a counter kept in the "myCounterValue"
 * preferences, and an interstitial ad is shown once the counter reaches three and an ad has
 * loaded, after which the counter restarts at zero. Until the bitmap arrives every button shows
 * only the wait_loading message. Share and repost first write a JPEG into a cache folder and pass
 * its file Uri.
 */
package com.beltefen.forinstagrall;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageActivity extends AppCompatActivity {

    public String strTitle ;

    public String downloadURL;
    ImageView imgFull;
    ProgressBar progressBar;
    FloatingActionButton txtDownload, txtShare, txtRepost;
    SharedPreferences  preferences, loadCounter,saveCounter;
    private InterstitialAd interstitial;

    /**
     * Taps toward the next interstitial; read from preferences in initView and written after each
     * tap, so the count carries over between launches of this screen.
     */
    private int counter = 0;

    FloatingActionMenu materialDesignFAM;
    /**
     * Set only in the Glide callback; while null the image has not finished loading and all three
     * buttons show the wait message instead of acting.
     */
    Bitmap bitmap;
    /**
     * Folder for share and repost files, assigned in onCreate and read only inside the click
     * handlers.
     */
    public File myCacheDir;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar so the image takes the whole screen.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_image);
        downloadURL = getIntent().getStringExtra("url");
        strTitle = getIntent().getStringExtra("username");

        // initView must come before setClick, because setClick attaches listeners to the buttons
        // that initView looks up; myCacheDir is assigned afterwards, which works because only
        // click handlers read it.
        initView();
        setClick();
        // Uses the app's external cache when external storage is mounted, else the internal cache,
        // in both cases with a ".data" subfolder, e.g. "<cache>/.data".
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            myCacheDir = new File(getExternalCacheDir() + "/" + ".data");
        } else {
            myCacheDir = new File(getCacheDir() + "/" + ".data");
        }
    }

    private void initView() {

        imgFull = (ImageView) findViewById(R.id.full_image);
        progressBar = (ProgressBar) findViewById(R.id.progressbar_image);
        txtDownload = (FloatingActionButton) findViewById(R.id.txt_download);
        txtShare = (FloatingActionButton) findViewById(R.id.txt_share);
        txtRepost = (FloatingActionButton) findViewById(R.id.txt_repost);
        materialDesignFAM = (FloatingActionMenu) findViewById(R.id.material_design_android_floating_action_menu);


        // SIZE_ORIGINAL keeps full resolution for saving; the callback sets the bitmap, shows it
        // and hides the spinner together. No failure callback is overridden, so after a failed
        // load the spinner stays and bitmap stays null.
        Glide.with(this).load(downloadURL).asBitmap().into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL,Target.SIZE_ORIGINAL) {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {

                bitmap = resource;
                imgFull.setImageBitmap(resource);
                progressBar.setVisibility(View.GONE);
            }
        });

        // The first ad request starts here; each button tap requests another one so an ad can be
        // ready when the counter next reaches three.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getResources().getString(R.string.interstitial_id_one));

        loadInterstitial();

        preferences = getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);

        loadCounter = getSharedPreferences("myCounterValue", Context.MODE_PRIVATE);
        // Defaults to 0 on the first run, when the key has never been written.
        counter = loadCounter.getInt("counterValue", 0);// this data stays saved

    }

    private void loadInterstitial() {

        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);
    }

    /**
     * Same file and key as the read in initView, so the two must change together; apply() writes
     * in the background without blocking the tap.
     */
    private void saveCounter() {
        saveCounter = getSharedPreferences("myCounterValue", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = saveCounter.edit();
        editor.putInt("counterValue",counter);
        editor.apply();
    }

    private void setClick() {

        // Each button follows the same order: increment, maybe show the ad (which can reset the
        // counter to 0), persist, request a new ad. Persisting after displayInterstitial is what
        // stores the reset value.
        txtDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                counter = counter+1;
                displayInterstitial();
                Log.i("counter", Integer.toString(counter));
                saveCounter();
                loadInterstitial();

                if (bitmap != null) {
                    try {
                        // getFilename names the file by the current second, so two saves within
                        // the same second get the same path and the second write replaces the
                        // first.
                        File filename = getFilename();

                        FileOutputStream out = new FileOutputStream(filename);
                        try {
                            // Re-encoded as JPEG at quality 90 whatever format the source had.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            out.flush();
                            out.close();
                            Helper.showToast(ImageActivity.this, "Saved", Toast.LENGTH_LONG);

                            // On KitKat and later only this file is scanned so galleries list it;
                            // older versions get a media-mounted broadcast instead, which asks for
                            // a rescan of storage.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                MediaScannerConnection.scanFile(ImageActivity.this,
                                        new String[] { filename.getAbsolutePath() }, null,
                                        new MediaScannerConnection.OnScanCompletedListener() {
                                            public void onScanCompleted(String path, Uri uri) {
                                                Log.e("ExternalStorage", "Scanned " + path + ":");
                                            }
                                        });
                            } else {
                                 sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(filename)));
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } finally {
                            out.close();
                        }
                    } catch (IOException e) {
                        // Failures from getFilename, from opening the stream or from writing it
                        // land here and show the error toast.
                        e.printStackTrace();
                        Helper.showToast(ImageActivity.this, "Error while saving", Toast.LENGTH_LONG);
                    }
                } else {
                    Helper.showToast(ImageActivity.this, getString(R.string.wait_loading), Toast.LENGTH_LONG);
                }
            }
        });

        txtShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                counter = counter+1;
                displayInterstitial();
                Log.i("counter", Integer.toString(counter));
                saveCounter();

                loadInterstitial();
                if (bitmap != null) {
                    // Named by the current milliseconds, e.g. 123456789 gives
                    // "<cache>/.data/123456789.jpg", so normally no such file exists yet and a
                    // fresh JPEG is written.
                    File filename = getCacheFilename(String.valueOf(System.currentTimeMillis()));

                    if (!filename.exists()) {

                        try {
                            FileOutputStream out = new FileOutputStream(filename);
                            try {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                out.flush();
                                out.close();

                                // Sends a file Uri typed image/jpg to any app the chooser offers.
                                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("image/jpg");
                                sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(filename));

                                // Opens the chooser only when the file is on disk, otherwise the
                                // error toast.
                                if (filename.exists()) {
                                    startActivity(Intent.createChooser(sharingIntent, "Share"));
                                } else {
                                    Helper.showToast(ImageActivity.this, "Error while sharing", Toast.LENGTH_LONG);
                                }

                            } catch (FileNotFoundException e) {
                                e.printStackTrace();

                                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("image/jpg");
                                sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(filename));

                                if (filename.exists()) {
                                    startActivity(Intent.createChooser(sharingIntent, "Share"));
                                } else {
                                    Helper.showToast(ImageActivity.this, "Error while sharing", Toast.LENGTH_LONG);
                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                                // The partial file is deleted after a write error, so the exists()
                                // check below is false and the error toast is shown.
                                filename.delete();

                                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("image/jpg");
                                sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(filename));

                                if (filename.exists()) {
                                    startActivity(Intent.createChooser(sharingIntent, "Share"));
                                } else {
                                    Helper.showToast(ImageActivity.this, "Error while sharing", Toast.LENGTH_LONG);
                                }
                            } finally {
                                out.close();
                            }


                        } catch (IOException e) {
                            e.printStackTrace();

                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("image/jpg");
                            sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(filename));

                            if (filename.exists()) {
                                startActivity(Intent.createChooser(sharingIntent, "Share"));
                            } else {
                                Helper.showToast(ImageActivity.this, "Error while sharing", Toast.LENGTH_LONG);
                            }
                        }

                    } else {
                        // Reached only when a file with this millisecond name already exists; that
                        // file is shared as it is, without being rewritten.
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("image/jpg");
                        sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(filename));

                        if (filename.exists()) {
                            startActivity(Intent.createChooser(sharingIntent, "Share"));
                        } else {
                            Helper.showToast(ImageActivity.this, "Error while sharing", Toast.LENGTH_LONG);
                        }
                    }
                } else {
                    Helper.showToast(ImageActivity.this, getString(R.string.wait_loading), Toast.LENGTH_LONG);
                }

            }
        });

        txtRepost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                counter = counter+1;
                displayInterstitial();
                Log.i("counter", Integer.toString(counter));
                saveCounter();
                loadInterstitial();

                if (bitmap != null) {
                    // Same millisecond naming and cache folder as the share button.
                    File filename = getCacheFilename(String.valueOf(System.currentTimeMillis()));

                    if (!filename.exists()) {

                        try {
                            FileOutputStream out = new FileOutputStream(filename);
                            try {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                out.flush();
                                out.close();

                                // get the URI from the file, so that it can be attached to the
                                // intent
                                Uri bmpUri = Uri.fromFile(filename);
                                if (bmpUri != null) {
                                    // Construct a ShareIntent with link to image
                                    Intent shareIntent = new Intent();
                                    // ACTION_SEND with the cached file as EXTRA_STREAM and a
                                    // wildcard image type.
                                    shareIntent.setAction(Intent.ACTION_SEND);
                                    shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                    shareIntent.setType("image/*");
                                    // restrict the share to the Instagram app

                                    shareIntent.setPackage("com.instagram.android");

                                    // With setPackage the intent resolves only within that one
                                    // package, so the chooser lists only that app's share targets.
                                    startActivity(Intent.createChooser(shareIntent, "Share this story to Instagram.."));
                                } else {
                                    // ...sharing failed, handle error
                                    Helper.showToast(ImageActivity.this, "Cant share to Instagram! Error!", Toast.LENGTH_LONG);
                                }

                            } catch (FileNotFoundException e) {
                                e.printStackTrace();

                                // get the URI from the file, so that it can be attached to the
                                // intent
                                Uri bmpUri = Uri.fromFile(filename);
                                if (bmpUri != null) {
                                    Helper.showToast(ImageActivity.this, "Cant share to Instagram! Error!", Toast.LENGTH_LONG);
                                } else {
                                    // Construct a ShareIntent with link to image
                                    Intent shareIntent = new Intent();
                                    shareIntent.setAction(Intent.ACTION_SEND);
                                    shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                    shareIntent.setType("image/*");
                                    // restrict the share to the Instagram app

                                    shareIntent.setPackage("com.instagram.android");

                                    startActivity(Intent.createChooser(shareIntent, "Share this story to Instagram.."));
                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                                // After this delete the exists() check below is false, so this
                                // path shows the error toast.
                                filename.delete();

                                // get the URI from the file, so that it can be attached to the
                                // intent
                                Uri bmpUri = Uri.fromFile(filename);
                                if (filename.exists()) {
                                    // Construct a ShareIntent with link to image
                                    Intent shareIntent = new Intent();
                                    shareIntent.setAction(Intent.ACTION_SEND);
                                    shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                    shareIntent.setType("image/*");
                                    // restrict the share to the Instagram app

                                    shareIntent.setPackage("com.instagram.android");

                                    startActivity(Intent.createChooser(shareIntent, "Share this story to Instagram.."));
                                } else {
                                    // ...sharing failed, handle error
                                    Helper.showToast(ImageActivity.this, "Cant share to Instagram! Error!", Toast.LENGTH_LONG);
                                }
                            } finally {
                                out.close();
                            }


                        } catch (IOException e) {
                            e.printStackTrace();

                            // get the URI from the file, so that it can be attached to the
                            // intent
                            Uri bmpUri = Uri.fromFile(filename);
                            if (bmpUri != null) {
                                Helper.showToast(ImageActivity.this, "Cant share to Instagram! Error!", Toast.LENGTH_LONG);
                            } else {
                                // Construct a ShareIntent with link to image
                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                shareIntent.setType("image/*");
                                // restrict the share to the Instagram app

                                shareIntent.setPackage("com.instagram.android");

                                startActivity(Intent.createChooser(shareIntent, "Share this story to Instagram.."));
                            }
                        }

                    } else {
                        // An existing file with this name is reused without writing the bitmap
                        // again.
                        Uri bmpUri = Uri.fromFile(filename);
                        if (bmpUri != null) {
                            // Construct a ShareIntent with link to image
                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                            shareIntent.setType("image/*");
                            // restrict the share to the Instagram app

                            shareIntent.setPackage("com.instagram.android");

                            startActivity(Intent.createChooser(shareIntent, "Share this story to Instagram.."));
                        } else {
                            // ...sharing failed, handle error
                            Helper.showToast(ImageActivity.this, "Cant share to Instagram! Error!", Toast.LENGTH_LONG);
                        }
                    }
                } else {
                    Helper.showToast(ImageActivity.this, getString(R.string.wait_loading), Toast.LENGTH_LONG);
                }


            }
        });


    }
    /**
     * Shows the ad only when it has loaded and at least three taps have built up; e.g. counter 2
     * becomes 3 on a tap, the ad shows and 0 is saved, while if the ad is not ready 3 is saved and
     * the next tap checks again at 4.
     */
    private void displayInterstitial() {

        if (interstitial.isLoaded()&& counter>=3) {
            counter=0;

            interstitial.show();
        }



    }




    /**
     * Builds "storysaver+<yyyyMMddHHmmss>.jpg". With storage mounted it makes the InstaUtility
     * folder under the external root and creates the empty file; otherwise it returns a path under
     * the app's files dir inside app_name/InstaUtility, creating only the folders and leaving the
     * file to the stream that opens it.
     */
    public File getFilename() throws IOException {


        String fileName = "storysaver+" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) +".jpg";
        File mFolder;
        File file;
        // Check whether sd card is available or not.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Get the folder.
            mFolder = new File(Environment.getExternalStorageDirectory()
                    + "/InstaUtility/");

            // Note that the path generated above doesn't have a trailing "/".
            // That's why we are appending a "/" at the end of path.
            file = new File(mFolder.getAbsolutePath() + "/" + fileName);

            // Create the non-existing folder structure.
            if (!mFolder.exists()) {
                mFolder.mkdir();
            }

            if (!file.exists()) {
                // createNewFile returns false, with no exception, when the file already exists; an
                // IOException here goes to the caller's catch.
                file.createNewFile();
            }
        } else {
            // Get the default data directory for the application. NOTE: This
            // will only be accessible from within the application.
            mFolder = new File(getFilesDir(), getString(R.string.app_name) + "/InstaUtility/");
            file = new File(mFolder.getAbsolutePath() + "/" + fileName);

            if (!mFolder.exists()) {
                // mkdirs creates both the app_name and the InstaUtility levels at once.
                mFolder.mkdirs();
            }

        }

        return file;
    }


    /**
     * Returns "<myCacheDir>/<mid>.jpg" without creating the file, making the cache folder first if
     * needed (one level only); if anything throws before the File is built, the error is logged
     * and null is returned.
     */
    public File getCacheFilename(String mid) {
        File file = null;
        try {
            if (!myCacheDir.exists()) {
                myCacheDir.mkdir();
            }

            file = new File(myCacheDir.getAbsolutePath() + "/" + mid + ".jpg");

        } catch (Exception e) {
            Log.e("imgactivity", "Exception" + e);
        }
        return file;
    }

    /**
     * Up in the action bar goes through onBackPressed so the same exit animation applies; any
     * other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onBackPressed() {
        // The animations are set after super.onBackPressed finishes the activity, so they replace
        // its default exit transition.
        super.onBackPressed();
        try {
            // overrides transitions so it looks good.
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
