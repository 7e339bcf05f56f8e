package com.jalvibex.library;

import com.jalvibex.example.Start;
import com.jalvibex.stubs.ReportServer;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A handled exception is sent as an Error report at Medium severity, with its crash info.
 */
public class HandledExceptionTest extends LaunchedSdk {

    @Test
    public void logExceptionSendsAnErrorReport() throws Exception {
        Start.openExampleScreen();

        Jalvibex.logException(new IllegalStateException("cart is empty"));

        List<ReportServer.Report> reports = Start.awaitReports(server, 1, 60000);
        assertEquals(1, reports.size());
        JSONObject issue = reports.get(0).issue;
        assertEquals("error", issue.getString("type"));
        assertEquals(2, issue.getInt("severity"));
        assertEquals("Handled java.lang.IllegalStateException", issue.getString("summary"));
        assertTrue(issue.getString("description").endsWith("cart is empty"));
        String crash = file(reports.get(0), "crash.json");
        assertTrue(crash, crash.contains("\"handled\":true"));
    }
}
