/*
 * Shows the image at the "StringURL" extra through Glide and, on the download button, queues that
 * same URL with the system DownloadManager into an InstaUtility folder on external storage. The
 * "username" extra becomes the prefix of the saved file name. InstaDp starts this screen with both
 * extras.
 */
package com.beltefen.forinstagrall;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.UUID;

public class FullImageActivity extends AppCompatActivity {

    ImageView fullImageView;
    Button downloadBtn;
    private String newFilename;

    private String textURL, username;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_image);
        downloadBtn = (Button) findViewById(R.id.downloadButton);

        Intent i = getIntent();
        textURL = i.getStringExtra("StringURL");
        username = i.getStringExtra("username");

        Log.d("URI", textURL);

        fullImageView = (ImageView) findViewById(R.id.imageView);
        Glide.with(getApplicationContext()).load(textURL).into(fullImageView);

        // isDirectoryCreated ends true when the folder already existed or when mkdir succeeded;
        // mkdir makes only this one level, not missing parents.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/InstaUtility/";
        File file = new File(path);
        boolean isDirectoryCreated = file.exists();
        if (isDirectoryCreated == false) {
            isDirectoryCreated = file.mkdir();
        }
        if (isDirectoryCreated == true) {
            Log.d("Folder", "Already Created");
        }

        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                file_download(textURL);
            }
        });
    }

    public void file_download(String url) {
        File direct = new File(Environment.getExternalStorageDirectory() + "/InstaUtility/");

        // Name is username + "+InstaUtility_" + the first five hex characters of a random UUID +
        // ".jpg", e.g. username "abc" gives "abc+InstaUtility_3f2a9.jpg"; a null username gives
        // the prefix "null".
        newFilename = username + "+InstaUtility_" + UUID.randomUUID().toString().substring(0, 5) + ".jpg";
        // mkdirs here also creates missing parent folders, unlike the mkdir in onCreate.
        if (!direct.exists()) {
            direct.mkdirs();
        }

        DownloadManager mgr = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        Uri downloadUri = Uri.parse(url);
        DownloadManager.Request request =
                new DownloadManager.Request(downloadUri);
        // Allows Wi-Fi or mobile data but not roaming; "/InstaUtility/" is passed as the public
        // directory argument, with the generated name as the file under it.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                | DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(false)
                .setTitle("InstaUtility")
                .setDescription("Downloading")
                .setDestinationInExternalPublicDir("/InstaUtility/", newFilename);
        // Keeps the system notification visible while the download runs.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        Toast.makeText(this, "Download Started", Toast.LENGTH_SHORT).show();
        // enqueue returns at once and the system service does the transfer, so the toast above
        // only means the request was queued, not that the file exists.
        mgr.enqueue(request);
    }

}
