/*
 * Robolectric tests that drive InstaDp, FullImageActivity and ClipService against the local
 * Instagram server that StandInTest starts. Each test feeds in input by a click or a clipboard
 * change. It then polls with waitForStarted or waitForToast until the app's answer appears as a
 * started intent or a toast. The download test swaps in LegacyStorageRequest so that the queued
 * request records a file path, which it then checks.
 */
package com.beltefen.forinstagrall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.beltefen.forinstagrall.Utils.Source;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** Jobs 8 to 10: the profile picture, its download, and copied links. */
public class PictureTest extends StandInTest {

    /**
     * Application context used to get the download and clipboard services and, through its shadow,
     * the activities the app starts.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private static void tap(InstaDp screen, String input) {
        // Moving the clock two seconds on stops the app's repeat-tap guard from swallowing this
        // tap; the first test shows that guard drops a second tap within a second.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        screen.editText.setText(input);
        screen.paste.performClick();
    }

    @Test
    public void profilePictureOpensLargeAndErrorsAreSaid() throws Exception {
        InstaDp screen = Robolectric.setupActivity(InstaDp.class);
        tap(screen, "bob");
        // Clicked again with no clock change, so this tap should be dropped; that is checked once
        // the first intent has arrived.
        screen.paste.performClick();
        Intent full = waitForStarted();
        assertEquals(FullImageActivity.class.getName(), full.getComponent().getClassName());
        assertEquals("http://www.instagram.com/pic/s512x512/bob.jpg", full.getStringExtra("StringURL"));
        assertEquals("bob", full.getStringExtra("username"));
        // Runs anything the second click queued, so a start it caused would be seen by the null
        // check below.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("the second tap within a second is ignored", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        tap(screen, "http://www.instagram.com/carol/");
        assertEquals("http://www.instagram.com/pic/s512x512/carol.jpg", waitForStarted().getStringExtra("StringURL"));

        tap(screen, "nobody");
        waitForToast("No Users Found");
        // Checked without waiting, so the blank-input toast must appear on the click itself,
        // before any request.
        tap(screen, " ");
        assertEquals("Please Enter Username!", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The app targets SDK 23, so a phone gives it legacy storage, where DownloadManager takes any
     * public folder; Robolectric's own request shadow allows only the standard ones from SDK 29.
     */
    @Implements(DownloadManager.Request.class)
    public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
        /**
         * Robolectric fills this with the Request being shadowed, so the destination is set on the
         * real object that shadowOf(request) reads back.
         */
        @RealObject
        DownloadManager.Request request;

        @Implementation
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            File folder = Environment.getExternalStoragePublicDirectory(dirType);
            // Makes the public folder so the destination's parent exists.
            folder.mkdirs();
            return request.setDestinationUri(Uri.fromFile(new File(folder, subPath)));
        }
    }

    @Test
    @Config(shadows = LegacyStorageRequest.class)
    public void downloadIsQueuedIntoTheFolderUnderTheUsername() {
        Intent intent = new Intent(app, FullImageActivity.class)
                .putExtra("StringURL", "http://www.instagram.com/pic/s512x512/bob.jpg").putExtra("username", "bob");
        FullImageActivity screen = Robolectric.buildActivity(FullImageActivity.class, intent).setup().get();
        screen.downloadBtn.performClick();

        assertEquals("Download Started", ShadowToast.getTextOfLatestToast());
        // Index 0 is the first request enqueued in this test.
        DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
        assertEquals("http://www.instagram.com/pic/s512x512/bob.jpg", shadowOf(request).getUri().toString());
        // The file goes into an InstaUtility folder, and its name starts with the username joined
        // by a plus sign.
        assertTrue(shadowOf(request).getDestination().getPath().contains("/InstaUtility/bob+InstaUtility_"));
    }

    @Test
    public void copiedInstagramLinkOpensItsPicture() throws Exception {
        Robolectric.setupService(ClipService.class);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);

        clipboard.setPrimaryClip(ClipData.newPlainText("", "hello"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        clipboard.setPrimaryClip(ClipData.newPlainText("", "http://www.instagram.com/carol/"));
        Intent full = waitForStarted();
        assertEquals(FullImageActivity.class.getName(), full.getComponent().getClassName());
        // The clipboard path gives the 150x150 address, unlike the 512x512 one from the paste
        // button.
        assertEquals("http://www.instagram.com/pic/s150x150/carol.jpg", full.getStringExtra("StringURL"));
        // The start must carry FLAG_ACTIVITY_NEW_TASK because it comes from a service, which has
        // no task of its own.
        assertTrue((full.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void getUrlGivesEmptyWhenNothingMatches() {
        // When the pattern finds no match, the result is an empty string rather than null.
        assertEquals("", Source.getURL("<html></html>", "property=\"og:image\" content=\"([^\"]+)\""));
    }
}
