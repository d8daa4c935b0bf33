/*
 * Shows the web page named by the LINK extra in a WebView, titled with NAME, and keeps a favorites
 * row keyed by the ID extra. The page is loaded only if a connected network is found at creation;
 * otherwise only a toast appears and webView stays null. The back key and the app-bar home button
 * first step back through the page history and only then leave, showing the shared interstitial on
 * every second exit. The app-bar menu toggles the favorite and shares an app link.
 */
package com.fendano.sudannewspapers;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class ActivityOpenWebsite extends AppCompatActivity {

    private String mWebsiteUrl = "";
    private String mWebsiteName = "";
    private int mId = 0;
    private WebView webView;
    // interstitial
    private InterstitialAd mInterstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_website);
        mWebsiteUrl = getIntent().getStringExtra("LINK");
        mWebsiteName = getIntent().getStringExtra("NAME");
        mId = getIntent().getIntExtra("ID", 0);
        setTitle(mWebsiteName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The anonymous WebViewClient below captures this variable, which Java allows because it
        // is never reassigned.
        View loadingIndicator = findViewById(R.id.about_loading_indicator);

        // load ad
        loadInterstitial();

        // Set up the network to access the URL
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and the check below covers
        // that case.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Check if there is a network connection to fetch data
        if (networkInfo != null && networkInfo.isConnected()) {
            webView = findViewById(R.id.about_webview);
            webView.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // show the loading indicator while the page loads
                    loadingIndicator.setVisibility(View.VISIBLE);
                }
                @Override
                public void onPageFinished(WebView view, String url) {
                    loadingIndicator.setVisibility(View.GONE);
                }
            });
            // Because a WebViewClient is set, links the user follows open inside this WebView and
            // add to its history.
            webView.loadUrl(mWebsiteUrl);
            webView.getSettings().setJavaScriptEnabled(true);
        } else {
            Toast.makeText(this, "No internet connection", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // History is used first. The ad logic and finish run only when there is no earlier page or
        // the WebView was never created.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            if (webView != null) {
                webView.stopLoading();
            }

            // if Interstitial loaded, show it
            if (MyHelper.getAdCount(this) >= 1){
                MyHelper.updateAdCount(this, 0);
                if (mInterstitial != null && mInterstitial.isLoaded()) {
                    mInterstitial.show();
                }
            }else{
                MyHelper.updateAdCount(this, 1);
            }

            finish();
        }
    }
    // creates a menu in the app bar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate the menu
        getMenuInflater().inflate(R.menu.share_btns, menu);

        // The star icon is chosen from the database each time the menu is built.
        if(inFavorite()){
            menu.findItem(R.id.favorite).setIcon(R.drawable.grade_accent);
        }else{
            menu.findItem(R.id.favorite).setIcon(R.drawable.grade_white);
        }
        // return true to show the menu
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // get the id of the clicked button
        int id = item.getItemId();

        switch (id){
            // back
            case android.R.id.home:
                // Home goes through onBackPressed, so it also steps back through the web history
                // before leaving.
                onBackPressed();
                return true;
            // Share
            case R.id.share:
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareBody = "حمل تطبيق  \n " + getString(R.string.app_name) + MyHelper.getAppLink(this);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "share via  "));
                return true;
            // Add to favorite Or delete favorite
            case R.id.favorite:
                // Reads the current state before toggling it. The item's icon is changed directly
                // instead of rebuilding the menu.
                if(inFavorite()){
                    deleteFavorite();
                    item.setIcon(R.drawable.grade_white);
                    Toast.makeText(this, "تم الحذف من المفضلة" , Toast.LENGTH_SHORT).show();
                }else {
                    addFavorite();
                    item.setIcon(R.drawable.grade_accent);
                    Toast.makeText(this, "تمت الاضافة للمفضلة", Toast.LENGTH_SHORT).show();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);

    }
    /*
     * Add Website to database as favorite
     *
     */
    private boolean addFavorite(){
        AssetsDBHelper dbHelper = new AssetsDBHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The id is joined into the text, while name and link are bound as ? parameters. mId 4
        // gives VALUES (4, ?, ?), with the two strings filled in by SQLite. Stepping the cursor
        // below is what runs the statement.
        String SQL = "INSERT INTO favorites (id, name, link) VALUES ("
                + mId + ", ?, ?)";

        Cursor cursor = db.rawQuery(SQL, new String[]{ String.valueOf(mWebsiteName), String.valueOf(mWebsiteUrl) });
        try {
            while (cursor.moveToNext()) { /* DO NOTHING NEED CURSOR TO MOVE*/ }
        } finally {
            cursor.close();
            db.close();
        }
        return true;
    }
    /*
     * Delete Website from favorite list in database
     *
     */
    private boolean deleteFavorite(){
        AssetsDBHelper dbHelper = new AssetsDBHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Removes every favorites row with this id; the loop below exists only to make the
        // statement run. The return value is always true.
        String SQL = "DELETE FROM favorites WHERE id=" + mId;

        Cursor cursor = db.rawQuery(SQL, null);
        try {
            while (cursor.moveToNext()) { /* DO NOTHING NEED CURSOR TO MOVE*/ }
        } finally {
            cursor.close();
            db.close();
        }
        return true;
    }

    private boolean inFavorite(){
        AssetsDBHelper dbHelper = new AssetsDBHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Boolean exist = false;

        // Any matching row counts. An ID extra that was missing arrives as 0 and is looked up like
        // any other id.
        String SQL = "SELECT * FROM favorites WHERE id=" + mId;

        Cursor cursor = db.rawQuery(SQL, null);
        try {
            while (cursor.moveToNext()) { exist = true; }
        } finally {
            cursor.close();
            db.close();
        }
        return exist;
    }
    /**
     * Load Interstitial Ad
     */
    public void loadInterstitial(){
        // An empty id leaves mInterstitial null, and onBackPressed checks for that before showing.
        String id = MyHelper.getInterstitialId(this);
        if(!id.equals("")){
            mInterstitial = new InterstitialAd(this);
            mInterstitial.setAdUnitId(id);
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitial.loadAd(adRequest);
        }
    }
}
