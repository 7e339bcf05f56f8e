package com.jalvibex.example;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;

import com.jalvibex.library.Jalvibex;

import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import java.util.HashMap;

/**
 * The example host app: launches the SDK with the endpoint given in the system property
 * jalvibex.endpoint and the token in jalvibex.token.
 */
public class ExampleApp extends Application {
    /**
     * Options a test adds to the launch; set them before the app is created.
     */
    public static final HashMap<String, Object> extraOptions = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // A device has a battery, free disk space and a process id; Robolectric, the host here,
        // reports none until told (4 GB in 4 KB blocks, 1 GB free).
        sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        for (File partition : new File[]{new File("/data"), Environment.getRootDirectory(), Environment.getExternalStorageDirectory()}) {
            ShadowStatFs.registerStats(partition, 1 << 20, 1 << 18, 1 << 18);
        }
        ShadowProcess.setPid((int) ProcessHandle.current().pid());

        HashMap<String, Object> options = new HashMap<>();
        options.put("endpoint", System.getProperty("jalvibex.endpoint"));
        // The app does not ask for external storage.
        options.put("UseSdCard", false);
        options.putAll(extraOptions);
        Jalvibex.launch(this, System.getProperty("jalvibex.token", "example-token"), options);
    }
}
