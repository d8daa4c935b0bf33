/*
 * Lists radio channels stored in the trending table of the asset database, refreshes that table
 * from a JSON server, and opens a tapped channel in ActivityOpenChannel. When the view is created,
 * it fetches if the saved time is over 300 seconds old, no banner id is stored or the table is
 * empty; otherwise it shows the stored rows. In either case it then starts another fetch. A parsed
 * reply replaces every trending row, saves the time, redisplays from the database and reloads the
 * banner. Network failures retry every five seconds, and all results return to the main thread
 * through mView.
 */
package com.fendano.sudannewspapers;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.fendano.sudannewspapers.classes.AdapterChannel;
import com.fendano.sudannewspapers.classes.Channel;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentInterRadios extends Fragment {

    /**
     * Root view inflated in onCreateView; every lookup, context and main-thread post goes through
     * it.
     */
    private View mView;
    private long mUserId = 0;

    private AdapterChannel mAdapter;
    private RelativeLayout mWaitLayout;

    /**
     * Buffer filled from the trending table, then copied into the adapter.
     */
    private ArrayList<Channel> mChannels;

    private String mUrl = "http://api.example/radioapps/trending/";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_inter_radios, container, false);

        mUserId = MyHelper.getUserId(mView.getContext());

        mChannels = new ArrayList<>();

        ListView listView = mView.findViewById(R.id.list);
        mAdapter = new AdapterChannel(mView.getContext(), new ArrayList<Channel>());
        listView.setAdapter(mAdapter);

        // Loaded from the banner id already stored, before any fetch; because loadBannerAd clears
        // the frame first, later loads replace this banner.
        loadBannerAd();

        mWaitLayout = mView.findViewById(R.id.waitLayout);
        mWaitLayout.setVisibility(View.GONE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Channel channel = mAdapter.getItem(position);
                Intent intent = new Intent(view.getContext(), ActivityOpenChannel.class);
                // Besides the channel's own fields, FROM carries the fixed value main.
                intent.putExtra("FROM", "main");
                intent.putExtra("NAME", channel.getName());
                intent.putExtra("URL", channel.getUrl());
                intent.putExtra("IMAGE", channel.getImage());
                intent.putExtra("RADIO", channel.getRadio());
                intent.putExtra("ID", channel.getId());
                startActivity(intent);
            }
        });

        // Both times are in seconds. Example: saved at 1000 and now 1400 gives 400 > 300, so a
        // fetch runs; now 1200 gives 200, so stored rows show, unless no banner id is stored or
        // the table is empty.
        long currtime = System.currentTimeMillis() / 1000;
        long lasttime = MyHelper.getLastTime(mView.getContext());
        String bannerId = MyHelper.getBannerId(mView.getContext());

        //get data from server
        if (currtime - lasttime > 300 || bannerId.equals("") || isDatabaseEmpty() ) { //every 5 minutes
            mWaitLayout.setVisibility(View.VISIBLE);
            getDataFromServer();
        } else {
            displayDataFromDatabase();
        }

        // Runs after either branch, so a request goes out on every view creation, even right after
        // stored rows were shown.
        getDataFromServer();

        return mView;
    }

    /**
     * Shows the wait layout and posts user_id as multipart form data to mUrl asynchronously;
     * OkHttp runs the callbacks on a background thread.
     */
    private void getDataFromServer() {
        mWaitLayout.setVisibility(View.VISIBLE);

        OkHttpClient client = new OkHttpClient();
        MultipartBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("user_id", mUserId + "")
                .build();
        Request request = new Request.Builder()
                .post(formBody)
                .url(mUrl)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // Tried again after 5 seconds, through the page's view: a page that is gone posts nothing.
                mView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Hidden just before the repeat call shows it again, so the layout stays
                        // up across retries.
                        mWaitLayout.setVisibility(View.GONE);
                        getDataFromServer();
                    }
                }, 5000);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read to a string here, off the main thread, because reading it
                // blocks on the network.
                final String responseBody = response.body().string();

                mView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWaitLayout.setVisibility(View.GONE);

                        try {
                            // Expects an object with a channels array. Each entry needs an int id
                            // and string name, url and image, and a missing or mistyped field
                            // throws JSONException.
                            JSONObject jsonResult = new JSONObject(responseBody);

                            JSONArray channelsArray = jsonResult.getJSONArray("channels");

                            // A reply without channels throws before this point, so the table
                            // stays intact. If an entry fails inside the loop, the table keeps
                            // only the rows added so far, the time is not saved and the screen is
                            // not redisplayed.
                            deleteAllChannels();

                            for (int i = 0; i < channelsArray.length(); i++) {
                                JSONObject channelObject = channelsArray.getJSONObject(i);
                                // Each call opens and closes its own connection, once per channel.
                                addChannel(
                                        channelObject.getInt("id"),
                                        channelObject.getString("name"),
                                        channelObject.getString("url"),
                                        channelObject.getString("image")
                                );
                            }

                            // the list counts as fresh once all its rows are stored
                            long currtime = System.currentTimeMillis() / 1000;

                            MyHelper.saveLastTime(mView.getContext(), currtime);

                            // The list is rebuilt from the table just written, not from the parsed
                            // JSON, and the banner is then reloaded.
                            displayDataFromDatabase();

                            loadBannerAd();

                        } catch(JSONException e) {

                        }
                    }
                });
            }
        });
    }

    /**
     * Rebuilds the list from every trending row, reading columns by name and tagging each Channel
     * with the type trending.
     */
    private void displayDataFromDatabase() {
        AssetsDBHelper assetsDBHelper = new AssetsDBHelper(mView.getContext());
        SQLiteDatabase db = assetsDBHelper.getReadableDatabase();

        String statement = "SELECT * FROM trending";
        Cursor cursor = db.rawQuery(statement, null);

        try {
            String name;
            String url;
            String image;
            int id;
            mChannels.clear();
            // Both lists are emptied first, so rows are not appended to an earlier display.
            mAdapter.clear();

            while (cursor.moveToNext()) {
                name = cursor.getString(cursor.getColumnIndex("name"));
                url = cursor.getString(cursor.getColumnIndex("url"));
                image = cursor.getString(cursor.getColumnIndex("image"));
                id = cursor.getInt(cursor.getColumnIndex("id"));

                mChannels.add(new Channel(id, name, url, image,"trending"));
            }

        } finally {
            cursor.close();
            db.close();
            // Inside finally, so the adapter receives whatever rows were read even if reading
            // throws.
            mAdapter.addAll(mChannels);
        }
    }

    /**
     * Same count check as in ActivityRss, run on the trending table: true when the count is zero
     * or when no row comes back.
     */
    private boolean isDatabaseEmpty() {
        AssetsDBHelper assetsDBHelper = new AssetsDBHelper(mView.getContext());
        SQLiteDatabase db = assetsDBHelper.getReadableDatabase();

        boolean isEmpty = true;

        String statement = "SELECT count(*) count FROM trending";
        Cursor cursor = db.rawQuery(statement, null);

        try {
            while (cursor.moveToNext()) {
                isEmpty = cursor.getInt(0) == 0;
            }
        } finally {
            cursor.close();
            db.close();
        }

        return isEmpty;
    }

    private void deleteAllChannels() {
        AssetsDBHelper assetsDBHelper = new AssetsDBHelper(mView.getContext());
        SQLiteDatabase db = assetsDBHelper.getWritableDatabase();

        // A null where clause removes every row.
        db.delete("trending", null, null);

        if (db != null && db.isOpen()) {
            db.close();
        }
    }

    private void addChannel(int id, String name, String url, String image) {
        AssetsDBHelper assetsDBHelper = new AssetsDBHelper(mView.getContext());
        SQLiteDatabase db = assetsDBHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("name", name);
        values.put("url", url);
        values.put("image", image);

        try {
            db.insert("trending", null, values);
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    public void loadBannerAd() {
        String bannerId = MyHelper.getBannerId(mView.getContext());

        if (!bannerId.equals("")) {
            FrameLayout adContainerView = mView.findViewById(R.id.mainBannerFrame);
            // Cleared first so that repeated loads, on creation and after each fetch, leave a
            // single banner.
            adContainerView.removeAllViews();

            AdView bannerAdView = new AdView(mView.getContext());
            bannerAdView.setAdSize(getAdSize());
            bannerAdView.setAdUnitId(bannerId);
            adContainerView.addView(bannerAdView);

            // Start loading the ad.
            AdRequest adRequest = new AdRequest.Builder().build();
            bannerAdView.loadAd(adRequest);
        }
    }

    /**
     * Converts the display width from pixels to density-independent units for an anchored adaptive
     * banner; for example, 1080 px at density 2.625 gives 411, since the int cast truncates
     * 411.43. getActivity() must return an activity, so this needs the fragment attached.
     */
    public AdSize getAdSize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mView.getContext(), adWidth);
    }

    /**
     * Public entry that starts another fetch; a parsed reply rewrites the table and redisplays it.
     */
    public void refresh() {
        getDataFromServer();
    }

}
