package com.fendano.sudannewspapers;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.fendano.sudannewspapers.ui.SectionsPagerAdapter;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The host's part that Robolectric leaves out (../shared/ANDROID.md), for the start and the tests. */
final class Host {
    static final long WAIT_MS = 15000;
    private static final List<Runnable> preparing = new ArrayList<>();

    /** Starts the content stand-in (stubs/server) once and points the JVM's proxy setting at it. */
    static void start() throws Exception {
        if (System.getProperty("http.proxyPort") == null) {
            HttpServer server = (HttpServer) Class.forName("ContentServer").getMethod("start", int.class).invoke(null, 0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        }
        Robolectric.setupContentProvider(PicassoProvider.class, "com.fendano.sudannewspapers.com.squareup.picasso");
    }

    /** Runs the main looper until done holds (background callbacks land there); false on time-out. */
    static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        return idleUntil(done, WAIT_MS);
    }

    static boolean idleUntil(BooleanSupplier done, long waitMs) throws InterruptedException {
        long end = System.currentTimeMillis() + waitMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** Swipes the main screen to a tab and returns its page. */
    static View page(ActivityMainTabs activity, int index) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        pager.setCurrentItem(index);
        shadowOf(getMainLooper()).idle();
        return ((SectionsPagerAdapter) pager.getAdapter()).getItem(index).getView();
    }

    /** The list of a screen or page, once it shows rows. */
    static ListView loadedList(View view) throws InterruptedException {
        ListView list = view.findViewById(R.id.list);
        assertTrue("no rows", idleUntil(() -> list.getCount() > 0));
        return list;
    }

    /** The number a count query gives on the app's database. */
    static long count(String sql) {
        SQLiteDatabase db = new AssetsDBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        try {
            return DatabaseUtils.longForQuery(db, sql, null);
        } finally {
            db.close();
        }
    }

    static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Creates PlayerService as the system would, lists it as running and hands its binder to
     * bindService. As on a device, a binding connects after the service has had the starts sent
     * before it, and a stream is prepared later (prepareStreams).
     */
    static PlayerService playerService() {
        Application app = RuntimeEnvironment.getApplication();
        preparing.clear();
        ShadowPausedAsyncTask.overrideExecutor(preparing::add);
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, PlayerService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
        shadowOf(app).setComponentNameAndServiceForBindService(info.service, service.new LocalBinder() {
            @Override
            PlayerService getService() {
                deliverStarts(service);
                return super.getService();
            }
        });
        return service;
    }

    /** Prepares the streams PlayerService has asked for so far; the player hears of it through the main looper. */
    static void prepareStreams() {
        while (!preparing.isEmpty()) preparing.remove(0).run();
    }

    /** The next start the app sent to a service; Robolectric lists bindService among them, without extras. */
    private static Intent nextStart() {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && intent.getExtras() == null);
        return intent;
    }

    /** Hands the service each start the app sent it, with a media stream for its URL. */
    static void deliverStarts(PlayerService service) {
        Intent intent;
        while ((intent = nextStart()) != null) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(intent.getStringExtra("URL")),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
            service.onStartCommand(intent, 0, 1);
        }
    }

    /**
     * A server for the app's calls that holds each call until answer() or fail() ends it, so a test
     * chooses when an answer lands. While it runs the JVM's proxy setting points at it, and it
     * keeps what crashes on any thread.
     */
    static final class HeldCalls implements AutoCloseable {
        final List<Socket> calls = new CopyOnWriteArrayList<>();
        final List<Throwable> crashes = new CopyOnWriteArrayList<>();
        private final ServerSocket server = new ServerSocket(0);
        private final String port = System.getProperty("http.proxyPort");
        private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

        HeldCalls() throws IOException {
            new Thread(() -> {
                try {
                    while (true) calls.add(server.accept());
                } catch (IOException closed) {
                    // close() ends the server
                }
            }).start();
            System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        }

        /** Answers the held calls with the body and lets them go. */
        void answer(String body) throws IOException {
            for (Socket call : calls) {
                call.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length()
                        + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
                call.shutdownOutput();
                calls.remove(call);
            }
        }

        /** Drops the held calls, which then fail. */
        void fail() throws IOException {
            for (Socket call : calls) {
                call.close();
                calls.remove(call);
            }
        }

        /** Fails the app's first calls, once it has made them, and sees them made again only 5 s later. */
        void assertFailedCallsRetriedOnlyAfterAPause(int count) throws Exception {
            assertTrue(idleUntil(() -> calls.size() == count));
            fail();
            idleUntil(() -> !calls.isEmpty(), 1000);
            assertEquals("no retry at once", 0, calls.size());
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertTrue("retried after the pause", idleUntil(() -> calls.size() == count));
        }

        @Override
        public void close() throws IOException {
            server.close();
            fail();
            System.setProperty("http.proxyPort", port);
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
