/*
 * Listens for clipboard changes for as long as the service runs. When the first clip item's text
 * looks like an Instagram web link, it fetches that page asynchronously and pulls the og:image
 * address out of the HTML with Source.getURL. It then launches FullImageActivity with that address
 * in the "StringURL" extra. The listener is added in onCreate and removed in onDestroy, and both
 * use the clipboard field set in onCreate.
 */
package com.beltefen.forinstagrall;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.beltefen.forinstagrall.Utils.Source;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

/**
 * Watches the clipboard. When an Instagram link is copied, it reads that page's og:image picture
 * and opens FullImageActivity with it, so the picture can be downloaded.
 */
public class ClipService extends Service {

    /**
     * Set in onCreate before the listener is registered, so the listener can always read it.
     */
    private ClipboardManager clipboard;

    private final ClipboardManager.OnPrimaryClipChangedListener clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {
            ClipData clip = clipboard.getPrimaryClip();
            // Clips without text, such as a URI-only item, have null text and are ignored.
            if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
                return;
            }
            String link = clip.getItemAt(0).getText().toString().trim();
            if (link.startsWith("http") && link.contains("instagram.com/")) {
                showPicture(link);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.addPrimaryClipChangedListener(clipListener);
    }

    @Override
    public void onDestroy() {
        // Removing the listener stops it from firing after the service is destroyed.
        clipboard.removePrimaryClipChangedListener(clipListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void showPicture(String link) {
        new AsyncHttpClient().get(link, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                String picture = Source.getURL(responseString, "property=\"og:image\" content=\"([^\"]+)\"");
                // getURL returns "" when the page has no og:image tag, so such a page opens
                // nothing.
                if (!picture.isEmpty()) {
                    Intent i = new Intent(ClipService.this, FullImageActivity.class);
                    i.putExtra("StringURL", picture);
                    // Needed because a Service has no activity task of its own to start the screen
                    // in.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Failures, such as a non-2xx status or a network error, are only logged and
                // nothing is shown to the user.
                Log.e("ClipService", "No picture at " + link);
            }
        });
    }
}
