/*
 * Drives the radio player screen and PlayerService together. Host.playerService wires a created
 * service into bindService and holds stream preparation, so each test decides when starts reach
 * the service (deliverStarts) and when streams finish preparing (prepareStreams). Tests open
 * ActivityOpenChannel by tapping rows on the radio tabs, then check its message, icons and channel
 * name against the service's mId, mUrl and mMediaPlayer. Favourites are seeded or counted directly
 * in the database through AssetsDBHelper, and icons are compared by the drawable resource they
 * were created from.
 */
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
import android.media.MediaPlayer;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Job 7, the radio player and PlayerService, and job 9, the favourite radios. */
@RunWith(RobolectricTestRunner.class)
public class RadioPlayerTest {
    /**
     * The message shown once a stream plays; note the two trailing spaces, which press compares
     * exactly and which are trimmed where the message is checked on a reopened player.
     */
    private static final String LISTENING = "تستمع الى  ";
    /**
     * The application context, set in setUp before each test.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        Host.start();
        context = RuntimeEnvironment.getApplication();
    }

    /** Taps a row of a radio tab of the main screen and opens the player it asks for. */
    private ActivityController<ActivityOpenChannel> tapChannel(int tab, int row) throws Exception {
        // A fresh main screen is built on every call.
        ActivityMainTabs main = Robolectric.buildActivity(ActivityMainTabs.class).setup().get();
        // Waits until the tab's list has rows before clicking, since the click needs a row view
        // from the adapter.
        Host.click(Host.loadedList(Host.page(main, tab)), row);
        // The player is built from the intent the tap started, as the system would launch it.
        return Robolectric.buildActivity(ActivityOpenChannel.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /** The threads that run a part of the player screen, as its wait for the stream does. */
    private static Set<Thread> playerThreads() {
        // A thread counts if any frame of its stack is in a class named "ActivityOpenChannel$...",
        // that is, a nested or anonymous class of the player.
        Set<Thread> threads = new HashSet<>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            if (Arrays.stream(stack).anyMatch(f -> f.getClassName().startsWith(ActivityOpenChannel.class.getName() + "$"))) threads.add(thread);
        });
        return threads;
    }

