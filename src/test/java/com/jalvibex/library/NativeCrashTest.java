package com.jalvibex.library;

import com.jalvibex.example.Start;
import com.jalvibex.stubs.ReportServer;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A crash file that the NDK module left in the SDK's folder is sent as an Error report at the
 * next launch, and removed.
 */
public class NativeCrashTest extends LaunchedSdk {

    @Test
    public void crashFileIsSentAtNextLaunch() throws Exception {
        Start.openExampleScreen();
        File crashFile = new File(SessionManager.getInstance().getMediaStore().getNdkPath(), "crashInfo_1000");
        FileUtils.writeStringToFile(crashFile, "SIGSEGV in libgame.so\n#00 pc 0000abcd libgame.so", StandardCharsets.UTF_8);

        Jalvibex.relaunch();

        List<ReportServer.Report> reports = Start.awaitReports(server, 1, 60000);
        assertEquals(1, reports.size());
        JSONObject issue = reports.get(0).issue;
        assertEquals("error", issue.getString("type"));
        assertEquals(5, issue.getInt("severity"));
        assertEquals("Native crash: SIGSEGV in libgame.so", issue.getString("summary"));
        assertTrue(issue.getString("description").contains("#00 pc 0000abcd libgame.so"));
        assertFalse(crashFile.exists());
    }
}
