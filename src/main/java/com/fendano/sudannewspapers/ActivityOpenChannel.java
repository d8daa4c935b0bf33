/*
 * Plays a radio channel through PlayerService and shows its state. A channel from the intent
 * extras is either started in a new foreground service (FROM "main") or only displayed because the
 * service already plays it (FROM "service"). The activity binds to the service only while it is
 * running; mConnection stores the bound service in mPlayerService, and updatePlayerViews reads the
 * name, image and prepared/started flags from it. After each channel change, initializePlayerView
 * shows a disabled waiting button and polls the service from a background thread until playback
 * starts or the same channel is found prepared. Next and previous read neighbouring ids from a
 * local database, which also holds the favorite_radios list.
 */
package com.fendano.sudannewspapers;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;

public class ActivityOpenChannel extends AppCompatActivity {

    private TextView mChannelTV;
    private TextView mMessageTV;
    private ImageView mChannelImage;
    private ImageView mPlayBtn;
    // next channel button
    private ImageView mNextBtn;
    // previous channel button
    private ImageView mPrevBtn;
    // back arrow
    private ImageView mBackBtn;
    // add to favorites
    private ImageView mFavoritesBtn;
    // share channel
    private ImageView mShareBtn;
    // interstitial
    private InterstitialAd mInterstitial;
    // channel information
    public int mId = 0;
    public String mName = "";
    public String mUrl = "";
    public String mImage;
    /**
     * Chooses the table for next and previous: "channel" selects the channels table and any other
     * value selects trending. It is passed on unchanged to every new service start.
     */
    public String mRadio;

