package com.fendano.sudannewspapers;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 7, the radio player and PlayerService, and job 9, the favourite radios. */
@RunWith(RobolectricTestRunner.class)
public class RadioPlayerTest {
    private static final String LISTENING = "تستمع الى  ";
    private Context context;

    @Before
    public void setUp() throws Exception {
        Host.start();
        context = RuntimeEnvironment.getApplication();
    }

    /** Taps a row of a radio tab of the main screen and opens the player it asks for. */
    private ActivityOpenChannel tapChannel(int tab, int row) throws Exception {
        ActivityMainTabs main = Robolectric.buildActivity(ActivityMainTabs.class).setup().get();
        Host.click(Host.loadedList(Host.page(main, tab)), row);
        return Robolectric.buildActivity(ActivityOpenChannel.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Presses a player button; the service gets what it was sent; true once the player listens. */
    private static boolean press(ActivityOpenChannel player, int button, PlayerService service) throws Exception {
        player.findViewById(button).performClick();
        shadowOf(getMainLooper()).idle();
        Host.deliverStarts(service);
        Host.prepareStreams();
        TextView message = player.findViewById(R.id.message);
        return Host.idleUntil(() -> LISTENING.equals(message.getText().toString()));
    }

    @Test
    public void playerPlaysTheTappedChannelAndMovesThroughItsTable() throws Exception {
        PlayerService service = Host.playerService();
        SQLiteDatabase db = new AssetsDBHelper(context).getWritableDatabase();
        db.execSQL("INSERT INTO favorite_radios (channel_id) VALUES (1)");
        db.close();
        ActivityOpenChannel player = tapChannel(1, 0);
        ImageView heart = player.findViewById(R.id.favoriteBtn);
        TextView message = player.findViewById(R.id.message);
        TextView channel = player.findViewById(R.id.channel);
        ImageView play = player.findViewById(R.id.btnPlay);
        assertTrue(Host.idleUntil(() -> "انتظار ...".equals(message.getText().toString())));
        assertEquals(R.drawable.wait, icon(play));
        assertEquals("a favourite", R.drawable.favorite_accent, icon(heart));

        assertEquals(1, service.mId);
        Host.prepareStreams();
        assertTrue(Host.idleUntil(() -> LISTENING.equals(message.getText().toString())));
        assertEquals("http://newsapps.example/streams/omdurman", service.mUrl);
        assertTrue(service.mMediaPlayer.isPlaying());
        assertEquals("إذاعة أم درمان", channel.getText().toString());
        assertEquals(R.drawable.pause, icon(play));

        play.performClick();
        assertFalse(service.mMediaPlayer.isPlaying());
        assertEquals("توقف", message.getText().toString());
        assertEquals(R.drawable.play, icon(play));
        assertTrue(press(player, R.id.btnPlay, service));
        assertTrue(service.mMediaPlayer.isPlaying());

        assertTrue(press(player, R.id.next, service));
        assertEquals("راديو هلا", channel.getText().toString());
        assertEquals("http://newsapps.example/streams/hala", service.mUrl);
        assertEquals("not a favourite", R.drawable.favorite_white, icon(heart));
        assertTrue(press(player, R.id.next, service));
        assertEquals(3, service.mId);
        press(player, R.id.next, service);
        assertEquals("Last channel", ShadowToast.getTextOfLatestToast());
        assertEquals(3, service.mId);

        assertTrue(press(player, R.id.prev, service));
        assertTrue(press(player, R.id.prev, service));
        assertEquals(1, service.mId);
        press(player, R.id.prev, service);
        assertEquals("First channel", ShadowToast.getTextOfLatestToast());
        assertEquals("إذاعة أم درمان", channel.getText().toString());
    }

    @Test
    public void playerHeartShareAndBack() throws Exception {
        Host.playerService();
        ActivityOpenChannel player = tapChannel(2, 1);
        MyHelper.saveSharedInfo(context, "", "", "http://apps.example/app", "");
        ImageView heart = player.findViewById(R.id.favoriteBtn);

        heart.performClick();
        assertEquals(1, Host.count("SELECT count(*) FROM favorite_radios WHERE channel_id=2"));
        assertEquals(R.drawable.favorite_accent, icon(heart));
        heart.performClick();
        assertEquals(0, Host.count("SELECT count(*) FROM favorite_radios WHERE channel_id=2"));
        assertEquals(R.drawable.favorite_white, icon(heart));

        player.findViewById(R.id.shareBtn).performClick();
        Intent share = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://apps.example/app"));

        player.onBackPressed();
        assertEquals(ActivityMainTabs.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        assertTrue(player.isFinishing());
    }

    @Test
    public void serviceNotifiesPlaysPausesAndReopensThePlayer() throws Exception {
        PlayerService service = Host.playerService();
        ContextCompat.startForegroundService(context, new Intent(context, PlayerService.class).putExtra("ID", 2)
                .putExtra("NAME", "راديو هلا").putExtra("URL", "http://newsapps.example/streams/hala")
                .putExtra("IMAGE", "http://newsapps.example/images/sudan.png").putExtra("RADIO", "channel"));
        Host.deliverStarts(service);
        Host.prepareStreams();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(PlayerService.CHANNEL_ID, notification.getChannelId());
        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel(PlayerService.CHANNEL_ID));
        assertEquals(context.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("راديو هلا", notification.extras.getString(Notification.EXTRA_TEXT));

        assertTrue(Host.idleUntil(() -> service.mStarted && service.mMediaPlayer.isPlaying()));
        service.playPausePlayer();
        assertFalse(service.mMediaPlayer.isPlaying());
        service.playPausePlayer();
        assertTrue(service.mMediaPlayer.isPlaying());

        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("service", reopen.getStringExtra("FROM"));
        ActivityOpenChannel player = Robolectric.buildActivity(ActivityOpenChannel.class, reopen).setup().get();
        shadowOf(getMainLooper()).idle();
        assertNull("not restarted", shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        assertEquals("راديو هلا", ((TextView) player.findViewById(R.id.channel)).getText().toString());
        assertEquals(LISTENING.trim(), ((TextView) player.findViewById(R.id.message)).getText().toString().trim());
        assertEquals(R.drawable.pause, icon(player.findViewById(R.id.btnPlay)));
    }

    @Test
    public void favoriteRadiosListChannelsThenTrendingAndOpenThePlayer() throws Exception {
        ActivityMainTabs main = Robolectric.buildActivity(ActivityMainTabs.class).setup().get();
        Host.loadedList(Host.page(main, 1));
        Host.loadedList(Host.page(main, 2));
        SQLiteDatabase db = new AssetsDBHelper(context).getWritableDatabase();
        db.execSQL("INSERT INTO favorite_radios (channel_id) VALUES (2)");
        db.close();

        ActivityFavoritesRadios favorites = Robolectric.buildActivity(ActivityFavoritesRadios.class).setup().get();
        ListView list = Host.loadedList(favorites.getWindow().getDecorView());
        assertEquals(2, list.getCount());
        Host.click(list, 0);
        Intent first = shadowOf(favorites).getNextStartedActivity();
        assertEquals("راديو هلا", first.getStringExtra("NAME"));
        assertEquals("channel", first.getStringExtra("RADIO"));
        Host.click(list, 1);
        Intent second = shadowOf(favorites).getNextStartedActivity();
        assertEquals(ActivityOpenChannel.class.getName(), second.getComponent().getClassName());
        assertEquals("مونت كارلو الدولية", second.getStringExtra("NAME"));
        assertEquals("trending", second.getStringExtra("RADIO"));
        assertEquals("main", second.getStringExtra("FROM"));
    }
}
