/*
 * Loads the story users once in onCreate with GetStoryUsers, appends them to storyUserList and
 * refreshes UserListAdapter, which shares that list. The adapter also receives the overlay views:
 * imgUserBig, its container viewLinear and the name text. A tap on a profile picture therefore
 * enlarges it in place, and Back or a row tap hides the overlay again. A row tap passes the chosen
 * user's name and id to StoryActivity as extras. An empty or failed load shows the no_story toast.
 */
package com.beltefen.forinstagrall;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Home screen after login: the users whose stories the logged-in account sees. Tapping one opens
 * StoryActivity; the menu opens SearchUserActivity and InstaDp.
 */
public class UserList extends AppCompatActivity {

    RecyclerView mRecyclerView;
    UserListAdapter mAdapter;
    /**
     * Shared by reference with the adapter, so every change must be followed by
     * notifyDataSetChanged.
     */
    ArrayList<DataObject> storyUserList = new ArrayList<>();
    ImageView imgUserBig;
    /**
     * The container of imgUserBig; hiding it is what hides the large picture.
     */
    RelativeLayout viewLinear;
    ProgressBar progressbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        imgUserBig = (ImageView) findViewById(R.id.img_user_profile);
        viewLinear = (RelativeLayout) findViewById(R.id.activity_main);
        progressbar = (ProgressBar) findViewById(R.id.progressbar);

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_user_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Passing the overlay views lets a picture tap fill and show them without calling back
        // into this activity.
        mAdapter = new UserListAdapter(this, storyUserList, imgUserBig, viewLinear, (TextView) findViewById(R.id.txt_username));
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new UserListAdapter.MyClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // Hides any open overlay, so it is closed when the user returns from the story
                // screen.
                viewLinear.setVisibility(View.GONE);
                Intent i = new Intent(UserList.this, StoryActivity.class);
                // The position comes from getAdapterPosition in the adapter and indexes this same
                // list.
                i.putExtra("username", storyUserList.get(position).getmUsername());
                i.putExtra("userid", storyUserList.get(position).getmUserid());
                startActivity(i);
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
            }
        });

        new GetStoryUsers().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.user_list_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search_user:
                startActivity(new Intent(this, SearchUserActivity.class));
                return true;
            case R.id.action_insta_dp:
                startActivity(new Intent(this, InstaDp.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // The first Back closes the enlarged picture.
        if (imgUserBig.isShown()) {
            viewLinear.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    private class GetStoryUsers extends AsyncTask<String, String, ArrayList<DataObject>> {

        @Override
        protected ArrayList<DataObject> doInBackground(String... args) {
            try {
                // Runs on the worker thread because getStoryUsers blocks on the network.
                return InstaProcess.getStoryUsers();
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including a missing session, becomes an empty list, which
                // onPostExecute reports as no story.
                return new ArrayList<>();
            }
        }

        @Override
        protected void onPostExecute(ArrayList<DataObject> result) {
            progressbar.setVisibility(View.GONE);
            // The task runs once per onCreate, so the list starts empty and appending equals
            // replacing.
            storyUserList.addAll(result);
            mAdapter.notifyDataSetChanged();
            if (storyUserList.isEmpty())
                Helper.showToast(UserList.this, getString(R.string.no_story), Toast.LENGTH_LONG);
        }
    }
}
