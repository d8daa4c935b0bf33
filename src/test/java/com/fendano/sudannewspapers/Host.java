package com.fendano.sudannewspapers;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/** The host's part that Robolectric leaves out (../shared/ANDROID.md), for the start and the tests. */
final class Host {
    static final long WAIT_MS = 15000;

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
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }
}
