/*
 * Lists newspaper sites kept in the local websites table and refreshes both that table and the app
 * settings from a JSON server reply. onCreateView shows the stored rows unless the last fetch is
 * more than 300 seconds old, no banner id is stored, or the table is empty. In those cases
 * getDataFromServer posts the user id and, on the UI thread, replaces every row, stamps the fetch
 * time, redisplays the table, and saves the banner, interstitial, app, menu and own-banner
 * settings through MyHelper. A failed request is retried every five seconds without limit.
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
import com.fendano.sudannewspapers.classes.AdapterWebsite;
import com.fendano.sudannewspapers.classes.Website;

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

public class FragmentSudanNewspapers extends Fragment {
    private View mView;
    /**
     * Read in onCreateView and sent as the user_id form field in text form.
     */
    private long mUserId=0;
    private RelativeLayout mWaitLayout;
    private AdapterWebsite mAdapter;
    /**
     * Scratch list that displayDataFromDatabase rebuilds from the table and then copies into the
     * adapter.
     */
    private ArrayList<Website> mWebsites;

    private String mUrl = "http://newsapps.example/appsdata/sudannewspapers/";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView=inflater.inflate(R.layout.fragment_saudinewspapers,container,false);
        mUserId= MyHelper.getUserId(mView.getContext());
        mWebsites=new ArrayList<>();
        ListView listView=mView.findViewById(R.id.list);
        this.mAdapter = new AdapterWebsite(mView.getContext(),new ArrayList<Website>());
        listView.setAdapter(this.mAdapter);
        loadBannerAd();
        mWaitLayout=mView.findViewById(R.id.waitLayout);
        mWaitLayout.setVisibility(View.GONE);

        //add EventHandler for item click in list view
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Website website=mAdapter.getItem(position);
                Intent intent=new Intent(view.getContext(),ActivityOpenWebsite.class);
                intent.putExtra("NAME",website.getNewspaperName());
                intent.putExtra("LINK",website.getLink());
                intent.putExtra("ID",website.getId());
                startActivity(intent);
            }
        });

        // The freshness check works in seconds: with lastTime 1000 and now 1301 the gap is 301,
        // above 300, so the screen fetches; at 1300 it shows the table instead. The RSS and radio
        // screens write the same stored time, so a fetch on any of them resets this window.
        long currentTime=System.currentTimeMillis()/1000;
        long lastTime=MyHelper.getLastTime(mView.getContext());
        String bannerId=MyHelper.getBannerId(mView.getContext());
        // An empty banner id also forces a fetch, because the reply is where the banner settings
        // come from; isDatabaseEmpty runs last, and only when the first two tests are false.
        if((currentTime-lastTime)>300 || bannerId.equals("") || isDatabaseEmpty()){
            mWaitLayout.setVisibility(View.VISIBLE);
            getDataFromServer();
        }else{
            displayDataFromDatabase();
        }

        return mView;
    }

    //get list and settings data from server
    private void getDataFromServer(){
        mWaitLayout.setVisibility(View.VISIBLE);
        OkHttpClient okHttpClient = new OkHttpClient();
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("user_id",""+mUserId)
                .build();
        Request request = new Request.Builder()
                .post(requestBody)
                .url(mUrl)
                .build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Tried again after 5 seconds, through the page's view: a page that is gone posts nothing.
                mView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mWaitLayout.setVisibility(View.GONE);
                        getDataFromServer();
                    }
                }, 5000);

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body on the network thread; parsing and database writes
                // then run on the UI thread through mView.post.
                final String responseString=response.body().string();
                mView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWaitLayout.setVisibility(View.GONE);
                        try {
                            JSONObject jsonResult=new JSONObject(responseString);
                            JSONArray jsonArray=jsonResult.getJSONArray("websites");
                            // The old rows are deleted before the new ones are read. If an entry
                            // lacks id, name or link, the loop stops with only the earlier rows
                            // stored, and the fetch time is not saved.
                            deleteAllWebsites();
                            for(int i=0;i<jsonArray.length();i++){
                                JSONObject json_data=jsonArray.getJSONObject(i);
                                int webId=json_data.getInt("id");
                                String webName=json_data.getString("name");
                                String webLink=json_data.getString("link");
                                // Each row opens and closes its own connection through addWebsite.
                                addWebsite(webId,webName,webLink);
                            }
                            // the list counts as fresh once all its rows are stored
                            long currentTime=System.currentTimeMillis()/1000;
                            MyHelper.saveLastTime(mView.getContext(),currentTime);
                            // The list reads back the rows just written rather than using the JSON
                            // array, so what is displayed matches the table.
                            displayDataFromDatabase();

                            // Settings are read only after the list is shown, so a missing key
                            // here skips the remaining saves but leaves the new list displayed.
                            String banner=jsonResult.getString("banner");
                            String interstitial=jsonResult.getString("interstitial");
                            String link=jsonResult.getString("app_link");
                            String devLink=jsonResult.getString("dev_link");
                            MyHelper.saveSharedInfo(mView.getContext(),banner,interstitial,link,devLink);

                            // Runs after saveSharedInfo, so the banner uses the id just received;
                            // the frame is cleared inside loadBannerAd, so this does not add a
                            // second banner.
                            loadBannerAd();

                            String menuLinkText=jsonResult.getString("menulinktext");
                            String menuLinkUrl=jsonResult.getString("menulinkurl");
                            MyHelper.saveMenuLink(mView.getContext(),menuLinkText,menuLinkUrl);

                            // org.json's getInt also accepts a numeric string, such as "1".
                            int myBanner=jsonResult.getInt("mybanner");
                            String myBannerText=jsonResult.getString("mybannertext");
                            String myBannerLink=jsonResult.getString("mybannerlink");
                            MyHelper.saveMyBannerLink(mView.getContext(),myBanner,myBannerText,myBannerLink);

                        }catch(JSONException e){
                            // malformed response is ignored
                        }
                    }
                });
            }
        });

    }

    //functions of database
    private void displayDataFromDatabase(){
        AssetsDBHelper helper =new AssetsDBHelper(mView.getContext());
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c=db.rawQuery("SELECT * FROM websites",null);
        try{
            // Both lists are cleared first, so repeated calls replace the entries rather than
            // append to them.
            mWebsites.clear();
            mAdapter.clear();
            while(c.moveToNext ()) {
                int wid = c.getInt(c.getColumnIndex("id"));
                String wname = c.getString(c.getColumnIndex("name"));
                String wlink = c.getString(c.getColumnIndex("link"));
                mWebsites.add(new Website(wid,wname, wlink));
            }
        }
        finally{
            c.close();
            db.close();
            // Sits in finally, so the adapter receives whatever rows were read even if reading a
            // column throws.
            mAdapter.addAll(mWebsites);
        }

    }
    private boolean isDatabaseEmpty(){
        AssetsDBHelper helper =new AssetsDBHelper(mView.getContext());
        SQLiteDatabase db = helper.getReadableDatabase();
        // count(*) returns a single row whose value decides the result: 0 stored rows gives true,
        // and 12 gives false.
        Cursor c=db.rawQuery("SELECT count(*) count FROM websites",null);
        boolean isEmpty=true;
        try{
            while(c.moveToNext ()) {
                isEmpty=c.getInt(0)==0;
            }
        }
        finally{
            c.close();
            db.close();
        }
        return isEmpty;
    }
    private void deleteAllWebsites(){
        AssetsDBHelper helper =new AssetsDBHelper(mView.getContext());
        SQLiteDatabase db = helper.getWritableDatabase();
        // A null where clause deletes every row.
        db.delete("websites",null,null);
        if (db!=null&&db.isOpen()){
            db.close();
        }
    }
    /**
     * Inserts one row on its own connection; a rejected row makes insert return -1 rather than
     * throw, so the loop in getDataFromServer carries on.
     */
    private void addWebsite(int webId,String webName, String webLink){
        AssetsDBHelper helper =new AssetsDBHelper(mView.getContext());
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues contentValues=new ContentValues();
        contentValues.put("id",webId);
        contentValues.put("name",webName);
        contentValues.put("link",webLink);
        try {
            db.insert("websites",null,contentValues);
        }finally{
            if (db!=null&&db.isOpen()){
                db.close();
            }
        }
    }

    //Load Banner Ad
    public void loadBannerAd(){
        // Does nothing when no banner id is stored; otherwise it replaces any earlier banner view
        // in the frame with a new one sized by getAdSize.
        String adId=MyHelper.getBannerId(mView.getContext());
        if(!adId.equals("")){
            FrameLayout mainBannerFrame=mView.findViewById(R.id.mainBannerFrame);
            mainBannerFrame.removeAllViews();
            AdView mAdView = new AdView(mView.getContext());
            mAdView.setAdSize(getAdSize());
            mAdView.setAdUnitId(adId);
            mainBannerFrame.addView(mAdView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
    }

    //Get Adaptive Banner Size
    public AdSize getAdSize() {
        // Needs the fragment to be attached, because getActivity supplies the window manager.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        // Converts pixels to dp: a 1080-pixel-wide screen at density 2.75 gives 392.7, which is
        // truncated to 392.
        int adWidth = (int) (widthPixels / density);
        // The ads library picks the height for that width in the current orientation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mView.getContext(), adWidth);
    }

    /**
     * Refetches regardless of the freshness check; it must only be called after onCreateView has
     * set mView and mWaitLayout.
     */
    public void refresh() {
        getDataFromServer();
    }

}
