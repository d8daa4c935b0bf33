/*
 * Lists favourite radio stations and opens the chosen one in ActivityOpenChannel. onCreate
 * attaches an empty AdapterChannel, loads the banner ad and sets the click listener.
 * displayFavoritesFromDatabase then joins favorite_radios with both the channels and trending
 * tables and fills the adapter. Each Channel is built with "channel" or "trending" as its last
 * constructor argument, depending on which table it came from, and that value is forwarded to the
 * player screen.
 */
package com.fendano.sudannewspapers;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.fendano.sudannewspapers.classes.AdapterChannel;
import com.fendano.sudannewspapers.classes.Channel;

import java.util.ArrayList;

public class ActivityFavoritesRadios extends AppCompatActivity {
    private ArrayList<Channel> mChannels;
    private long mUserId = 0;

    /**
     * Shared between the click listener and displayFavoritesFromDatabase, which clears and refills
     * it.
     */
    private AdapterChannel mAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites_radios);

        mUserId = MyHelper.getUserId(this);

        mChannels = new ArrayList<Channel>();

        ListView channelsList = findViewById(R.id.list);

        // Create a new adapter that takes an empty list of channels as input
        mAdapter = new AdapterChannel(this, new ArrayList<Channel>());

        channelsList.setAdapter(mAdapter);

        loadBannerAd();

        channelsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Channel channel = mAdapter.getItem(position);
                Intent channelIntent = new Intent(getApplicationContext(), ActivityOpenChannel.class);
                // FROM is always "main" here, whichever table the station came from.
                channelIntent.putExtra("FROM", "main");
                channelIntent.putExtra("NAME", channel.getName());
                channelIntent.putExtra("URL", channel.getUrl());
                channelIntent.putExtra("IMAGE", channel.getImage());
                // RADIO forwards the table tag that the Channel received in
                // displayFavoritesFromDatabase.
                channelIntent.putExtra("RADIO", channel.getRadio());
                channelIntent.putExtra("ID", channel.getId());
                startActivity(channelIntent);
            }
        });


        // Runs after setAdapter because it clears and fills mAdapter, which must already exist.
        displayFavoritesFromDatabase();

    }


    /**
     * Reloads favourites from scratch, with all matching channels rows first and then all matching
     * trending rows. A favourite id that matches a row in both tables therefore appears twice.
     */
    private void displayFavoritesFromDatabase() {

        // Database
        AssetsDBHelper dbHelper  = new AssetsDBHelper(ActivityFavoritesRadios.this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Clearing both lists first means a repeated call never stacks old entries under new ones.
        mChannels.clear();
        mAdapter.clear();

        // The implicit join keeps only the rows whose id appears as a channel_id in
        // favorite_radios.
        String selectFavChannels = "SELECT * FROM channels, favorite_radios WHERE id=channel_id";
        String selectFavTrending = "SELECT * FROM trending, favorite_radios WHERE id=channel_id";
        Cursor channelsCursor = db.rawQuery(selectFavChannels, null);
        // Both cursors are opened before the try, so the finally block can close both.
        Cursor trendingCursor = db.rawQuery(selectFavTrending, null);

        try {

            while(channelsCursor.moveToNext()) {
                String name = channelsCursor.getString(channelsCursor.getColumnIndex("name"));
                String url = channelsCursor.getString(channelsCursor.getColumnIndex("url"));
                String image = channelsCursor.getString(channelsCursor.getColumnIndex("image"));
                int id = channelsCursor.getInt(channelsCursor.getColumnIndex("id"));
                // The tag "channel" marks rows read from the channels table.
                mChannels.add(new Channel(id, name, url, image, "channel"));
            }
            while (trendingCursor.moveToNext()) {
                String name = trendingCursor.getString(trendingCursor.getColumnIndex("name"));
                String url = trendingCursor.getString(trendingCursor.getColumnIndex("url"));
                String image = trendingCursor.getString(trendingCursor.getColumnIndex("image"));
                int id = trendingCursor.getInt(trendingCursor.getColumnIndex("id"));
                // The tag "trending" marks rows read from the trending table.
                mChannels.add(new Channel(id, name, url, image, "trending"));
            }
        } finally {
            // This will close the cursor if we have finish with it,
            // to make sure we will not have a leak
            channelsCursor.close();
            trendingCursor.close();
            // The database is closed only after both cursors, since the cursors read from it.
            db.close();
            // Update the UI with the new favorites
            mAdapter.addAll(mChannels);
        }

    }

    public void loadBannerAd() {
        String bannerId = MyHelper.getBannerId(ActivityFavoritesRadios.this);
        // An empty banner id means no ad view is created or requested.
        if (!bannerId.equals("")) {
            FrameLayout adBannerFrame = findViewById(R.id.favoBannerFrame);
            AdView adView = new AdView(ActivityFavoritesRadios.this);
            // The size and unit id must be set before loadAd is called.
            adView.setAdSize(getAdSize());
            adView.setAdUnitId(bannerId);

            adBannerFrame.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

        }

    }
    public AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Pixels divided by density gives dp. For example, 720 px at density 2.0 gives 360 dp.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(ActivityFavoritesRadios.this, adWidth);
    }
}
