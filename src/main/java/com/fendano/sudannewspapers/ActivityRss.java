/*
 * Shows the items of one site's RSS feed, whose address and name come from the launching intent,
 * and opens a tapped item in ActivityOpenWebsite. On creation it posts the stored user id to the
 * feed address. After a network failure it tries again every five seconds. A reply is buffered off
 * the main thread, then parsed on it into Website entries numbered from 1, and those entries
 * replace the adapter's contents. The wait layout is visible while a request is pending. Helpers
 * that count, clear and insert rows of a websites table in the asset database, and a banner ad
 * loader keyed on the stored banner id, are also kept here.
 */
package com.fendano.sudannewspapers;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.fendano.sudannewspapers.classes.AdapterWebsite;
import com.fendano.sudannewspapers.classes.Website;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ActivityRss extends AppCompatActivity {

    /**
     * Starts with its own empty list, separate from mWebsites, and only gets new entries after a
     * whole feed parses.
     */
    private AdapterWebsite mAdapter;
    private RelativeLayout mWaitLayout;
    /**
     * Sent as the user_id form field of every request; zero until onCreate reads it.
     */
    private long mUserId = 0;

    /**
     * Scratch list refilled on each parse, then copied into the adapter.
     */
    private ArrayList<Website> mWebsites;

    /**
     * Feed address, which onCreate sets to the LINK extra with /rss appended.
     */
    private String mWebsiteUrl = "";
    private String mWebsiteName = "";
    private int mId = 0;

    private String mUrl = "http://alsadda.net/rss";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rss);

        // A missing LINK extra makes this the text null/rss, since Java string concatenation
        // renders null that way.
        mWebsiteUrl = getIntent().getStringExtra("LINK") + "/rss";
        mWebsiteName = getIntent().getStringExtra("NAME");
        mId = getIntent().getIntExtra("ID", 0);

        setTitle(mWebsiteName);

        mUserId = MyHelper.getUserId(this);

        mWebsites = new ArrayList<>();

        ListView listView = findViewById(R.id.list);
        mAdapter = new AdapterWebsite(this, new ArrayList<Website>());
        listView.setAdapter(mAdapter);

        mWaitLayout = findViewById(R.id.waitLayout);
        // Hidden here; getDataFromServer shows it again before the request goes out.
        mWaitLayout.setVisibility(View.GONE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the tapped entry on under the same NAME, LINK and ID keys this activity
                // reads from its own intent.
                Website website = mAdapter.getItem(position);
                Intent intent = new Intent(view.getContext(), ActivityOpenWebsite.class);
                intent.putExtra("NAME", website.getNewspaperName());
                intent.putExtra("LINK", website.getLink());
                intent.putExtra("ID", website.getId());
                startActivity(intent);
            }
        });

        //get data from server
        getDataFromServer();
    }

    /**
     * Posts user_id as multipart form data to mWebsiteUrl without blocking. OkHttp calls both
     * callbacks on a background thread, so all view work is handed back to the main thread.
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
                .url(mWebsiteUrl)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // tried again after 5 seconds
                mWaitLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Hidden just before the repeat call shows it again. Failures keep
                        // retrying every five seconds with no count kept.
                        mWaitLayout.setVisibility(View.GONE);
                        getDataFromServer();
                    }
                }, 5000);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // read whole here, off the main thread, which then parses it
                final InputStream responseBody = new ByteArrayInputStream(response.body().bytes());

                // Parsing and adapter updates run on the main thread, which reads only the
                // buffered bytes and never the network.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWaitLayout.setVisibility(View.GONE);

                        long currtime = System.currentTimeMillis() / 1000;

                        // Saved in seconds before parsing, so a reply that fails to parse still
                        // updates it. FragmentInterRadios compares this same saved time against
                        // its 300-second limit.
                        MyHelper.saveLastTime(getApplicationContext(), currtime);

                        try {
                            XmlPullParser parser;

                            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                            // With namespaces off, getName returns a prefixed tag such as a:link
                            // whole, so it does not match the plain names checked below.
                            factory.setNamespaceAware(false);

                            parser = factory.newPullParser();
                            parser.setInput(responseBody, "UTF-8");

                            int eventType = parser.getEventType();
                            int counter = 0;
                            // True between an item's start and end tags, so a title or link
                            // outside any item, such as the channel's own, is skipped.
                            boolean isEntered = false;
                            // one entry per item, with the title and link read inside it
                            String title = "";
                            String link = "";
                            mWebsites.clear();
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                if (eventType == XmlPullParser.START_TAG) {
                                    // Tag names compare case-insensitively, so ITEM or Item also
                                    // count.
                                    if (parser.getName().equalsIgnoreCase("item")) {
                                        isEntered = true;
                                    } else if (parser.getName().equalsIgnoreCase("title")) {
                                        if (isEntered) {
                                            // nextText returns the element's text and leaves the
                                            // parser on its end tag. It throws
                                            // XmlPullParserException if the element holds child
                                            // tags.
                                            title = parser.nextText();
                                        }
                                    } else if (parser.getName().equalsIgnoreCase("link")) {
                                        if (isEntered) {
                                            link = parser.nextText();
                                        }
                                    } else {
                                        //do nothing
                                    }
                                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equalsIgnoreCase("item")) {
                                    isEntered = false;
                                    // Ids run 1, 2, 3 in document order. For example, a feed with
                                    // two items yields Website(1, first title, first link), then
                                    // Website(2, second title, second link).
                                    counter++;
                                    mWebsites.add(new Website(counter, title, link));
                                    // Reset so an item lacking a title or link gets an empty
                                    // string instead of the previous item's value.
                                    title = "";
                                    link = "";
                                }

                                eventType = parser.next();

                            }
                            // Reached only when the whole document parsed. On either exception the
                            // adapter keeps its previous entries, while mWebsites may hold a
                            // partial list.
                            mAdapter.clear();
                            mAdapter.addAll(mWebsites);
                        } catch (XmlPullParserException x) {
                            Toast.makeText(getApplicationContext(), "Exception XML", Toast.LENGTH_LONG).show();
                        } catch (IOException io) {
                            Toast.makeText(getApplicationContext(), "Exception IO", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * The count query returns one row, so isEmpty ends true only when that count is zero; it also
     * stays true if no row comes back.
     */
    private boolean isDatabaseEmpty() {
        AssetsDBHelper assetsDBHelper = new AssetsDBHelper(this);
        SQLiteDatabase db = assetsDBHelper.getReadableDatabase();

        boolean isEmpty = true;

        String statement = "SELECT count(*) count FROM websites";
        Cursor cursor = db.rawQuery(statement, null);

        try {
            while (cursor.moveToNext()) {
                isEmpty = cursor.getInt(0) == 0;
            }
        } finally {
            // Cursor and connection are both closed even if reading throws.
            cursor.close();
            db.close();
        }

        return isEmpty;
    }


    private void deleteAllWebsites() {
        AssetsDBHelper assetsDBHelper = new AssetsDBHelper(this);
        SQLiteDatabase db = assetsDBHelper.getWritableDatabase();

        // A null where clause deletes every row of websites.
        db.delete("websites", null, null);

        if (db != null && db.isOpen()) {
            db.close();
        }
    }

    /**
     * Opens and closes its own connection on each call, so inserting many rows reopens the
     * database once per row.
     */
    private void addWebsite(int id, String name, String link) {
        AssetsDBHelper assetsDBHelper = new AssetsDBHelper(this);
        SQLiteDatabase db = assetsDBHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("name", name);
        values.put("link", link);

        try {
            db.insert("websites", null, values);
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }


    /**
     * An empty stored banner id means no ad. Otherwise a SMART_BANNER AdView with that unit id is
     * added to mainBannerFrame and loaded with a default request.
     */
    public void loadBannerAd() {
        String bannerId = MyHelper.getBannerId(this);

        if (!bannerId.equals("")) {
            FrameLayout adContainerView = findViewById(R.id.mainBannerFrame);

            AdView bannerAdView = new AdView(this);
            bannerAdView.setAdSize(AdSize.SMART_BANNER);
            bannerAdView.setAdUnitId(bannerId);
            adContainerView.addView(bannerAdView);

            // Start loading the ad.
            AdRequest adRequest = new AdRequest.Builder().build();
            bannerAdView.loadAd(adRequest);
        }
    }


    /**
     * Public entry that starts another fetch; the wait layout shows again and a parsed reply
     * replaces the list.
     */
    public void refresh() {
        getDataFromServer();
    }

}
