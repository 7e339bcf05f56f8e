package com.jalvibex.library;

import com.jalvibex.example.Start;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.stubs.ReportServer;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * A bug reported from code reaches the server with its summary, description and severity.
 */
public class ReportFromCodeTest extends LaunchedSdk {

    @Test
    public void uploadSendsABugReport() throws Exception {
        Start.openExampleScreen();

        Jalvibex.upload("Checkout broken", "Pay button does nothing", IssueSeverity.Critical);

        List<ReportServer.Report> reports = Start.awaitReports(server, 1, 60000);
        assertEquals(1, reports.size());
        JSONObject issue = reports.get(0).issue;
        assertEquals("bug", issue.getString("type"));
        assertEquals(4, issue.getInt("severity"));
        assertEquals("Checkout broken", issue.getString("summary"));
        assertEquals("Pay button does nothing", issue.getString("description"));
    }
}
