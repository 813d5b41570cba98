package com.dorrevik;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorrevik.stub.StandInServer;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in server of stubs/ once for the test run and points the SDK at it.
 */
public final class TestServer {
    private static StandInServer server;

    public static synchronized StandInServer start() throws IOException {
        if (server == null) {
            server = StandInServer.start(0, new File("stubs/data/server.json"), new File("stubs/data/files"));
        }
        System.setProperty("dorrevik.server", server.url());
        return server;
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
