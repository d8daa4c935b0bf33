/*
 * Plays one audio stream at a time as a foreground service and lets bound components control it.
 * Each start command records the stream's details and posts a notification that reopens
 * ActivityOpenChannel with them. It then calls newChannel, which releases the old player and hands
 * a fresh MediaPlayer to a PlayerTask that prepares it off the main thread. The volatile flags
 * mPrepared and mStarted are shared by the main thread, the background preparation and bound
 * clients. A task acts on its player only while that player is still the current mMediaPlayer.
 */
package com.fendano.sudannewspapers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.io.IOException;

public class PlayerService extends Service {
    public static final String CHANNEL_ID = "ServiceChannel1";

    private final IBinder mBinder = new LocalBinder();
    public volatile boolean mPrepared = false;
    public volatile boolean mStarted = false;
    public volatile boolean mNewChannel = true;
    public volatile MediaPlayer mMediaPlayer = null;
    public String mName = "";
    public String mUrl = "";
    public String mImage;
    public String mRadio;
    public int mId;

    /**
     * Binding clients call getService to reach this instance directly, so they can read its public
     * fields and call playPausePlayer within the same process.
     */
    public class LocalBinder extends Binder {
        PlayerService getService() {
            return PlayerService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // startForeground posts on CHANNEL_ID, which must exist from Android 8 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not restart the service with a null intent, so
        // the extras are read here without a null check.
        mId = intent.getIntExtra("ID", 0);
        mUrl = intent.getStringExtra("URL");
        mImage = intent.getStringExtra("IMAGE");
        mName = intent.getStringExtra("NAME");
        mRadio = intent.getStringExtra("RADIO");

        Intent notificationIntent = new Intent(this, ActivityOpenChannel.class);
        notificationIntent.putExtra("FROM", "service");
        notificationIntent.putExtra("ID", mId);
        notificationIntent.putExtra("NAME", mName);
        notificationIntent.putExtra("URL", mUrl);
        notificationIntent.putExtra("IMAGE", mImage);
        notificationIntent.putExtra("RADIO", mRadio);

        // UPDATE_CURRENT: the notification opens the channel of this start, not of the first one
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(mName)
                .setSmallIcon(R.drawable.notify_small)
                .setContentIntent(pendingIntent)
                .build();

        // Notification id 1 is used on every start, so a new channel replaces the existing
        // notification instead of adding a second one.
        startForeground(1, notification);

        newChannel(mName, mUrl);

        return Service.START_NOT_STICKY;
    }

    /**
     * Toggles on mStarted rather than asking the player. It therefore relies on mStarted matching
     * the player's real state and on mMediaPlayer being non-null.
     */
    public void playPausePlayer() {
        if (mStarted) {
            mStarted = false;
            mMediaPlayer.pause();
        } else {
            mStarted = true;
            mMediaPlayer.start();
        }
    }

    private void newChannel(String name, String url) {
        // Only a player that has finished preparing or was started is stopped and released here. A
        // player still preparing is left to its PlayerTask, which releases it in onPostExecute
        // once it sees it is no longer current.
        if (mPrepared || mStarted) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
        }
        // the new stream is neither prepared nor started until its task says so
        mPrepared = false;
        mStarted = false;

        // The task reads mMediaPlayer when it is constructed, so the new player must be assigned
        // before the task is created.
        mMediaPlayer = new MediaPlayer();
        PlayerTask playerTask = new PlayerTask();
        playerTask.execute(url);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPrepared) {
            mMediaPlayer.release();
        }
        // a stream still preparing is released by its task
        mMediaPlayer = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    class PlayerTask extends AsyncTask<String, Void, Boolean> {
        // the player this task prepares; a later channel, or the service's end, replaces mMediaPlayer
        private final MediaPlayer mPlayer = mMediaPlayer;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(String... strings) {

            try {
                mPlayer.setDataSource(strings[0]);
                mPlayer.prepare();
                // Sets mPrepared true only if no newer channel or onDestroy replaced this player
                // during the blocking prepare().
                mPrepared = mPlayer == mMediaPlayer;
            } catch (IOException ignored) {

            }

            return mPrepared;
        }

        @Override
        protected void onPostExecute(Boolean o) {
            super.onPostExecute(o);

            // Runs on the main thread. The identity check is repeated because newChannel may have
            // swapped the player between the end of doInBackground and this call.
            if (mPrepared && mPlayer == mMediaPlayer) {
                mMediaPlayer.start();
                mStarted = true;
                mNewChannel = false;
            } else {
                // its stream failed, or it was replaced while preparing
                mPlayer.release();
            }
        }
    }
}
