package com.jalvibex.library;

import com.jalvibex.example.Start;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.stubs.ReportServer;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The user's email and attributes travel with a report; a cleared attribute does not.
 */
public class EmailAndAttributesTest extends LaunchedSdk {

    @Test
    public void emailAndAttributesAreSent() throws Exception {
        Start.openExampleScreen();

        Jalvibex.setEmail("ann@example.com");
        Jalvibex.setAttribute("plan", "gold");
        Jalvibex.setAttribute("cart", 3);
        Jalvibex.setAttribute("coupon", "X1");
        Jalvibex.clearAttribute("coupon");
        assertEquals("ann@example.com", Jalvibex.getEmail());
        assertEquals("gold", Jalvibex.getAttribute("plan"));
        Jalvibex.upload("Attributes", "", IssueSeverity.Medium);

        List<ReportServer.Report> reports = Start.awaitReports(server, 1, 60000);
        assertEquals(1, reports.size());
        assertEquals("ann@example.com", reports.get(0).issue.getString("email"));
        JSONObject attrs = new JSONObject(file(reports.get(0), "manifest.json")).getJSONObject("attrs");
        assertEquals("gold", attrs.getString("plan"));
        assertEquals(3, attrs.getInt("cart"));
        assertFalse(attrs.has("coupon"));
    }
}