    private static int icon(ImageView view) {
        // Gives the resource id the drawable came from, so the result can be compared with
        // R.drawable constants.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Presses a player button; the service gets what it was sent; true once the player listens. */
    private static boolean press(ActivityOpenChannel player, int button, PlayerService service) throws Exception {
        // The order matters: the click, an idle so the screen's start is queued, deliverStarts so
        // the service receives it, prepareStreams so the stream is ready, and only then the wait
        // for LISTENING.
        player.findViewById(button).performClick();
        shadowOf(getMainLooper()).idle();
        Host.deliverStarts(service);
        Host.prepareStreams();
        TextView message = player.findViewById(R.id.message);
        // Returns false after the wait times out, for example when the tap brings no new stream,
        // as at either end of the table.
        return Host.idleUntil(() -> LISTENING.equals(message.getText().toString()));
    }

    @Test
    public void playerPlaysTheTappedChannelAndMovesThroughItsTable() throws Exception {
        // The service is wired before the player opens, so the player's binding reaches it and
        // delivers the starts queued so far.
        PlayerService service = Host.playerService();
        SQLiteDatabase db = new AssetsDBHelper(context).getWritableDatabase();
        // Seeds channel 1 as a favourite so the heart begins filled.
        db.execSQL("INSERT INTO favorite_radios (channel_id) VALUES (1)");
        db.close();
        ActivityOpenChannel player = tapChannel(1, 0).get();
        ImageView heart = player.findViewById(R.id.favoriteBtn);
        TextView message = player.findViewById(R.id.message);
        TextView channel = player.findViewById(R.id.channel);
        ImageView play = player.findViewById(R.id.btnPlay);
        // While preparation is held, the player shows its waiting text and the wait icon.
        assertTrue(Host.idleUntil(() -> "انتظار ...".equals(message.getText().toString())));
        assertEquals(R.drawable.wait, icon(play));
        assertEquals("a favourite", R.drawable.favorite_accent, icon(heart));

        // The bind delivered the tap's start to the service, so mId is already 1 before any stream
        // is prepared.
        assertEquals(1, service.mId);
        Host.prepareStreams();
        assertTrue(Host.idleUntil(() -> LISTENING.equals(message.getText().toString())));
        assertEquals("http://newsapps.example/streams/omdurman", service.mUrl);
        assertTrue(service.mMediaPlayer.isPlaying());
        assertEquals("إذاعة أم درمان", channel.getText().toString());
        assertEquals(R.drawable.pause, icon(play));

        // Pausing takes effect at once; the assertions below run without idling the looper.
        play.performClick();
        assertFalse(service.mMediaPlayer.isPlaying());
        assertEquals("توقف", message.getText().toString());
        assertEquals(R.drawable.play, icon(play));
        // Kept so the test can check that moving to the next channel releases this paused player.
        MediaPlayer paused = service.mMediaPlayer;

        assertTrue(press(player, R.id.next, service));
        assertEquals("the paused player is let go", ShadowMediaPlayer.State.END, shadowOf(paused).getState());
        assertEquals("راديو هلا", channel.getText().toString());
        assertEquals("http://newsapps.example/streams/hala", service.mUrl);
        assertEquals("not a favourite", R.drawable.favorite_white, icon(heart));
        assertTrue(press(player, R.id.next, service));
        assertEquals(3, service.mId);
        // On the last channel no stream starts, so the result is ignored; a toast appears instead
        // and mId stays 3.
        press(player, R.id.next, service);
        assertEquals("Last channel", ShadowToast.getTextOfLatestToast());
        assertEquals(3, service.mId);
        // Pausing and then pressing next on the last channel must not leave the play button
        // disabled while waiting for a next channel.
        play.performClick();
        player.findViewById(R.id.next).performClick();
        assertTrue("paused on the last channel, the wait for a next one ends", Host.idleUntil(() -> !player.mDisablePlayBtn));
        assertEquals("توقف", message.getText().toString());
        assertTrue(play.isEnabled());
        // Play resumes the same channel, which again needs a delivered start and a prepared
        // stream.
        assertTrue(press(player, R.id.btnPlay, service));
        assertTrue(service.mMediaPlayer.isPlaying());

        assertTrue(press(player, R.id.prev, service));
        assertTrue(press(player, R.id.prev, service));
        assertEquals(1, service.mId);
        // One step before the first channel shows the "First channel" toast and leaves channel 1
        // in place.
        press(player, R.id.prev, service);
        assertEquals("First channel", ShadowToast.getTextOfLatestToast());
        assertEquals("إذاعة أم درمان", channel.getText().toString());

        // This start is delivered but its stream is never prepared, so the second next below
        // arrives while it is still preparing.
        player.findViewById(R.id.next).performClick();
        shadowOf(getMainLooper()).idle();
        Host.deliverStarts(service);
        MediaPlayer skipped = service.mMediaPlayer;
        // Two taps from channel 1 land on channel 3, and the player left preparing reaches
        // State.END.
        assertTrue("tapped again while it prepares, the channel after plays", press(player, R.id.next, service));
        assertEquals(3, service.mId);
        assertEquals("the skipped stream is let go", ShadowMediaPlayer.State.END, shadowOf(skipped).getState());
    }

    @Test
    public void playerHeartShareAndBack() throws Exception {
        Host.playerService();
        // A snapshot taken before the player opens, so threads that already existed are subtracted
        // later.
        Set<Thread> before = playerThreads();
        // Row 1 of tab 2 opens channel 2, the id the heart writes to favorite_radios below.
        ActivityController<ActivityOpenChannel> controller = tapChannel(2, 1);
        ActivityOpenChannel player = controller.get();
        MyHelper.saveSharedInfo(context, "", "", "http://apps.example/app", "");
        ImageView heart = player.findViewById(R.id.favoriteBtn);

        // The heart toggles a favorite_radios row: a first tap inserts it, a second tap deletes
        // it.
        heart.performClick();
        assertEquals(1, Host.count("SELECT count(*) FROM favorite_radios WHERE channel_id=2"));
        assertEquals(R.drawable.favorite_accent, icon(heart));
        heart.performClick();
        assertEquals(0, Host.count("SELECT count(*) FROM favorite_radios WHERE channel_id=2"));
        assertEquals(R.drawable.favorite_white, icon(heart));

        player.findViewById(R.id.shareBtn).performClick();
        Intent share = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://apps.example/app"));

        // Back starts the main screen and finishes the player.
        player.onBackPressed();
        assertEquals(ActivityMainTabs.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        assertTrue(player.isFinishing());

        // prepareStreams never runs in this test, so the player's threads that wait for the stream
        // are still alive here.
        Set<Thread> waiting = playerThreads();
        waiting.removeAll(before);
        assertFalse("the screen waits for its stream", waiting.isEmpty());
        // Destroying the screen must end those threads; each one gets up to 2 s to finish.
        controller.pause().stop().destroy();
        for (Thread thread : waiting) thread.join(2000);
        assertTrue("closed before the stream played, it waits no more", waiting.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void serviceNotifiesPlaysPausesAndReopensThePlayer() throws Exception {
        PlayerService service = Host.playerService();
        // Two starts are queued before delivery; only the second carries IMAGE and RADIO.
        ContextCompat.startForegroundService(context, new Intent(context, PlayerService.class).putExtra("ID", 1)
                .putExtra("NAME", "إذاعة أم درمان").putExtra("URL", "http://newsapps.example/streams/omdurman"));
        ContextCompat.startForegroundService(context, new Intent(context, PlayerService.class).putExtra("ID", 2)
                .putExtra("NAME", "راديو هلا").putExtra("URL", "http://newsapps.example/streams/hala")
                .putExtra("IMAGE", "http://newsapps.example/images/sudan.png").putExtra("RADIO", "channel"));
        // Delivered in order, so the notification names the later channel.
        Host.deliverStarts(service);
        Host.prepareStreams();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(PlayerService.CHANNEL_ID, notification.getChannelId());
        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel(PlayerService.CHANNEL_ID));
        assertEquals(context.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("راديو هلا", notification.extras.getString(Notification.EXTRA_TEXT));

        // Waits until the service marks itself started and its player is playing.
        assertTrue(Host.idleUntil(() -> service.mStarted && service.mMediaPlayer.isPlaying()));
        // playPausePlayer toggles the state: a first call pauses, a second call plays again.
        service.playPausePlayer();
        assertFalse(service.mMediaPlayer.isPlaying());
        service.playPausePlayer();
        assertTrue(service.mMediaPlayer.isPlaying());

        // The notification reopens the player with FROM "service" and the name of the channel that
        // is playing.
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("service", reopen.getStringExtra("FROM"));
        assertEquals("the channel playing now", "راديو هلا", reopen.getStringExtra("NAME"));
        ActivityOpenChannel player = Robolectric.buildActivity(ActivityOpenChannel.class, reopen).setup().get();
        shadowOf(getMainLooper()).idle();
        // Reopened from the notification, the player leaves the service running.
        assertNull("not restarted", shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        assertEquals("راديو هلا", ((TextView) player.findViewById(R.id.channel)).getText().toString());
        assertEquals(LISTENING.trim(), ((TextView) player.findViewById(R.id.message)).getText().toString().trim());
        assertEquals(R.drawable.pause, icon(player.findViewById(R.id.btnPlay)));

        String down = "http://newsapps.example/streams/down";
        // Preparing this data source will throw an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(down), new IOException("unreachable"));
        ContextCompat.startForegroundService(context, new Intent(context, PlayerService.class).putExtra("ID", 3).putExtra("URL", down));
        Host.deliverStarts(service);
        Host.prepareStreams();
        shadowOf(getMainLooper()).idle();
        // The failed stream leaves mPrepared and mStarted both false.
        assertFalse("a stream that fails to prepare is not started", service.mPrepared || service.mStarted);
    }

    @Test
    public void favoriteRadiosListChannelsThenTrendingAndOpenThePlayer() throws Exception {
        // Both radio tabs are loaded before the favourites screen opens.
        ActivityMainTabs main = Robolectric.buildActivity(ActivityMainTabs.class).setup().get();
        Host.loadedList(Host.page(main, 1));
        Host.loadedList(Host.page(main, 2));
        SQLiteDatabase db = new AssetsDBHelper(context).getWritableDatabase();
        db.execSQL("INSERT INTO favorite_radios (channel_id) VALUES (2)");
        db.close();

        ActivityFavoritesRadios favorites = Robolectric.buildActivity(ActivityFavoritesRadios.class).setup().get();
        ListView list = Host.loadedList(favorites.getWindow().getDecorView());
        // Only channel 2 is inserted here, yet the list holds two rows: a channel row first and a
        // trending row second.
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
        // Opened from the favourites list, the intent still carries FROM "main".
        assertEquals("main", second.getStringExtra("FROM"));
    }
}
