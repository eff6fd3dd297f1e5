package com.drabelix.reader.dev;

import com.drabelix.reader.server.LocalServer;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start (`mvn -q test-compile exec:java`): the local server on 127.0.0.1 as the app's http
 * proxy, then the app under Robolectric (LaunchRunner).
 */
public final class LaunchApp {
    public static void main(String[] args) throws Exception {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        LocalServer server = LocalServer.start();
        server.useAsProxy();
        System.out.println("[launch] local server on 127.0.0.1:" + server.port() + " (used as http and https proxy)");
        Result result;
        try {
            result = new JUnitCore().run(LaunchRunner.class);
        } finally {
            server.stop();
        }
        for (Failure f : result.getFailures()) {
            System.out.println("[launch] FAILED: " + f.getMessage());
            System.out.println(f.getTrace());
        }
        System.out.println("[launch] " + (result.wasSuccessful() ? "OK" : "FAILED"));
        System.out.flush();
        // Robolectric leaves a non-daemon main thread running: exit, or exec:java never ends
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
