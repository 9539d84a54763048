/*
 * Lets the user search accounts by name and open their stories. The query text is kept in
 * username_search as it changes. Submitting it or tapping the done action starts GetUserList,
 * which calls InstaProcess.searchUser off the main thread. The results replace the contents of
 * searchUserList, the list handed to the adapter, and notifyDataSetChanged redraws the rows.
 * Tapping a row opens StoryActivity with that row's username and user id. Back, Up and collapsing
 * the search view all go through onBackPressed, which hides the large profile image overlay, if it
 * is showing, instead of leaving.
 */
package com.beltefen.forinstagrall;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class SearchUserActivity extends AppCompatActivity {

    RecyclerView mRecyclerView;
    UserListAdapter mAdapter;
    LinearLayoutManager mLayoutManager;
    /**
     * Passed to the adapter and filled in place with clear and addAll. The row click reads
     * positions from it.
     */
    ArrayList<DataObject> searchUserList = new ArrayList<>();

    TextView txtUsername;
    Toolbar mToolbar;
    ImageView imgUserBig;
    ProgressBar progressbar;
    RelativeLayout viewLinear;
    SearchView searchViewAndroidActionBar;
    MenuItem searchViewItem;
    /**
     * Starts empty, so submit and done do nothing until text is typed.
     */
    String username_search = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From KitKat on, the window may draw past the screen limits and behind a translucent
        // navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        setContentView(R.layout.activity_search_user);
        initView();
    }

    private void initView() {

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        txtUsername = (TextView) findViewById(R.id.txt_username);
        imgUserBig = (ImageView) findViewById(R.id.img_user_profile);
        viewLinear = (RelativeLayout) findViewById(R.id.activity_main);
        progressbar = (ProgressBar) findViewById(R.id.progressbar);

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_user_list);
        // Marks the RecyclerView's own size as not depending on its items, so updates do not
        // resize it.
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new UserListAdapter(this, searchUserList, imgUserBig, viewLinear, txtUsername);
        mRecyclerView.setAdapter(mAdapter);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The listener is set again on every resume, replacing the earlier one. position indexes
        // searchUserList, the list given to the adapter.
        mAdapter.setOnItemClickListener(new UserListAdapter.MyClickListener() {
            @Override
            public void onItemClick(int position, View v) {

                // The overlay is hidden before the stories open, so it is closed on return.
                if (imgUserBig.isShown()) {
                    viewLinear.setVisibility(View.GONE);
                }

                Intent i = new Intent(SearchUserActivity.this, StoryActivity.class);
                i.putExtra("username", searchUserList.get(position).getmUsername());
                i.putExtra("userid", searchUserList.get(position).getmUserid());
                startActivity(i);
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);

        searchViewItem = menu.findItem(R.id.action_search);

        // Expanding the item at creation opens the search field as soon as the screen appears.
        searchViewItem.expandActionView();

        searchViewAndroidActionBar = (SearchView) MenuItemCompat.getActionView(searchViewItem);

        searchViewAndroidActionBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The search uses username_search, which onQueryTextChange keeps in step, rather
                // than the query argument.
                searchViewAndroidActionBar.clearFocus();
                if (username_search.length() > 0) {
                    new GetUserList().execute();
                }

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                username_search = newText;
                // Returning false leaves the default handling to the SearchView.
                return false;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchViewItem, new SearchViewHandle());

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up goes through onBackPressed, so while the overlay shows it only hides the
                // overlay.
                onBackPressed();
                return true;
            case R.id.action_done:
                // Same guard and call as the keyboard submit: an empty query starts no search.
                if (username_search.length() > 0) {
                    searchViewAndroidActionBar.clearFocus();
                    new GetUserList().execute();
                }
                return true;
            default:

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // isShown is true only if the image and all its ancestors are visible. So once viewLinear
        // is hidden, the next back press leaves the screen.
        if (imgUserBig.isShown()) {
            viewLinear.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    class SearchViewHandle implements MenuItemCompat.OnActionExpandListener {
        @Override
        public boolean onMenuItemActionExpand(final MenuItem item) {
            return true; // Return true to expand action view
        }

        @Override
        public boolean onMenuItemActionCollapse(final MenuItem item) {
            Log.e("SearchActivity", "Search Hide");
            // Returning false keeps the search view expanded. The collapse becomes a back press,
            // which either hides the overlay or leaves the activity.
            onBackPressed();
            return false;
        }
    }

    /**
     * The result string resp is set only when the search fails, and then holds the message shown.
     */
    private class GetUserList extends AsyncTask<String, String, String> {
        String resp;
        /**
         * Each task has its own list, so two searches never share a result list.
         */
        ArrayList<DataObject> found = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressbar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                // The results are collected here and copied into the adapter's list only in
                // onPostExecute, on the main thread. If searchUser throws, the list is emptied
                // there and the failure is shown instead of the "no story" toast.
                found.addAll(InstaProcess.searchUser(username_search));

            } catch (Exception e) {
                try {
                    e.printStackTrace();
                    resp = "Search failed";
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            return resp;
        }

        @Override
        protected void onPostExecute(String result) {
            progressbar.setVisibility(View.GONE);
            // Clearing before adding replaces the earlier results, and after a failed search it
            // leaves the list empty.
            searchUserList.clear();
            searchUserList.addAll(found);
            mAdapter.notifyDataSetChanged();
            // A failure message comes first; the no-story toast appears only for a successful
            // search with zero results.
            if (resp != null)
                Helper.showToast(SearchUserActivity.this, resp, Toast.LENGTH_LONG);
            else if (searchUserList.size() == 0)
                Helper.showToast(SearchUserActivity.this, getString(R.string.no_story), Toast.LENGTH_LONG);
        }
    }
}
