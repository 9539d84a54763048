/*
 * Robolectric tests for the home list, search, story grid and picture screen. Each test first logs
 * in as alice, which sets the static InstaProcess session. It then builds the real activity and
 * waits with the inherited waitFor or waitForToast helpers for the background task to finish. It
 * idles the main looper before touching views. Started screens are checked through the application
 * shadow's queue of started intents, which are read oldest first.
 */
package com.beltefen.forinstagrall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Jobs 4 to 7: home, search, a user's stories and the story picture. */
public class BrowseTest extends StandInTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void logInAsAlice() throws Exception {
        // If login does not return "true", every test in this class fails at setup.
        assertEquals("true", InstaProcess.login("alice", "alice-pass"));
    }

    private static Intent started(Class<?> screen) {
        // Takes the oldest intent not yet read, so the checks must follow the order in which the
        // activities were started.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void homeListsFollowedUsersWithStoriesAndOpensThem() throws Exception {
        UserList home = Robolectric.buildActivity(UserList.class).setup().visible().get();
        // The list is filled by a background task, so the test polls until both users have
        // arrived.
        waitFor(() -> home.mAdapter.getItemCount() == 2);
        // Idling lets RecyclerView lay out the new rows, so findViewHolderForAdapterPosition can
        // find row 0.
        shadowOf(Looper.getMainLooper()).idle();
        View row = home.mRecyclerView.findViewHolderForAdapterPosition(0).itemView;

        // Tapping the picture shows the overlay without starting any activity.
        row.findViewById(R.id.img_user).performClick();
        assertTrue(home.imgUserBig.isShown());
        // The first Back only hides the overlay; the screen must not finish.
        home.onBackPressed();
        assertFalse(home.imgUserBig.isShown());
        assertFalse(home.isFinishing());

        row.performClick();
        Intent story = started(StoryActivity.class);
        assertEquals("bob", story.getStringExtra("username"));
        // Row 0 must be bob, with the id "2" taken from his pk.
        assertEquals("2", story.getStringExtra("userid"));

        shadowOf(home).clickMenuItem(R.id.action_search_user);
        started(SearchUserActivity.class);
        shadowOf(home).clickMenuItem(R.id.action_insta_dp);
        started(InstaDp.class);
    }

    @Test
    public void homeWithoutSessionSaysNoStory() throws Exception {
        // Clears only the cookie string, so the reels request fails and the screen must report
        // no_story.
        InstaProcess.setCookies(null);
        Robolectric.buildActivity(UserList.class).setup();
        waitForToast(app.getString(R.string.no_story));
    }

    @Test
    public void searchListsMatchesAndOpensTheirStories() throws Exception {
        SearchUserActivity search = Robolectric.buildActivity(SearchUserActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(search).clickMenuItem(R.id.action_done);
        assertEquals(View.GONE, search.progressbar.getVisibility());

        // setQuery with submit set to true runs a search; "nobody" matches no one and must end in
        // the no_story toast.
        search.searchViewAndroidActionBar.setQuery("nobody", true);
        waitForToast(app.getString(R.string.no_story));

        // A search for "King" must give exactly one match, carol.
        search.searchViewAndroidActionBar.setQuery("King", true);
        waitFor(() -> search.mAdapter.getItemCount() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        search.mRecyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("carol", started(StoryActivity.class).getStringExtra("username"));

        // The shown list changes only when the main thread takes the new results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        search.searchViewAndroidActionBar.setQuery("nobody", true);
        assertEquals(1, search.searchUserList.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, search.mAdapter.getItemCount());
    }

    @Test
    public void storiesShowAndOpenTheirPicture() throws Exception {
        Intent intent = new Intent(app, StoryActivity.class).putExtra("username", "bob").putExtra("userid", "2");
        StoryActivity stories = Robolectric.buildActivity(StoryActivity.class, intent).setup().visible().get();
        // getCount on the ArrayAdapter is the size of storyUrls, which must be bob's two stories.
        waitFor(() -> stories.mAdapter.getCount() == 2);

        GridView grid = stories.findViewById(R.id.story_grid);
        // Position 1 picks the second story; a null view works because the click listener uses
        // only the position.
        grid.performItemClick(null, 1, 1);
        Intent picture = started(ImageActivity.class);
        // The url extra must be the second story's display_url exactly as fetched.
        assertEquals("http://www.instagram.com/pic/s360x640/102.jpg", picture.getStringExtra("url"));
        assertEquals("bob", picture.getStringExtra("username"));
    }

    private static ImageActivity picture(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageActivity.class)
                .putExtra("url", url).putExtra("username", "bob");
        return Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
    }

    private static Intent chosen() {
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void pictureIsSavedSharedAndReposted() throws Exception {
        // Saving needs external storage, so the shadow reports it as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ImageActivity image = picture("http://www.instagram.com/pic/s360x640/101.jpg");
        // The picture loads in the background, so the buttons are pressed only after the bitmap
        // exists.
        waitFor(() -> image.bitmap != null);

        image.txtDownload.performClick();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // The saved file is found through the media scanner shadow, which records the paths that
        // ImageActivity asked it to scan.
        File saved = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "InstaUtility"), saved.getParentFile());
        // The file must sit in the InstaUtility folder, start with "storysaver+" and be non-empty.
        assertTrue(saved.getName().startsWith("storysaver+") && saved.length() > 0);

        image.txtShare.performClick();
        Intent share = chosen();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared stream must point to a real, non-empty file.
        assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

        image.txtRepost.performClick();
        // The repost chooser must wrap an intent aimed at the Instagram app package.
        assertEquals("com.instagram.android", chosen().getPackage());
    }

    @Test
    public void pressesBeforeLoadingWaitAndTheThirdShowsTheAd() throws Exception {
        ImageActivity image = picture("http://www.instagram.com/pic/s360x640/999.jpg");
        // Pressed before any bitmap exists, so each press takes the waiting path and shows
        // wait_loading.
        image.txtDownload.performClick();
        assertEquals(app.getString(R.string.wait_loading), ShadowToast.getTextOfLatestToast());
        // Each waiting press increments counterValue in the myCounterValue preferences, and the
        // third press resets it to 0, the point at which the ad is shown.
        assertEquals(1, app.getSharedPreferences("myCounterValue", Context.MODE_PRIVATE).getInt("counterValue", -1));
        image.txtShare.performClick();
        assertEquals(2, app.getSharedPreferences("myCounterValue", Context.MODE_PRIVATE).getInt("counterValue", -1));
        image.txtRepost.performClick();
        assertEquals(0, app.getSharedPreferences("myCounterValue", Context.MODE_PRIVATE).getInt("counterValue", -1));
    }
}
