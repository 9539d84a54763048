/*
 * Reads the username and userid extras, shows a grid backed by storyUrls, and fills it once from a
 * background GetStories task that calls InstaProcess.getStories. The adapter wraps the same list
 * that the click listener indexes, so adding results through the adapter keeps both in step. Any
 * failure, including having no session, ends as an empty list and the no_story toast.
 */
package com.beltefen.forinstagrall;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * Shows the story pictures of the "userid" extra. Tapping one opens ImageActivity with its "url"
 * and the "username".
 */
public class StoryActivity extends AppCompatActivity {

    ArrayList<String> storyUrls = new ArrayList<>();
    ArrayAdapter<String> mAdapter;
    String username, userid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story);
        username = getIntent().getStringExtra("username");
        userid = getIntent().getStringExtra("userid");
        setTitle(username);

        GridView grid = (GridView) findViewById(R.id.story_grid);
        // Layout resource 0 is fine here because getView is overridden and never inflates a
        // layout; each cell is a plain ImageView.
        mAdapter = new ArrayAdapter<String>(this, 0, storyUrls) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled cells are reused, and Glide replaces whatever image the reused view was
                // showing.
                ImageView image = convertView != null ? (ImageView) convertView : new ImageView(getContext());
                // Each cell is 400 pixels high and spans the full column width.
                image.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Glide.with(StoryActivity.this).load(getItem(position)).into(image);
                return image;
            }
        };
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(StoryActivity.this, ImageActivity.class);
                // The position indexes storyUrls directly, which is correct because the adapter
                // holds that same list.
                i.putExtra("url", storyUrls.get(position));
                i.putExtra("username", username);
                startActivity(i);
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
            }
        });

        new GetStories().execute();
    }

    private class GetStories extends AsyncTask<String, String, ArrayList<String>> {

        @Override
        protected ArrayList<String> doInBackground(String... args) {
            try {
                // Runs on the worker thread because getStories blocks on the network.
                return InstaProcess.getStories(userid);
            } catch (Exception e) {
                e.printStackTrace();
                // Returning an empty list makes any failure look like "no story" to the user.
                return new ArrayList<>();
            }
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            findViewById(R.id.progressbar).setVisibility(View.GONE);
            // addAll on the adapter appends to storyUrls and notifies the grid in one step.
            mAdapter.addAll(result);
            if (result.isEmpty())
                Helper.showToast(StoryActivity.this, getString(R.string.no_story), Toast.LENGTH_LONG);
        }
    }
}
