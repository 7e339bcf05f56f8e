package com.jalvibex.library;

import com.jalvibex.example.ExampleApp;
import com.jalvibex.stubs.ReportServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

/**
 * Base of the tests that run the example host app, which launches the SDK against the report
 * server stand-in started here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public abstract class LaunchedSdk {
    protected static ReportServer server;

    @BeforeClass
    public static void startServer() {
        server = ReportServer.start();
        System.setProperty("jalvibex.endpoint", server.endpoint());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    protected static String file(ReportServer.Report report, String name) {
        byte[] data = report.files.get(name);
        return data == null ? "" : new String(data, StandardCharsets.UTF_8);
    }
}
