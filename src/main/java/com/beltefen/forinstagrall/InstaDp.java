/*
 * Screen where the user types a profile username or pastes a profile link. On the check button it
 * shows an interstitial if one has loaded, turns the input into a profile page URL, downloads that
 * page's HTML with AsyncHttpClient, pulls the og:image meta tag through Source.getURL, rewrites
 * its 150x150 size marker to 512x512, and opens FullImageActivity with that picture URL and the
 * profile name. A progress dialog covers the request, and taps closer than one second apart are
 * dropped.
 */
package com.beltefen.forinstagrall;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.beltefen.forinstagrall.Utils.Source;

import cz.msebera.android.httpclient.Header;

public class InstaDp extends AppCompatActivity {


    EditText editText;
    Button paste;
    /**
     * Base that a plain username is appended to.
     */
    String instaUrl = "http://www.instagram.com/";
    public String stringUrl;
    String profileName;

    ProgressDialog dialogPreview;

    Toolbar mToolbar;

    /**
     * First the input with spaces removed, used only for the emptiness check, then replaced by the
     * URL that is actually requested.
     */
    private String url = "";
    private String html = "";
    private String imageHtml = "";

    /**
     * elapsedRealtime of the previous tap; starting at 0 lets the first tap through.
     */
    private long lastCheckedTime = 0;


    InterstitialAd mInterstitialAd;
    AdRequest adRequestint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On KitKat and later the layout may extend under the system bars and the navigation bar
        // turns translucent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        setContentView(R.layout.activity_insta_dp);

        // Requested in onCreate so an ad may be ready by the first tap; no other call requests a
        // new one.
        loadInterstitialAd();


        editText = (EditText) findViewById(R.id.editTextField);
        paste = (Button) findViewById(R.id.check);




        mToolbar = (Toolbar)findViewById (R.id.toolbar);
        setSupportActionBar (mToolbar);
        getSupportActionBar ().setDisplayHomeAsUpEnabled (true);
        getSupportActionBar ().setDisplayShowHomeEnabled (true);

        // Not cancellable, so it stays up until the request's onFinish or onFailure hides it.
        dialogPreview = new ProgressDialog (this);
        dialogPreview.setCancelable (false);


        // Only warns; the button still works offline, and the request's failure path then shows
        // "No Users Found".
        if (isConnectingToInternet (getApplicationContext ())){
            Log.d ("Status","Connected");
        }else {
            Toast.makeText(this, "Can't Connect to Internet", Toast.LENGTH_SHORT).show();
        }


        paste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Shown before the input is handled, on any tap while an ad is loaded.
                showInterstitial();

                String input = editText.getText().toString();
                // Only input starting with the exact http or https "www" base URL is used as it
                // is. Anything else is treated as a username. For URL input profileName is the
                // link's last path segment, for example "abc" from ".../abc/".
                if (input.startsWith ("http://www.instagram.com")
                        ||input.startsWith ("https://www.instagram.com")) {

                    stringUrl = input;
                    profileName = Uri.parse(input).getLastPathSegment();
                    Log.d("profileurl", stringUrl);
                } else {
                    if (editText == null) {
                        Toast.makeText(getApplication(), "Enter Username", Toast.LENGTH_LONG).show();
                    } else {
                        profileName = input;
                        stringUrl = instaUrl + input;
                    }
                }

                // ignore taps that come within a second of the previous one
                if (SystemClock.elapsedRealtime() - lastCheckedTime >= 1000) {
                    showContent (stringUrl);

                }

                // Updated on every tap, dropped ones included, so taps at 0, 600 and 1300 ms fire
                // only the first: the third is only 700 ms after the second.
                lastCheckedTime = SystemClock.elapsedRealtime();
                
            }
        });

    }


    private void loadInterstitialAd(){

        adRequestint = new AdRequest.Builder()
                .build();

        mInterstitialAd = new InterstitialAd(getApplicationContext());
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_full_screen));
        mInterstitialAd.loadAd(adRequestint);


    }
    private void showInterstitial(){
        if (mInterstitialAd.isLoaded()){
            mInterstitialAd.show();

        }
    }

    private void showContent(String stringUrl) {
        // Input that is only spaces, e.g. "   ", becomes "" here and only the prompt toast is
        // shown; otherwise the stringUrl argument is requested.
        url = editText.getText().toString().replaceAll(" ", "");

        if (url.isEmpty()){
            Toast.makeText(this, "Please Enter Username!", Toast.LENGTH_LONG).show();
        }else {
            url = stringUrl;
            // A new client for each request, sending a desktop browser user agent string.
            AsyncHttpClient client = new AsyncHttpClient();
            client.setUserAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.109 Safari/537.36");
            client.get(url, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                    dialogPreview.hide();
                    Toast.makeText(InstaDp.this, "No Users Found", Toast.LENGTH_LONG).show();

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {

                    html = responseString;
                    Log.d("TAG", responseString);


                    // profile picture URL from the page's og:image meta tag
                    imageHtml = Source.getURL(html, "property=\"og:image\" content=\"([^\"]+)\"");



                    String search = "150x150";
                    String newSearch = "/vp";
                    // Only picture URLs containing the 150x150 marker lead on; any other og:image
                    // value shows "No Users Found".
                    if (imageHtml.contains (search)){

                        // ask for the larger version of the picture
                        String newStringHtml = imageHtml.replace (search, "512x512");
                        newStringHtml =  newStringHtml.replace (newSearch, "");
                        Log.d ("HTML", newStringHtml);
                        Intent i = new Intent(InstaDp.this, FullImageActivity.class);
                        i.putExtra("StringURL",newStringHtml);
                        // profileName becomes the file name prefix when FullImageActivity
                        // downloads the picture.
                        i.putExtra("username",profileName);
                        startActivity(i);

                        Toast.makeText(InstaDp.this, "UserName Found", Toast.LENGTH_SHORT).show();


                    }else {
                        Toast.makeText(InstaDp.this, "No Users Found", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onStart() {
                    // onStart shows the dialog before the request goes out; onFinish hides it
                    // after success or failure.
                    dialogPreview.setMessage("Loading...");
                    dialogPreview.show();
                }

                @Override
                public void onFinish() {

                    dialogPreview.hide();
                }
            });
        }
    }


    /**
     * True only when there is an active network that is connected or still connecting; no active
     * network means false.
     */
    public static boolean isConnectingToInternet(Context context){
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return  activeNetwork != null && activeNetwork.isConnectedOrConnecting();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // Up closes the screen through onBackPressed, and the call then still returns the
                // superclass result.
                onBackPressed ();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
