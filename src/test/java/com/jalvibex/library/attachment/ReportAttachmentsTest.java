package com.jalvibex.library.attachment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvibex.example.ExampleActivity;
import com.jalvibex.example.Start;
import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.LaunchedSdk;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.stubs.ReportServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ReportAttachmentsTest extends LaunchedSdk {

    @Test
    public void providedAttachmentsGoIntoTheBundle() throws Exception {
        Robolectric.buildActivity(ExampleActivity.class).setup();
        final List<Report.Type> askedFor = new ArrayList<>();
        Jalvibex.setReportAttachmentsProvider(new ReportAttachmentsProvider() {
            @Override
            public ArrayList<CustomAttachment> getAttachments(Report report) {
                askedFor.add(report.getType());
                CustomAttachment text = CustomAttachment.fromDataString("user=42 cart=3");
                text.setFileName("state.txt");
                CustomAttachment bytes = CustomAttachment.fromDataBytes(new byte[]{1, 2, 3});
                bytes.setFileName("dump.bin");
                ArrayList<CustomAttachment> list = new ArrayList<>();
                list.add(text);
                list.add(bytes);
                return list;
            }
        });

        Jalvibex.upload("With attachments", "", IssueSeverity.Medium);

        List<ReportServer.Report> reports = Start.awaitReports(server, 1, 60000);
        assertEquals(1, reports.size());
        assertEquals(Report.Type.Bug, askedFor.get(0));
        assertEquals("user=42 cart=3", file(reports.get(0), "attachments/state.txt"));
        assertArrayEquals(new byte[]{1, 2, 3}, reports.get(0).files.get("attachments/dump.bin"));
        JSONArray streams = new JSONObject(file(reports.get(0), "manifest.json")).getJSONArray("files");
        List<String> attachmentFiles = new ArrayList<>();
        for (int i = 0; i < streams.length(); i++) {
            if ("attachment".equals(streams.getJSONObject(i).getString("type"))) {
                attachmentFiles.add(streams.getJSONObject(i).getString("filename"));
            }
        }
        assertTrue(attachmentFiles.contains("attachments/state.txt"));
        assertTrue(attachmentFiles.contains("attachments/dump.bin"));
    }
}
