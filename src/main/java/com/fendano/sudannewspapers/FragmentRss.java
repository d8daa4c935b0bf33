/*
 * Shows the items of an XML feed as a list that can be tapped. onCreateView builds the list and
 * banner, then getDataFromServer posts the user id and reads the whole reply on the network
 * thread. The reply is parsed on the UI thread through mView.post into Website entries, which
 * replace the adapter's contents. A failed request is retried every five seconds with no limit,
 * and refresh() starts the same fetch again. Each reply stores the current time through
 * MyHelper.saveLastTime, which is the same stored time the newspaper and radio screens compare
 * against their 300-second freshness check.
 */
package com.fendano.sudannewspapers;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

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

public class FragmentRss extends Fragment {
    private View mView;
    /**
     * Read in onCreateView before the first fetch, then sent as the user_id form field in its
     * decimal text form.
     */
    private long mUserId=0;
    private RelativeLayout mWaitLayout;
    private AdapterWebsite mAdapter;
    /**
     * Scratch list that the parser fills before it is copied into the adapter; it is cleared at
     * the start of each parse.
     */
    private ArrayList<Website> mWebsites;

    private String mUrl = "http://alsadda.net/rss";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView=inflater.inflate(R.layout.fragment_rss,container,false);
        mUserId= MyHelper.getUserId(mView.getContext());
        mWebsites=new ArrayList<>();
        ListView listView=mView.findViewById(R.id.list);
        // The adapter starts empty, so the list shows nothing until a reply has been parsed.
        this.mAdapter = new AdapterWebsite(mView.getContext(),new ArrayList<Website>());
        listView.setAdapter(this.mAdapter);
        loadBannerAd();
        mWaitLayout=mView.findViewById(R.id.waitLayout);
        mWaitLayout.setVisibility(View.GONE);

        //add EventHandler for item click in list view
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes straight into the adapter, which holds the parsed entries
                // in document order.
                Website website=mAdapter.getItem(position);
                Intent intent=new Intent(view.getContext(),ActivityOpenWebsite.class);
                intent.putExtra("NAME",website.getNewspaperName());
                intent.putExtra("LINK",website.getLink());
                intent.putExtra("ID",website.getId());
                startActivity(intent);
            }
        });

        // Each creation of the view fetches the feed; unlike the other two screens, there is no
        // freshness check here.
        getDataFromServer();
        return mView;
    }

    //get feed data from server
    private void getDataFromServer(){
        // Each callback path hides the wait overlay again; on failure it is shown again when the
        // retry calls back into this method.
        mWaitLayout.setVisibility(View.VISIBLE);
        // A new client is built per call, and the request is a multipart form POST whose only
        // field is user_id.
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
        // enqueue runs the call on OkHttp's background thread, so both callbacks must go through
        // mView before touching views or the adapter.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Tried again after 5 seconds, through the fragment's view: a view that is gone posts nothing.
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
                // read whole here, off the main thread, which then parses it
                final InputStream inputStream=new ByteArrayInputStream(response.body().bytes());
                mView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWaitLayout.setVisibility(View.GONE);
                        // The time is in seconds and is saved before parsing, so even a reply that
                        // fails to parse counts as a fresh fetch for the other screens' 300-second
                        // check.
                        long currentTime=System.currentTimeMillis()/1000;
                        MyHelper.saveLastTime(mView.getContext(),currentTime);
                        try {
                            XmlPullParserFactory xmlPullParserFactory =XmlPullParserFactory.newInstance();
                            // Tags are matched by name with equalsIgnoreCase, so "ITEM" and "item"
                            // both count.
                            xmlPullParserFactory.setNamespaceAware(false);
                            XmlPullParser xmlPullParser=xmlPullParserFactory.newPullParser();
                            xmlPullParser.setInput(inputStream,"UTF-8");
                            int eventType=xmlPullParser.getEventType();
                            // True only between an item's start and end tags, so titles and links
                            // outside any item, such as the feed's own title, are skipped.
                            boolean item=false;
                            // Counts finished items, so a three-item feed yields ids 1, 2 and 3 in
                            // document order.
                            int webId=0;
                            // one entry per item, with the title and link read inside it
                            String title="", link ="";
                            mWebsites.clear();
                            while (eventType!= XmlPullParser.END_DOCUMENT){
                                if (eventType==XmlPullParser.START_TAG){
                                    if (xmlPullParser.getName().equalsIgnoreCase("item")){
                                        item=true;
                                    }else if (xmlPullParser.getName().equalsIgnoreCase("title")){
                                        if (item==true){
                                            // nextText returns the element's text and leaves the
                                            // parser on its end tag, so the next() below moves
                                            // past it.
                                            title =xmlPullParser.nextText();
                                        }
                                    } else if (xmlPullParser.getName().equalsIgnoreCase("link") && item==true){
                                        link =xmlPullParser.nextText();
                                    }
                                }else if (eventType==XmlPullParser.END_TAG &&
                                        xmlPullParser.getName().equalsIgnoreCase("item")){
                                    // The item closes here and is stored with whatever title and
                                    // link it had; a missing link stays "" because of the reset
                                    // below.
                                    item=false;
                                    webId=webId+1;
                                    mWebsites.add(new Website(webId,title, link));
                                    // The reset keeps fields from one item from carrying into the
                                    // next.
                                    title=""; link ="";
                                }
                                eventType=xmlPullParser.next();
                            }
                            // The adapter is replaced only after the whole document has parsed; on
                            // a parse error the previous list stays on screen and a toast appears.
                            mAdapter.clear();
                            mAdapter.addAll(mWebsites);

                        } catch (XmlPullParserException e) {
                            Toast.makeText(mView.getContext(), "Exception XML", Toast.LENGTH_LONG).show();
                        }catch (IOException e){
                            Toast.makeText(mView.getContext(), "Exception IO", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });

    }

    //functions of database
    private boolean isDatabaseEmpty(){
        AssetsDBHelper helper =new AssetsDBHelper(mView.getContext());
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c=db.rawQuery("SELECT count(*) count FROM websites",null);
        boolean isEmpty=true;
        try{
            while(c.moveToNext ()) {
                isEmpty=false;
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
        db.delete("websites",null,null);
        if (db!=null&&db.isOpen()){
            db.close();
        }
    }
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
        // Adds a smart-banner ad view to mainBannerFrame only when MyHelper returns a non-empty ad
        // unit id; otherwise the frame is left as it is.
        String adId=MyHelper.getBannerId(mView.getContext());
        if(!adId.equals("")){
            FrameLayout mainBannerFrame=mView.findViewById(R.id.mainBannerFrame);
            AdView mAdView = new AdView(mView.getContext());
            mAdView.setAdSize(AdSize.SMART_BANNER);
            mAdView.setAdUnitId(adId);
            mainBannerFrame.addView(mAdView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
    }
    /**
     * Forces a new fetch regardless of timing; it must only be called after onCreateView has set
     * mView and mWaitLayout.
     */
    public void refresh() {
        getDataFromServer();
    }

}
