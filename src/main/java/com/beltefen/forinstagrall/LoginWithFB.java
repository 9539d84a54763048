/*
 * Signs in through Instagram pages shown in a WebView instead of a native form. onCreate takes the
 * FBhelper from App before calling initView and startWebview, because startWebview uses it for the
 * cookie manager and needs the views and WebChrome that initView builds. Each navigation goes
 * through WebViewClass.handleUrl. That method sends the Play Store link to the market app and
 * swaps the Facebook OAuth dialog for the Instagram login page. Any other URL is loaded and its
 * cookies checked; a passing check stores them through InstaProcess, sets "value" to "true" and
 * opens UserList. WebChrome hides the page while it loads.
 */
package com.beltefen.forinstagrall;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * Runs login in a WebView that starts at the signup page and intercepts navigation. Once the
 * cookies for a URL pass validateCookie, they are stored and UserList opens.
 */
public class LoginWithFB extends Activity {
    String TAG = "LoginWithFB";
    private WebView mWebview;
    private ProgressBar progressBar;
    /**
     * Built in initView with a reference to this activity, so it can toggle progressBar and
     * mWebview.
     */
    private WebChrome webChrome;
    private FBhelper fBhelper;


    private void initView() {

        webChrome = new WebChrome(this);
        mWebview = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

    }

    @SuppressLint("SetJavaScriptEnabled")
    private void startWebview(){

        // Runs before any page loads, so the cookie setup is in place for the first request.
        fBhelper . createCookieManager(this);

        mWebview.getSettings().setJavaScriptEnabled(true );
        mWebview.getSettings().setDomStorageEnabled(true );
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookies and mixed content can only be set from Lollipop on; older
            // versions skip these settings.
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebview, true);
            mWebview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Password saving is turned off only on versions before API 18, where the setting
            // still applies.
            mWebview.getSettings().setSavePassword(false);
        }



        mWebview.setWebViewClient(new WebViewClass(this));
        mWebview.setWebChromeClient(webChrome);
        // The flow starts at the signup page, and every later navigation is routed through
        // WebViewClass.
        mWebview.loadUrl("https://www.instagram.com/accounts/signup/");




    }

    @Override
    protected void onCreate(Bundle bundle) {
        super .onCreate(bundle);
        setContentView(R.layout.activity_login_with_fb );
        fBhelper = App.getApp().getHelper();
        initView();
        startWebview();
    }

    @Override
    protected void onDestroy() {
        ((ViewGroup) mWebview . getParent()).removeView(mWebview);
        mWebview.destroy();
        super .onDestroy();
    }

    private class WebViewClass extends WebViewClient{
        LoginWithFB authWithFacebookActivity;

        private WebViewClass(LoginWithFB authWithFacebookActivity) {
            this.authWithFacebookActivity = authWithFacebookActivity;
        }

        /**
         * The request-based overload is used on newer APIs and the String overload on older ones.
         * Both go through handleUrl so the behaviour matches.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view,request.getUrl().toString());
        }

        @SuppressWarnings("deprecation" )
        @RequiresApi(api = 16)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(view,url);
        }

        @RequiresApi(api = 16)
        private boolean handleUrl(WebView view, String url) {
            // The store link opens in the market app. The method still returns true. Without a
            // market app the WebView loads the web store page instead.
            if(url.contains("play.google.com/store/apps/details?id=com.instagram.android"))
            {
                // Open the Instagram app page in the Play Store instead
                Log.e(TAG, "first_if");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("market://details?id=com.instagram.android" ));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    view.loadUrl(url);
                }
                Log.e(TAG, "play.google.com/store/apps/details?id=com.instagram.android");
            }

            else if (url.contains("https://m.facebook.com/v2.2/dialog/oauth?channel" )) {
                // Redirect the Facebook dialog to the Instagram login page
                view.loadUrl("https://www.instagram.com/accounts/login/" );

                // Returning false hands the original navigation back to the WebView after the
                // login page load was requested.
                return false;
            } else {

                // The method returns true at the end, so the WebView does not load the URL by
                // itself. That is why the URL is loaded here explicitly before its cookies are
                // read.
                view.loadUrl(url);

                // These are the cookies the CookieManager holds for this URL at this moment, set
                // by earlier responses, since the load just requested has not finished.
                String cooki = CookieManager.getInstance().getCookie(url);
                Log.e(TAG, "cookie received");

                // validateCookie decides whether the cookie string counts as a logged-in session.
                // Until it passes, the user keeps browsing.
                if (authWithFacebookActivity.fBhelper.validateCookie(cooki)) {

                    InstaProcess.extractSetCookieFb(cooki,LoginWithFB.this);
                    // Successfully loged in
                    // Stop loading the pages
                    view.stopLoading();
                    Log.e(TAG, "success");
                    // Stored as "true" under the key "value", which makes LoginActivity skip its
                    // form on its next start.
                    Helper.setStringPreference(LoginWithFB.this, "true", "value");
                    // Go to next activity
                    finish();
                    Intent intent = new Intent (authWithFacebookActivity.getApplicationContext(), UserList.class );
                    finish();
                    startActivity(intent);
                    // The slide animation matches the one the other screens use when opening
                    // UserList.
                    overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                }
            }
            return true;
        }

        @SuppressLint("NewApi")
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Load errors are only logged; the page and the progress toggle are left as they are.
            Log.e(TAG,"onReceivedError");

        }



    }



    private class WebChrome extends WebChromeClient {
        LoginWithFB authWithFacebookActivity = null;

        private WebChrome(LoginWithFB authWithFacebookActivity) {
            this.authWithFacebookActivity = authWithFacebookActivity;
        }

        @SuppressLint("WrongConstant")
        public void onProgressChanged(WebView view, int progress) {
            super .onProgressChanged(view, progress);
            // Any value under 100 counts as loading. For example, 40 shows the bar and hides the
            // page, and only 100 swaps them back.
            if(progress<100){
                authWithFacebookActivity.progressBar.setVisibility(view.VISIBLE);
                authWithFacebookActivity.mWebview.setVisibility(view.GONE);
            }else{
                authWithFacebookActivity.progressBar.setVisibility(view.GONE);
                authWithFacebookActivity.mWebview.setVisibility(view.VISIBLE);
            }
        }


    }
}
