package com.drabelix.reader.internal;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.drabelix.reader.server.LocalServer;

import java.util.function.BooleanSupplier;

/** Starts the local server once (the app reaches it as its http proxy) and waits on background work. */
public final class TestSupport {
    private static LocalServer server;

    private TestSupport() {
    }

    public static synchronized void startServer() throws Exception {
        if (server == null) {
            server = LocalServer.start();
        }
        server.useAsProxy();
    }

    /** Runs the main looper until the condition holds, and fails the test when it doesn't within 30 s. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        if (!waitUntil(condition, 30000)) throw new AssertionError("timed out waiting");
    }

    /** Runs the main looper until the condition holds (what background threads post arrives there). */
    public static boolean waitUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return true;
    }
}