    // used to know if the player is running or not
    public volatile PlayerService mPlayerService = null;
    // control the state of the play/pause button
    public volatile boolean mDisablePlayBtn = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_channel);
        getSupportActionBar().hide();

        loadBannerAd();
        loadInterstitial();

        mPlayBtn = findViewById(R.id.btnPlay);
        mNextBtn = findViewById(R.id.next);
        mPrevBtn = findViewById(R.id.prev);
        mBackBtn = findViewById(R.id.backBtn);
        mFavoritesBtn = findViewById(R.id.favoriteBtn);
        mShareBtn = findViewById(R.id.shareBtn);
        mChannelTV = findViewById(R.id.channel);
        mMessageTV = findViewById(R.id.message);
        mChannelImage = findViewById(R.id.channelImage);
        // FROM decides whether playback must be restarted. "main" starts the channel in the extras
        // in a fresh service, and "service" only shows the channel the running service already
        // plays. With any other value the channel fields keep their initial values.
        String from = getIntent().getStringExtra("FROM");

        if (from.equals("main") ){
            mId = getIntent().getIntExtra("ID", 0);
            mName = getIntent().getStringExtra("NAME");
            mUrl = getIntent().getStringExtra("URL");
            mImage = getIntent().getStringExtra("IMAGE");
            mRadio = getIntent().getStringExtra("RADIO");
            startNewChannel(mId, mName, mUrl, mImage, mRadio);
        }else if(from.equals("service") ){
            mId = getIntent().getIntExtra("ID", 0);
            mName = getIntent().getStringExtra("NAME");
            mUrl = getIntent().getStringExtra("URL");
            mImage = getIntent().getStringExtra("IMAGE");
            mRadio = getIntent().getStringExtra("RADIO");

            mMessageTV.setText("تستمع الى ");
            mChannelTV.setText(mName);
            Picasso.get().load(mImage).placeholder(R.drawable.radio).into(mChannelImage);
        }
        // Runs after whichever branch was taken, with the radio drawable shown until the image
        // arrives.
        Picasso.get().load(mImage).placeholder(R.drawable.radio).into(mChannelImage);
        // bind to service after starting it
        bindToPlayerService();
        // update Player UI
        updatePlayerViews();

        // start playing
        mPlayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Binding is asynchronous, so mPlayerService is set only after mConnection's
                // callback has run. The toggle is attempted only while the service is listed as
                // running.
                if (bindToPlayerService()) {
                    mPlayerService.playPausePlayer();
                    updatePlayerViews();
                }
            }
        });

        // next channel
        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The waiting view is shown before the lookup. If there is no next channel, the
                // polling thread finds the service state unchanged for the same mId and restores
                // its view. When a channel is found, startNewChannel shows the waiting view again
                // with the new name.
                initializePlayerView();
                nextChannel(mId);
                bindToPlayerService();
                updatePlayerViews();
                // mImage now holds the new channel's image, or is unchanged when the last channel
                // was reached.
                Picasso.get().load(mImage).placeholder(R.drawable.radio).into(mChannelImage);
            }
        });

        // previous channel
        mPrevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initializePlayerView();
                // Same order as the next button, so the first-channel case is restored by the
                // polling thread in the same way.
                prevChannel(mId);
                bindToPlayerService();
                updatePlayerViews();
                Picasso.get().load(mImage).placeholder(R.drawable.radio).into(mChannelImage);
            }
        });

        // back to channels list
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the activity is finished here; the started player service is not stopped.
                Intent main = new Intent(getBaseContext(), ActivityMainTabs.class);
                startActivity(main);
                finish();
            }
        });

        mFavoritesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AssetsDBHelper dbHelper = new AssetsDBHelper(getApplicationContext());
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                String SQL;
                // The state is read before the click changes it: an existing row is deleted,
                // otherwise one is inserted. With mId 7 the statement becomes DELETE FROM
                // favorite_radios WHERE channel_id=7. The icon and toast change before the
                // statement runs.
                if (isInFavorites()){
                    SQL = "DELETE FROM favorite_radios WHERE channel_id=" + mId;
                    // change the icon
                    mFavoritesBtn.setImageDrawable(getResources().getDrawable(R.drawable.favorite_white));
                    Toast.makeText(getApplicationContext(), "Removed from favorites", Toast.LENGTH_SHORT).show();

                }
                else{
                    SQL = "INSERT INTO favorite_radios(channel_id) VALUES(" + mId + ")";
                    // change the icon
                    mFavoritesBtn.setImageDrawable(getResources().getDrawable(R.drawable.favorite_accent));
                    Toast.makeText(getApplicationContext(), "Added to favorites", Toast.LENGTH_SHORT).show();

                }

                Cursor cursor = db.rawQuery(SQL, null);
                try {
                    // the statement only runs once the cursor is moved
                    cursor.moveToNext();
                } finally {
                    cursor.close();
                    if(db.isOpen()){ db.close(); }
                }
            }
        });

        mShareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // The shared text is a fixed prefix, then the app name, then the link from
                // MyHelper, with no separator between name and link.
                String shareBody = "حمل تطبيق  \n " + getString(R.string.app_name) + MyHelper.getAppLink(getApplicationContext());
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "share via"));
            }
        });
    }

    /*
     * starts a new channel
     *
     * @params  int id, String name, String url, String image, String radio
     */
    private void startNewChannel(int id, String name, String url, String image, String radio){
        // stop player service before starting new one
        stopService(new Intent(ActivityOpenChannel.this, PlayerService.class));
        // Start player service
        Intent intent = new Intent(ActivityOpenChannel.this, PlayerService.class);
        // These extras use the same keys that onCreate reads, so the intent carries the full
        // channel description to the service.
        intent.putExtra("ID", id);
        intent.putExtra("NAME", name);
        intent.putExtra("URL", url);
        intent.putExtra("IMAGE", image);
        intent.putExtra("RADIO", radio);
        // The old service is stopped first so that the new start begins from a fresh instance.
        // startForegroundService is used, and Android requires a service started this way to enter
        // the foreground shortly after it starts.
        ContextCompat.startForegroundService(ActivityOpenChannel.this, intent);
        // Every new start puts the play button into the disabled waiting state until the service
        // reports playback.
        initializePlayerView();
    }

    /*
     * Bind to running player service
     */
    private boolean bindToPlayerService(){
        // A bind is attempted only when ActivityManager lists the service as running; a false
        // result makes the play button do nothing. Repeated calls bind again with the same
        // mConnection.
        if(isMyServiceRunning(PlayerService.class)) {
            Intent intent = new Intent(this, PlayerService.class);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            return true;
        }else{
            return false;
        }

    }


    /*
     * Bind to follow with mPlayerService
     */
    ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast depends on PlayerService returning its LocalBinder from onBind. The views
            // are refreshed here because this callback arrives after the code that requested the
            // bind has already run.
            PlayerService.LocalBinder binder = (PlayerService.LocalBinder) iBinder;
            mPlayerService = binder.getService();
            updatePlayerViews();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The connection was lost, so clearing the reference makes updatePlayerViews and the
            // polling checks skip the service.
            mPlayerService = null;
        }
    };

    /*
     * Is service running
     *
     * @params  service class
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Scans the running services returned by ActivityManager and matches on the fully
        // qualified class name. Integer.MAX_VALUE asks for the list without a size limit.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }


    /*
     * Update UI information (Disabled button and waiting message)
     */
    private void initializePlayerView(){
        // The flag is set before the poller starts. It is volatile because the background loop
        // reads it, while code on the UI thread clears it.
        mPlayBtn.setVisibility(View.VISIBLE);
        mDisablePlayBtn = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ActivityOpenChannel.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mChannelTV.setText(mName);
                        mMessageTV.setText("انتظار ...");
                        mPlayBtn.setImageDrawable(getResources().getDrawable(R.drawable.wait));
                        // disable play btn while starting
                        mPlayBtn.setEnabled(false);
                    }
                });
                // Polls every 500 ms. Each pass posts a check to the UI thread instead of reading
                // the service itself, so several checks can be queued before one of them clears
                // the flag and the loop ends. onDestroy also clears it.
                while(mDisablePlayBtn){
                    try { Thread.sleep(500); } catch (InterruptedException e) {}
                    ActivityOpenChannel.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // change view only if player is started
                            if ( mPlayerService != null && mPlayerService.mStarted && mPlayerService.mMediaPlayer.isPlaying() ) {
                                mMessageTV.setText("تستمع الى  ");
                                mPlayBtn.setImageDrawable(getResources().getDrawable(R.drawable.pause));
                                // enable after player is started
                                mPlayBtn.setEnabled(true);
                                mDisablePlayBtn = false;
                            } else if (mPlayerService != null && mPlayerService.mPrepared && mPlayerService.mId == mId) {
                                // no new channel came (the last or first one was reached): the
                                // player shows its paused channel again
                                updatePlayerViews();
                                mDisablePlayBtn = false;
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /*
     * Update UI information
     */
    private void updatePlayerViews(){
        // Does nothing until the bind callback has set mPlayerService. Name and image come from
        // the service rather than from this activity's fields, so they show what the service has
        // loaded.
        if (mPlayerService != null) {
            mChannelTV.setText(mPlayerService.mName);
            Picasso.get().load(mPlayerService.mImage).placeholder(R.drawable.radio).into(mChannelImage);
            // The heart shows whether the current channel is in favorite_radios.
            mFavoritesBtn.setImageDrawable(getResources().getDrawable(isInFavorites() ? R.drawable.favorite_accent : R.drawable.favorite_white));
            // update if player is prepared
            if (mPlayerService.mPrepared) {
                // The button is enabled only once the stream is prepared; before that, the waiting
                // state set by initializePlayerView stays.
                mPlayBtn.setEnabled(true);
                if (mPlayerService.mStarted)  {
                    mMessageTV.setText("تستمع الى  ");
                    mPlayBtn.setImageDrawable(getResources().getDrawable(R.drawable.pause));
                }
                else {
                    mMessageTV.setText("توقف");
                    mPlayBtn.setImageDrawable(getResources().getDrawable(R.drawable.play));
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // re-bind to player
        bindToPlayerService();
        // Refreshes from the current binding. A bind requested just above refreshes the views
        // again from mConnection once it connects.
        updatePlayerViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only after a connection was made. Clearing the flag afterwards lets the polling
        // thread leave its loop.
        if(mPlayerService != null){
            unbindService(mConnection);
        }
        // ends the wait for the stream
        mDisablePlayBtn = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The stored count alternates between 0 and 1. A press at 0 sets it to 1 and shows no ad;
        // the next press resets it to 0 and shows the interstitial if it has loaded. An ad
        // therefore appears at most on every second press.
        if (MyHelper.getAdCount(this) >= 1){
            MyHelper.updateAdCount(this, 0);
            if (mInterstitial != null && mInterstitial.isLoaded()) {
                mInterstitial.show();
            }
        }else{
            MyHelper.updateAdCount(this, 1);
        }
        Intent main = new Intent(getBaseContext(), ActivityMainTabs.class);
        startActivity(main);
        finish();
    }

    /**
     * Picks the row with the smallest id above id in the table chosen by mRadio. With ids 3, 5 and
     * 9 and id 5, it selects 9; with id 9 no row comes back and only the toast is shown. A found
     * row replaces mId, mName, mUrl and mImage and restarts the service, while mRadio keeps its
     * value.
     */
    private void nextChannel(int id){
        AssetsDBHelper dbHelper = new AssetsDBHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String TABLE = "channels";
        if(mRadio.equals("channel")) TABLE = "channels"; else TABLE = "trending";
        String SQL = "SELECT * FROM " + TABLE + " WHERE id > " + id + " ORDER BY id LIMIT 1 ";

        Cursor cursor = db.rawQuery(SQL, null);
        try {
            if(cursor.moveToNext()){
                mId = cursor.getInt(cursor.getColumnIndex("id"));
                mName = cursor.getString(cursor.getColumnIndex("name"));
                mUrl = cursor.getString(cursor.getColumnIndex("url"));
                mImage = cursor.getString(cursor.getColumnIndex("image"));
                startNewChannel(mId, mName, mUrl, mImage, mRadio);
            }else {
                Toast.makeText(this, "Last channel", Toast.LENGTH_SHORT).show();
            }
        }finally {
            cursor.close();
            if(db.isOpen()){ db.close(); }
        }
    }
    /**
     * Mirrors nextChannel but takes the largest id below id. With ids 3, 5 and 9 and id 5, it
     * selects 3; with id 3, the First channel toast is shown.
     */
    private void prevChannel(int id){
        AssetsDBHelper dbHelper = new AssetsDBHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String TABLE = "channels";
        if(mRadio.equals("channel")) TABLE = "channels"; else TABLE = "trending";
        String SQL = "SELECT * FROM " + TABLE + " WHERE id < " + id + " ORDER BY id DESC LIMIT 1 ";

        Cursor cursor = db.rawQuery(SQL, null);
        try {
            if(cursor.moveToNext()){
                mId = cursor.getInt(cursor.getColumnIndex("id"));
                mName = cursor.getString(cursor.getColumnIndex("name"));
                mUrl = cursor.getString(cursor.getColumnIndex("url"));
                mImage = cursor.getString(cursor.getColumnIndex("image"));
                startNewChannel(mId, mName, mUrl, mImage, mRadio);
            }else {
                Toast.makeText(this, "First channel", Toast.LENGTH_SHORT).show();
            }
        }finally {
            cursor.close();
            if(db.isOpen()){ db.close(); }
        }
    }

    /**
     * Returns true when at least one favorite_radios row has channel_id equal to mId. The favorite
     * click and updatePlayerViews both call it, and each call opens and closes its own helper and
     * database.
     */
    private boolean isInFavorites(){
        AssetsDBHelper dbHelper = new AssetsDBHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Boolean exist = false;

        String SQL = "SELECT * FROM favorite_radios WHERE channel_id=" + mId;

        Cursor cursor = db.rawQuery(SQL, null);
        try {
            while (cursor.moveToNext()) { exist = true; }
        } finally {
            cursor.close();
            if(db.isOpen()){ db.close(); }
        }
        return exist;
    }


    /**
     * Load ad
     */
    public void loadBannerAd(){
        // An empty id from MyHelper disables the banner. Otherwise a 300 by 250 AdView is built in
        // code and added to the channelBannerFrame container before it loads.
        String id = MyHelper.getBannerId(this);
        if(!id.equals("")){
            FrameLayout frameLayout = findViewById(R.id.channelBannerFrame);
            AdView adView = new AdView(this);
            AdSize adSize = new AdSize(300, 250);
            adView.setAdSize(adSize);
            adView.setAdUnitId(id);
            frameLayout.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    /**
     * Load Interstitial Ad
     */
    public void loadInterstitial(){
        // With an empty id, mInterstitial stays null, and onBackPressed checks for that before
        // showing. A failed load only shows a toast, and nothing in this class requests the ad
        // again.
        String id = MyHelper.getInterstitialId(this);
        if(!id.equals("")){
            mInterstitial = new InterstitialAd(this);
            mInterstitial.setAdUnitId(id);
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitial.loadAd(adRequest);
            mInterstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                }
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    Toast.makeText(getApplicationContext(), "Ad Failed", Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
