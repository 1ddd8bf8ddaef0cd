/*
 * Shows a list of recommended apps fetched from a server, leaves out those already installed, and
 * opens the store page for a tapped entry. onCreate sets up a Volley request queue and an image
 * loader with a small in-memory bitmap cache, attaches the inner adapter to the list, then calls
 * loadMoreApps. That task fetches JSON off the main thread, and back on the main thread setupData
 * rebuilds mApps before the adapter is notified. The adapter and the click handler both index
 * mApps by list position. onDestroy stops the request queue that the image loader uses.
 */
package net.ralnovik.base.recommendation;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.Collections;

import net.ralnovik.lock4whatsapp.utils.Utils;
import net.ralnovik.base.R;
import net.ralnovik.lock4whatsapp.app.BaseActivity;

public class MoreAppActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
    public static final String TAG = "more";
    private ContentLoadingProgressBar mProgressBar;
    private MoreAppAdapter mMoreAppAdapter;
    /**
     * List positions equal indices here: getView, getCount and onItemClick all read this list
     * directly, so its contents and the adapter's count must change together.
     */
    private ArrayList<RecommendationApp> mApps;
    /**
     * Loads icons through mRequestQueue and is handed to each NetworkImageView in getView.
     */
    private ImageLoader mImageLoader;
    private RequestQueue mRequestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bb_activity_more_app);

        initToolbar();

        mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache()
        {
            // With the default sizeOf, LruCache counts entries, so at most 10 bitmaps are kept;
            // adding an eleventh URL evicts the least recently used one.
            private final LruCache<String, Bitmap>
                    mCache =
                    new LruCache<String, Bitmap>(10);

            @Override
            public void putBitmap(String url, Bitmap bitmap)
            {
                mCache.put(url, bitmap);
            }

            @Override
            public Bitmap getBitmap(String url)
            {
                return mCache.get(url);
            }
        });
        // Shown in onPreExecute and hidden in onPostExecute of the load task.
        mProgressBar = (ContentLoadingProgressBar) findViewById(R.id.progress_bar);

        mApps = new ArrayList<RecommendationApp>();
        mMoreAppAdapter = new MoreAppAdapter();
        ListView listView = (ListView) findViewById(R.id.list_view);
        // If the layout has no list_view, nothing is attached, but the load still runs and fills
        // mApps.
        if (listView != null) {
            listView.setAdapter(mMoreAppAdapter);
            listView.setOnItemClickListener(this);
        }
        // Runs after the adapter is attached, so the notifyDataSetChanged at the end of the load
        // reaches the list.
        loadMoreApps();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops the queue's dispatchers, so icon requests still pending are not delivered after
        // the activity is gone.
        mRequestQueue.stop();
    }

    private void initToolbar()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.nb_more_apps);
            // The up arrow sends android.R.id.home, which onOptionsItemSelected handles by
            // finishing.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Fetches on a pool thread, then fills mApps and refreshes the list on the main thread, where
     * the adapter reads mApps.
     * executeOnExecutor lets this run alongside other AsyncTasks instead of queuing behind them.
     */
    private void loadMoreApps()
    {
        new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... params)
            {
                // Whatever comes back, null or empty included, goes to setupData, which leaves the
                // list unchanged in those cases.
                return Utils.fetchUrl("http://backend.example/lock4whatsapp/get_more_apps");
            }

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                mProgressBar.show();
            }

            @Override
            protected void onPostExecute(String json)
            {
                // mApps changes here, on the main thread, just before the adapter is told.
                setupData(json);
                mProgressBar.hide();
                mMoreAppAdapter.notifyDataSetChanged();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Replaces mApps with the parsed apps that are not installed, sorted by index. Empty, null or
     * malformed json leaves the current list as it was; a response with no apps leaves it empty.
     */
    private void setupData(String json)
    {
        if (!TextUtils.isEmpty(json)) {
            Gson gson = new Gson();
            RecommendationApp.Response response;
            try {
                response = gson.fromJson(json, RecommendationApp.Response.class);
            } catch (JsonParseException e) {
                e.printStackTrace();
                return;
            }
            // Clearing only after a successful parse keeps the earlier list if the body was empty
            // or malformed.
            mApps.clear();
            // A parse that yields no object or no apps array still passes the clear above, leaving
            // mApps empty.
            if (response != null && response.recommendationApps != null) {
                for (RecommendationApp app : response.recommendationApps) {
                    if (!ifAppInstalled(app.packageName)) {
                        mApps.add(app);
                    }
                }
                // Orders by ascending index through compareTo; apps with indices 3, 1, 2 end up as
                // 1, 2, 3. The sort is stable, so equal indices keep their response order.
                Collections.sort(mApps);
            }
        }
    }

    private boolean ifAppInstalled(String packageName)
    {
        boolean installed = false;
        try {
            // Throws NameNotFoundException when no such package exists; installed then stays false
            // and the app is kept in the list.
            getPackageManager().getApplicationInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return installed;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Position maps straight to mApps, which matches what the adapter showed at that position.
        RecommendationApp app = mApps.get(position);
        try {
            // If no activity handles the market scheme, startActivity throws and the toast below
            // is shown instead.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.packageName));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(MoreAppActivity.this, R.string.bb_google_play_not_installed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the outer mApps directly; the click handler also uses mApps by position rather than
     * getItem or getItemId.
     */
    private class MoreAppAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return mApps.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled row still shows an earlier app, so icon, name and intro are all set again
            // below on every call.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.bb_item_more_app, parent, false);
            }
            NetworkImageView icon = (NetworkImageView) convertView.findViewById(R.id.image_app_icon);
            TextView appName = (TextView) convertView.findViewById(R.id.text_app_name);
            TextView intro = (TextView) convertView.findViewById(R.id.text_intro);

            RecommendationApp app = mApps.get(position);
            Log.d(TAG, "getView: " + app.packageName + " " + app.appName + " " + app.iconURL);

            // The image loader checks the LRU cache first and only requests URLs it does not hold.
            icon.setImageUrl(app.iconURL, mImageLoader);
            appName.setText(app.appName);
            intro.setText(app.appIntro);
            return convertView;
        }
    }
}
