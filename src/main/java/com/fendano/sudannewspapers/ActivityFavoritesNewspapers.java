/*
 * Lists the user's favourite newspapers and opens the chosen one in ActivityOpenWebsite. onCreate
 * first loads the banner ad and attaches an empty AdapterWebsite to the ListView. It then reads
 * every row of the favorites table from the AssetsDBHelper database into mWebsites and copies that
 * list into the adapter in one step. Each tap turns the adapter item at that position into intent
 * extras for the website screen.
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
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.fendano.sudannewspapers.classes.AdapterWebsite;
import com.fendano.sudannewspapers.classes.Website;

import java.util.ArrayList;

public class ActivityFavoritesNewspapers extends AppCompatActivity {

    /**
     * Backs the ListView, so the click handler reads the tapped Website from it by position.
     */
    private AdapterWebsite mAdapter;
    private TextView mEmptyStateTextView;

    /**
     * Staging list that the cursor loop fills before the adapter receives everything in a single
     * addAll.
     */
    private ArrayList<Website> mWebsites;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites_newspapers);

        loadBannerAd();

        mEmptyStateTextView = findViewById(R.id.empty_view);

        mWebsites = new ArrayList<>();

        ListView websitesList = findViewById(R.id.list);
        // The adapter starts empty and is only filled after the database query below.
        mAdapter = new AdapterWebsite(ActivityFavoritesNewspapers.this, new ArrayList<Website>());
        websitesList.setAdapter(mAdapter);
        // The empty view is shown whenever the adapter has no items, for example when the
        // favorites table has no rows.
        websitesList.setEmptyView(mEmptyStateTextView);

        // Database
        AssetsDBHelper dbHelper  = new AssetsDBHelper(ActivityFavoritesNewspapers.this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String selectFavorites = "SELECT * FROM favorites";

        // The selection arguments are null because the query has no placeholders.
        Cursor cursor = db.rawQuery(selectFavorites, null);

        try {
            mWebsites.clear();
            mAdapter.clear();
            while (cursor.moveToNext()) {
                // Columns are looked up by name, so the column order of SELECT * does not matter,
                // but the table must have name, link and id columns.
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String url = cursor.getString(cursor.getColumnIndex("link"));
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                mWebsites.add(new Website(id, name, url));
            }
        } finally {
            // This will close the cursor if we have finish with it,
            // to make sure we will not have a leak
            cursor.close();
            db.close();
            // Because this runs in finally, rows read before a failure are still shown, and the
            // exception then propagates.
            mAdapter.addAll(mWebsites);
        }

        websitesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The extras keys NAME, LINK and ID are what the opened activity receives.
                Website website = mAdapter.getItem(position);
                Intent webIntent = new Intent(getBaseContext(), ActivityOpenWebsite.class);
                webIntent.putExtra("NAME", website.getNewspaperName());
                webIntent.putExtra("LINK", website.getLink());
                webIntent.putExtra("ID", website.getId());
                startActivity(webIntent);
            }
        });

    }

    public void loadBannerAd() {
        String bannerId = MyHelper.getBannerId(ActivityFavoritesNewspapers.this);
        // An empty banner id skips creating the AdView, so the frame stays empty.
        if (!bannerId.equals("")) {
            FrameLayout adBannerFrame = findViewById(R.id.favoritesBannerFrame);
            AdView adView = new AdView(ActivityFavoritesNewspapers.this);
            // The size and unit id are set before loadAd, which needs both.
            adView.setAdSize(getAdSize());
            adView.setAdUnitId(bannerId);

            adBannerFrame.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

        }

    }

    /**
     * Converts the display width from pixels to dp for an adaptive banner. For example, 1080 px at
     * density 2.625 gives 411.43, truncated by the int cast to 411 dp.
     */
    public AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(ActivityFavoritesNewspapers.this, adWidth);
    }

}
