package com.jalvibex.library;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.jalvibex.example.ExampleActivity;
import com.jalvibex.example.ExampleApp;
import com.jalvibex.example.Start;
import com.jalvibex.library.data.IssueSeverity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * With the SD card option on, capture waits for the storage permission; a refusal turns the option
 * off and recording starts anyway.
 */
public class StoragePermissionTest extends LaunchedSdk {

    @BeforeClass
    public static void useSdCard() {
        ExampleApp.extraOptions.put("UseSdCard", true);
    }

    @Test
    public void refusedPermissionStillRecords() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        Start.runFor(1000);
        assertTrue(SessionManager.getInstance().getVideoInfo().getKeys().isEmpty());

        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(RequestPermissionsActivity.class.getName(), request.getComponent().getClassName());
        RequestPermissionsActivity permissions = Robolectric.buildActivity(RequestPermissionsActivity.class, request).setup().get();
        permissions.onRequestPermissionsResult(1, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[]{PackageManager.PERMISSION_DENIED});
        Start.runFor(2000);

        assertFalse(SessionManager.getInstance().getReportConfig().isExternalStorageEnabled());
        assertFalse(SessionManager.getInstance().getVideoInfo().getKeys().isEmpty());
        Jalvibex.upload("Without SD card", "", IssueSeverity.Medium);
        assertEquals(1, Start.awaitReports(server, 1, 60000).size());
    }
}
