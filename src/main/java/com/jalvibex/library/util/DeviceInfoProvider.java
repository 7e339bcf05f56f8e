/*
 * Collects device facts for the library: screen geometry and the encoded video size derived from
 * it, plus battery, storage, memory, package version, rotation, network, Bluetooth, locale, ABI
 * and identity values. Most results are cached in instance fields after the first read.
 * updateScreenInfo fills the screen and video fields once and reuses them until resetCache clears
 * screenSize, display metrics are re-read only when the rotation changes, and the rotation is
 * re-read only after 100 ms outside multi-window mode. Battery data comes from a sticky broadcast
 * whose receiver keeps the cached intent current, and storage figures come from lazily created
 * StatFs objects that refreshStorageStats re-reads. Video sizing depends on the session's video
 * settings (orientation and encoder scale) and on the sizes MediaCodecHelper reports as supported.
 */
package com.jalvibex.library.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.LocaleList;
import android.os.StatFs;
import android.os.UserManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.jalvibex.library.ActivityTracker;
import com.jalvibex.library.Orientation;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.capture.RecordingMode;
import com.jalvibex.library.data.DeviceIdentity;
import com.jalvibex.library.data.DiskMemoryLevel;
import com.jalvibex.library.data.VideoRecordingType;
import com.jalvibex.library.encode.mediacodec.MediaCodecHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DeviceInfoProvider {
    /**
     * Square encoder candidates built in the static block from resolutionSteps, 480x480 and
     * 640x640, and passed to MediaCodecHelper.getMaxSupportedSize.
     */
    private static final List<Size> videoResolutions = new ArrayList<Size>();
    /**
     * Square candidates from 128 to 480 built from fallbackSteps;
     * MediaCodecHelper.getSupportedSizes filters them when the encoder scale is below 1.
     */
    private static final List<Size> fallbackResolutions = new ArrayList<Size>();
    private static final String logTag = DeviceInfoProvider.class.getSimpleName();

    /**
     * Reused output of getDisplayMetrics: every caller gets this same object, and it is
     * overwritten in place when the rotation changes.
     */
    private final DisplayMetrics displayMetrics = new DisplayMetrics();

    private ActivityManager activityManager;
    private ActivityManager.MemoryInfo memoryInfo;
    private PackageInfo packageInfo;

    // last battery intent received, cached
    private volatile Intent batteryIntent;
    /**
     * Created lazily by initStatFs; externalStats stays null in a restricted environment, and each
     * caller checks for that before use.
     */
    private volatile StatFs dataStats, rootStats, externalStats;

    /**
     * Rotation in degrees at which displayMetrics was last filled; null means there is no valid
     * cache, which resetCache forces.
     */
    private Integer lastRotation;
    private Display display;
    /**
     * Result of the manifest scan in hasBluetoothPermission; null until the first check, and
     * consulted only below Android M.
     */
    private Boolean hasBluetoothPermission;

    /**
     * Square size for every recording mode except Video, set together with defaultOffset in
     * updateScreenInfo.
     */
    private volatile Size defaultVideoSize;
    private volatile int defaultOffset;
    /**
     * Last raw Surface.ROTATION_* value read by getRotationDegrees, reused between re-reads.
     */
    private volatile int rotation;
    /**
     * Null until getWifiSsid checks ACCESS_WIFI_STATE; the answer is then kept for the instance's
     * lifetime.
     */
    private volatile Boolean hasWifiPermission;
    /**
     * Wall-clock time of the last rotation read, used for the 100 ms throttle.
     */
    private volatile long lastRotationTime;

    /**
     * Density from the real display metrics at the last updateScreenInfo; isDensityChanged
     * compares the live value against it.
     */
    private Float density;
    /**
     * Screen size in density-scaled units in the display's natural orientation; a non-null value
     * marks the whole screen and video cache as filled.
     */
    private PointF screenSize;

    /**
     * Encoder frame size for Video mode; videoOffset and videoScale are derived from it in
     * updateScreenInfo.
     */
    private Size videoSize;
    private int videoOffset;

    /**
     * Device pixels per encoded pixel along the longer side, e.g. 1920 / 640 = 3.0.
     */
    private float videoScale;

    // Candidate sizes for the longer side of the encoded video
    private static final int[] resolutionSteps = new int[]{480, 640};

    // Candidate sizes used when the encoder scale is reduced
    private static final int[] fallbackSteps = new int[]{128, 240, 320, 480};

    // build square candidate sizes from the steps
    static {
        for(int step : resolutionSteps)
            videoResolutions.add(new Size(step, step));

        for (int fallbackStep : fallbackSteps)
            fallbackResolutions.add(new Size(fallbackStep, fallbackStep));
    }

    /**
     * Re-reads through getMetrics, unlike getMetricsFor which prefers real metrics, and only when
     * getRotationDegrees reports a rotation different from the last fill.
     */
    public DisplayMetrics getDisplayMetrics(Context context) {
        int rotation = getRotationDegrees(context);

        // Same rotation as the last fill: the cached object is returned without querying the
        // WindowManager.
        if (lastRotation != null && lastRotation == rotation)
            return displayMetrics;

        ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(displayMetrics);

        lastRotation = rotation;

        return displayMetrics;
    }

    /**
     * Triggers the one-time screen computation; the returned PointF is the cached object itself.
     */
    public PointF getScreenSize(Context context) {
        updateScreenInfo(context);

        return screenSize;
    }

    public float getDensity(Context context) {
        updateScreenInfo(context);
        return density;
    }

    /**
     * Video mode gets the size fitted to the screen; any other mode, including null, gets the
     * default square size.
     */
    public Size getVideoSize(Context context, RecordingMode recordingMode){
        updateScreenInfo(context);

        if (recordingMode == RecordingMode.Video)
            return videoSize;

        return defaultVideoSize;
    }

    public Size getDefaultVideoSize(Context context){
        return getVideoSize(context, RecordingMode.Video);
    }

    /**
     * Fills the screen cache as a side effect; the value returned is 0 regardless of the cache.
     */
    public int getMinOffset(Context context){
        updateScreenInfo(context);
        return 0;
    }

    public int getVideoOffset(Context context){
        return getOffset(context, RecordingMode.Video);
    }

    /**
     * The offset pairs with getVideoSize: it is half the difference between the encoded shorter
     * side and the device's shorter side converted into encoder pixels.
     */
    public int getOffset(Context context, RecordingMode recordingMode){
        updateScreenInfo(context);

        if (recordingMode == RecordingMode.Video)
            return videoOffset;

        return defaultOffset;
    }

    /**
     * Returns the display density rounded to the nearest 0.5.
     */
    public float getDensityScale(Context context) {
        // Reads the density from the resources' metrics. Example: density 2.625 gives floor 2 and
        // deviation 0.625, which adds 0.5 for 2.5; 2.8 adds 1 for 3.0; 1.2 stays 1.0.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float floor = (float)Math.floor(dm.density);

        float roundedDensity = floor;
        float deviation = dm.density - floor;
        if ( deviation >= 0.75)
            roundedDensity += 1;
        else if (deviation >= 0.25)
            roundedDensity += 0.5;

        return roundedDensity;
    }

    /**
     * Compares only the width with the first step, 480.
     */
    public boolean isSmallVideo(Context context) {
        updateScreenInfo(context);
        return videoSize.getWidth() == resolutionSteps[0];
    }

    /**
     * Video mode returns device pixels per encoded pixel; other modes return the density from the
     * rotation-cached display metrics.
     */
    public float getScale(Context context, RecordingMode recordingMode) {
        updateScreenInfo(context);

        if (recordingMode == RecordingMode.Video)
            return videoScale;

        return getDisplayMetrics(context).density;
    }

    public void resetCache(Context context){
        // Clearing both caches forces updateScreenInfo and getDisplayMetrics to re-read the
        // display on the next call.
        screenSize = null;
        lastRotation = null;
        // Refills the screen and video fields at once; displayMetrics is refilled on its next
        // getDisplayMetrics call.
        updateScreenInfo(context);
    }

    /**
     * Returns false until updateScreenInfo has stored a density; after that it compares the live
     * real-metrics density with the stored value.
     */
    public boolean isDensityChanged(Context context){
        if (density == null)
            return false;

        DisplayMetrics displayMetrics = getMetricsFor(getDisplay(context));

        return displayMetrics.density != density;
    }

    /**
     * Runs only while screenSize is null and computes, in order, density, screen size, Video-mode
     * size, scale and offset, then the default square size and its offset. All pixel values come
     * from the real display metrics.
     */
    private void updateScreenInfo(Context context){
        if (screenSize != null)
            return;

        Display display = getDisplay(context);
        DisplayMetrics displayMetrics = getMetricsFor(display);
        Orientation orientation = SessionManager.getInstance().getVideoSettings().getOrientation();

        density = displayMetrics.density;
        screenSize = computeScreenSize(context, displayMetrics, display.getRotation());
        // The screen size is rounded to whole units before the choice, e.g. 432x768 in Portrait
        // leads to 368x640.
        videoSize = selectVideoSize(new Size(Math.round(screenSize.x), Math.round(screenSize.y)), orientation);

        int maxDeviceSize = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
        int minDeviceSize = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        // Uses real pixel dimensions, not density units: 1920 pixels against a longest side of 640
        // gives a scale of 3.0.
        videoScale = (float)maxDeviceSize / Math.max(videoSize.getWidth(), videoSize.getHeight());

        // Device aspect ratios are not always equal to encoded one, so we need to compute scaling for reduced dimension
        int encReducedDeviceSize = Math.round((float)minDeviceSize / videoScale);
        // Example: device shorter side 1080 / 3.0 = 360 encoder pixels, and an encoded shorter
        // side of 368 gives (368 - 360) / 2 = 4. Integer division drops any half pixel.
        videoOffset = (  Math.min(videoSize.getWidth(), videoSize.getHeight()) - encReducedDeviceSize) / 2;

        // Magic number of default square video size
        int defaultVideoSize = Math.min(850,
                maxDeviceSize >= 800 && displayMetrics.density < 1.5 ? maxDeviceSize / 2 :
                        Math.round((float) maxDeviceSize / displayMetrics.density) );

        // Example: 1920 / 731 is about 2.627.
        float defaultVideoScale = (float)maxDeviceSize / defaultVideoSize;

        this.defaultVideoSize = new Size(defaultVideoSize, defaultVideoSize);
        encReducedDeviceSize = Math.round((float)minDeviceSize / defaultVideoScale);
        // Example: round(1080 / 2.627) = 411, so the offset is (731 - 411) / 2 = 160.
        this.defaultOffset = (  Math.max(this.defaultVideoSize.getWidth(), this.defaultVideoSize.getHeight()) - encReducedDeviceSize) / 2;
    }

    /**
     * Uncached, unlike getDisplayMetrics; from Jelly Bean MR1 it includes areas taken by system
     * decorations.
     */
    public DisplayMetrics getRealDisplayMetrics(Context context){
        return getMetricsFor(getDisplay(context));
    }

    /**
     * Returns a new object on each call; getRealMetrics exists only from API 17, so older versions
     * use getMetrics.
     */
    private DisplayMetrics getMetricsFor(Display display) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            display.getRealMetrics(displayMetrics);
        else
            display.getMetrics(displayMetrics);

        return displayMetrics;
    }

    /**
     * Divides pixel dimensions by the rounded density scale and swaps them for 90 and 270 degree
     * rotations. Example: 1920x1080 real pixels at rotation 90 with scale 2.5 becomes 432x768.
     */
    private PointF computeScreenSize(Context context, DisplayMetrics displayMetrics, int rotation) {
        float scaleFactor = getDensityScale(context);

        float displayHeight = (float)displayMetrics.heightPixels / scaleFactor;
        float displayWidth = (float)displayMetrics.widthPixels / scaleFactor;

        return (  rotation == Surface.ROTATION_90
                            || rotation == Surface.ROTATION_270
                ) ?
                new PointF(displayHeight, displayWidth) : new PointF(displayWidth, displayHeight);
    }

    /**
     * An encoder scale below 1 is tried first against the fallback sizes. If that yields nothing,
     * the smallest step covering the longer side is taken, stopping early at a step equal to the
     * codec's maximum supported width. Mixed orientation gets a square; other orientations get a
     * rectangle from computeVideoSize.
     */
    private Size selectVideoSize(Size deviceSize, Orientation orientation){
        Size result = null;

        float encoderScale = SessionManager.getInstance().getVideoSettings().getScale();

        if (encoderScale < 1) {
            result = findClosestSize(deviceSize, encoderScale);
        }

        if (result != null)
            return result;

        // May be null; the loop then applies no codec limit.
        Size maxResolution = MediaCodecHelper.getMaxSupportedSize(videoResolutions);
        int maxDimension = Math.max(deviceSize.getWidth(), deviceSize.getHeight());

        // Lets select minimal but greater than offered resolution
        int selected = resolutionSteps[resolutionSteps.length - 1];

        // Example: a longer side of 768 fits no step, so 640 stays; 400 selects 480. If the
        // codec's maximum width is 480, 480 is chosen even for 768.
        for (int i=0; i < resolutionSteps.length; i++) {
            if (maxDimension <= resolutionSteps[i] || (maxResolution != null && maxResolution.getWidth() == resolutionSteps[i])) {
                selected = resolutionSteps[i];
                break;
            }
        }

        if (orientation == Orientation.Mixed) {
            // When isSamsungMediaProjection holds, the square is forced to the smallest step, 480.
            if (isSamsungMediaProjection())
                selected = resolutionSteps[0];

            return new Size(selected, selected);
        } else
            return computeVideoSize(deviceSize, orientation, selected, maxDimension);
    }

    /**
     * Takes the step covering the longer side as the base, scales it, and returns the supported
     * fallback size whose width is nearest. An empty supported list returns null, so
     * selectVideoSize falls back to its normal path. Example: longer side 768 gives base 640, and
     * scale 0.5 gives 320, matching 320x320 if it is supported.
     */
    private Size findClosestSize(Size baseSize, float scaleFactor){
        int maxDimension = Math.max(baseSize.getWidth(), baseSize.getHeight());
        int selected = resolutionSteps[resolutionSteps.length - 1];

        for (int i=0; i < resolutionSteps.length; i++) {
            if (maxDimension <= resolutionSteps[i]) {
                selected = resolutionSteps[i];
                break;
            }
        }

        int toFindSize = Math.round(selected * scaleFactor);

        List<Size> resolutions = MediaCodecHelper.getSupportedSizes(fallbackResolutions);

        if (resolutions.size() == 0)
            return null;

        int resultIndex = 0;
        // The strict comparison keeps the earlier entry on equal distance, e.g. target 400 keeps
        // 320 over 480 when 320 comes first in the list.
        for (int i=1; i < resolutions.size(); i++){
            if (Math.abs(resolutions.get(resultIndex).getWidth() - toFindSize)
                    > Math.abs(resolutions.get(i).getWidth() - toFindSize))
                resultIndex = i;
        }

        return resolutions.get(resultIndex);
    }

    private Size computeVideoSize(Size deviceSize, Orientation orientation, int choosedSize, int maxDimension){
        // Scales the chosen longer side by the device's aspect ratio to get the shorter side.
        // Example: 640 * 432 / 768 = 360, which the rounding below raises to 368.
        int offsetSize = Math.round((float)choosedSize * ((float)Math.min(deviceSize.getWidth(), deviceSize.getHeight()) / maxDimension));

        if (orientation != Orientation.Mixed){
            // round up to a multiple of 16
            int remainder = offsetSize % 16;
            if (remainder != 0)
                offsetSize += 16 - remainder;
        }

        // Any orientation without a case here yields null.
        switch (orientation) {
            case Landscape:
                return new Size(choosedSize, offsetSize);
            case Portrait:
                return new Size(offsetSize, choosedSize);
        }
        return null;
    }

    /**
     * True only for MediaProjection recording on a device whose manufacturer string matches
     * case-insensitively and that runs API 23 exactly.
     */
    private static boolean isSamsungMediaProjection() {
        if (SessionManager.getInstance().getVideoRecordingType() != VideoRecordingType.MediaProjection)
            return false;

        if (!"samsung".equalsIgnoreCase(Build.MANUFACTURER))
            return false;

        return Build.VERSION.SDK_INT == Build.VERSION_CODES.M;
    }

    /**
     * Any non-zero EXTRA_PLUGGED value counts, so AC, USB and wireless all report plugged.
     */
    public boolean isPlugged(Context context) {
        registerBatteryReceiver(context);

        // batteryIntent stays null when registration is skipped in a restricted environment or
        // when no sticky broadcast exists, and the device then counts as unplugged.
        return batteryIntent != null && batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    @NonNull
    public BatteryState getBatteryState(Context context) {
        boolean pluggedAndAcOrUsb = isPlugged(context);

        if (!pluggedAndAcOrUsb)
            return BatteryState.Unplugged;

        // Rounding makes 99.5 percent and above count as Full, e.g. 199 of scale 200 gives 99.5,
        // which rounds to 100.
        int batteryLevel = Math.round(getBatteryLevel(context));
        return batteryLevel >= 100 ? BatteryState.Full : BatteryState.Charging;
    }

    /**
     * Scales EXTRA_LEVEL by EXTRA_SCALE into a percentage, e.g. level 57 of scale 100 gives 57.0;
     * missing extras or no intent give 0.
     */
    public float getBatteryLevel(Context context) {
        registerBatteryReceiver(context);

        if (batteryIntent == null) {
            return 0f;
        }

        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        if (level == -1 || scale == -1) {
            return 0f;
        }

        return ((float) level / (float) scale) * 100f;
    }

    /**
     * registerReceiver returns the current sticky ACTION_BATTERY_CHANGED intent, which fills
     * batteryIntent at once. The receiver then replaces the intent on each later broadcast, and a
     * non-null batteryIntent stops further registration.
     */
    private void registerBatteryReceiver(final Context context){
        if (batteryIntent != null)
            return;

        // In a restricted environment nothing is registered and batteryIntent stays null.
        if (AppStateUtils.isRestrictedEnvironment(context))
            return;

        IntentFilter batteryIntentFilter = new IntentFilter();
        batteryIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);

        BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (intent != null)
                    batteryIntent = intent;
            }
        };

        batteryIntent = context.registerReceiver(batteryReceiver, batteryIntentFilter);
    }

    /**
     * Returns null without permission, and also when the platform reports its unknown-SSID
     * placeholder.
     */
    public String getWifiSsid(Context context){
        // check for permission
        if (hasWifiPermission == null)
            hasWifiPermission = context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_WIFI_STATE)
                    == PackageManager.PERMISSION_GRANTED;

        if (!hasWifiPermission)
            return null;

        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        String ssid = wifiInfo.getSSID();
        return "<unknown ssid>".equalsIgnoreCase(ssid) ? null : ssid;
    }

    public String getNetworkOperatorName(Context context){
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getNetworkOperatorName();
    }

    /**
     * Reports space on the system root directory, not the data partition, in whole megabytes:
     * available blocks times block size, divided by 1,048,576.
     */
    public int getAvailableInternalStorage() {
        initStatFs();

        return (int) (getAvailableBlocks(rootStats) * getBlockSize(rootStats) / (1024 * 1024));
    }

    public int getAvailableExternalStorage() {
        return (int) (getAvailableExternalBytes() / (1024 * 1024));
    }

    private long getAvailableExternalBytes(){
        initStatFs();

        // externalStats stays null in a restricted environment, where no space is reported.
        if (externalStats == null)
            return 0;

        return getAvailableBlocks(externalStats) * getBlockSize(externalStats);
    }

    public int getTotalInternalStorage() {
        initStatFs();

        long totalInternalBytes = getBlockCount(rootStats) * getBlockSize(rootStats);
        return (int) (totalInternalBytes / (1024 * 1024));
    }

    public int getTotalExternalStorage() {
        initStatFs();

        if (externalStats == null)
            return 0;

        long totalExternalBytes = getBlockCount(externalStats) * getBlockSize(externalStats);
        return (int) (totalExternalBytes / (1024 * 1024));
    }

    /**
     * Used by getDiskMemoryLevel to measure free space on the /data partition.
     */
    private long getAvailableDataBytes(){
        initStatFs();
        return getAvailableBlocks(dataStats) * getBlockSize(dataStats);
    }

    /**
     * The long getters exist only from API 18; older versions use the int getters, whose results
     * are widened to long before any multiplication.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private long getBlockCount(StatFs statFs){
        //noinspection deprecation
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            return statFs.getBlockCountLong();

        return statFs.getBlockCount();
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private long getBlockSize(StatFs statFs){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            return statFs.getBlockSizeLong();

        return statFs.getBlockSize();
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private long getAvailableBlocks(StatFs statFs){
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            return statFs.getAvailableBlocksLong();

        return statFs.getAvailableBlocks();
    }

    /**
     * Whole megabytes, truncated: 3,221,225,472 bytes gives 3072, and 1,572,864 bytes gives 1.
     */
    private int toMegabytes(long size){
        return (int) (size / (1024 * 1024));
    }

    /**
     * Creates any missing StatFs first, then re-reads each path so later queries see the current
     * space; external is skipped when it was never created.
     */
    public void refreshStorageStats(){
        initStatFs();

        rootStats.restat(Environment.getRootDirectory().getAbsolutePath());
        if (externalStats != null){
            //noinspection deprecation
            externalStats.restat(Environment.getExternalStorageDirectory().getAbsolutePath());
        }

        dataStats.restat("/data");
    }

    /**
     * Root and /data stats are created whenever they are missing. External stats are created only
     * outside a restricted environment, which is checked through the session's application on each
     * call, so they can be created on a later call.
     */
    private void initStatFs(){
        if (rootStats == null){
            rootStats = new StatFs(Environment.getRootDirectory().getAbsolutePath());
        }

        if (!AppStateUtils.isRestrictedEnvironment(SessionManager.getInstance().getApplication())) {
            if (externalStats == null) {
                //noinspection deprecation
                externalStats = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
            }
        }

        if (dataStats == null){
            dataStats = new StatFs("/data");
        }
    }

    /**
     * Below Lollipop with external storage enabled in the report config, free external bytes
     * decide the level; in every other case free bytes on /data do.
     */
    public DiskMemoryLevel getDiskMemoryLevel() {
        long availableBytes = android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                && SessionManager.getInstance().getReportConfig().isExternalStorageEnabled()
                    ? getAvailableExternalBytes()
                    : getAvailableDataBytes();

        return DiskMemoryLevel.getByFreeDiskMemorySize(availableBytes);
    }

    /**
     * memoryInfo is refilled on each call; totalMem exists only from Jelly Bean, so older versions
     * report 0.
     */
    public int getTotalMemory(Context context){
        initActivityManager(context);
        activityManager.getMemoryInfo(memoryInfo);

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
            return toMegabytes(memoryInfo.totalMem);

        return 0;
    }

    /**
     * Available memory from the same refilled MemoryInfo, in whole megabytes.
     */
    public int getAvailableMemory(Context context){
        initActivityManager(context);
        activityManager.getMemoryInfo(memoryInfo);

        return toMegabytes(memoryInfo.availMem);
    }

    /**
     * The per-app heap limit in megabytes, as given by ActivityManager.
     */
    public int getMemoryClass(Context context){
        initActivityManager(context);

        return activityManager.getMemoryClass();
    }

    /**
     * Caches the service and one reusable MemoryInfo; the first caller's context supplies the
     * service.
     */
    private void initActivityManager(Context context){
        if (activityManager == null)
            activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

        if (memoryInfo == null)
            memoryInfo = new ActivityManager.MemoryInfo();
    }

    /**
     * Null when the package lookup failed.
     */
    public String getVersionName(Context context){
        initPackageInfo(context);
        return packageInfo != null
                ?  packageInfo.versionName
                : null ;
    }

    public int getVersionCode(Context context){
        initPackageInfo(context);

        return packageInfo != null
                ?  packageInfo.versionCode
                : -1 ;
    }

    /**
     * On NameNotFoundException packageInfo stays null, so later calls try the lookup again.
     */
    private void initPackageInfo(Context context){
        if (packageInfo != null)
            return;

        try {
            packageInfo = context
                    .getPackageManager()
                    .getPackageInfo(context.getApplicationContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException nnfe) {
            JalvibexLogger.logError(logTag, "Failed to initialize mPackageInfo.", nnfe);
        }
    }

    /**
     * Maps the cached Surface rotation to 0, 90, 180 or 270 degrees.
     */
    public int getRotationDegrees(Context context){
        long curTime = System.currentTimeMillis();

        ActivityTracker tracker = SessionManager.getInstance().getRecordingGate();

        // re-read the display rotation at most every 100 ms unless the app is in multi-window mode
        if (tracker != null && tracker.isInMultiWindowMode() || curTime - lastRotationTime > 100) {
            rotation = getDisplay(context).getRotation();
            lastRotationTime = curTime;
        }

        int degrees = 0 ;

        // ROTATION_0 and any unexpected value both map to 0.
        switch (rotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        return degrees;
    }

    /**
     * @return 1 - for portrait, 2 - for landscape, 3 - for square
     */
    public int getOrientation(Context context){
        // Uses the rotation-cached metrics, so the result follows the last rotation read.
        DisplayMetrics dm = getDisplayMetrics(context);

        int value = 0 ;

        if (dm.widthPixels == dm.heightPixels)
            value = Configuration.ORIENTATION_SQUARE;
        else if (dm.widthPixels < dm.heightPixels)
            value = Configuration.ORIENTATION_PORTRAIT;
        else
            value = Configuration.ORIENTATION_LANDSCAPE;

        return value ;
    }

    public enum BluetoothState {
        Connecting("connecting", 1),
        Connected("connected", 2),
        Disconnecting("disconnecting", 3),
        Disconnected("disconnected", 0),
        Off("off", 10),
        On("on", 12),
        TurningOn("turning_on", 11),
        TurningOff("turning_off", 13),
        Unknown("unknown", -1);

        /**
         * Linear scan of the state codes, which match the BluetoothAdapter and BluetoothProfile
         * constants; a code with no entry yields null, not Unknown.
         */
        public static BluetoothState fromState(int state){
            for (int i=0, len = BluetoothState.values().length; i < len; i++){
                if (BluetoothState.values()[i].getState() == state)
                    return BluetoothState.values()[i];
            }

            return null;
        }

        private final String name;
        private final int state;

        BluetoothState(String name, int state) {
            this.name = name;
            this.state = state;
        }

        public int getState() {
            return state;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public enum BatteryState {
        Unplugged(1),
        Charging(2),
        /**
         * Plugged in with the battery level at 100%
         */
        Full(3);

        /**
         * A numeric code for the state, from 1 to 3, not a charge level.
         */
        private final int level;

        BatteryState(int level) {
            this.level = level;
        }

        public int getLevel() {
            return level;
        }
    }

    @SuppressLint("InlinedApi")
    public enum NetworkType{
        Wifi("wifi", ConnectivityManager.TYPE_WIFI),
        Mobile("mobile", ConnectivityManager.TYPE_MOBILE),
        MobileDun("mobile_dun", ConnectivityManager.TYPE_MOBILE_DUN),
        BlueTooth("bluetooth", ConnectivityManager.TYPE_BLUETOOTH),
        Ethernet("ethernet", ConnectivityManager.TYPE_ETHERNET),
        Vpn("vpn", ConnectivityManager.TYPE_VPN),
        Wimax("wimax", ConnectivityManager.TYPE_WIMAX),
        NotReachable("not_reachable", -1);

        /**
         * Unmodifiable list of all constants in declaration order, shared by fromName and
         * fromType.
         */
        private static final List<NetworkType> values = Collections.unmodifiableList(Arrays.asList(values()));

        /**
         * Matches the lower-case name returned by toString, such as "mobile_dun", not the constant
         * name; an unknown name gives null.
         */
        public static NetworkType fromName(String name){
            for (NetworkType nt : values)
                if (ObjectUtils.equals(nt.toString(), name))
                    return nt;

            return null;
        }

        /**
         * Matches ConnectivityManager type codes; -1 maps to NotReachable, and an unlisted code
         * gives null.
         */
        public static NetworkType fromType(int type){
            for (int i=0; i < NetworkType.values().length; i++){
                if (values.get(i).getType() == type)
                    return values.get(i);
            }

            return null;
        }

        private final String name;
        private final int type;

        NetworkType(String name, int type) {
            this.name = name;
            this.type = type;
        }

        public int getType() {
            return type;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * A connected active network maps through fromType, so an unlisted type yields null; no active
     * network, or one that is not connected, gives NotReachable.
     */
    public NetworkType getNetworkType(Context context) {
        NetworkType result = null;
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            result = NetworkType.fromType(networkInfo.getType());
        } else {
            result = NetworkType.NotReachable;
        }

        return result;
    }

    /**
     * Return string constant for screen density.
     */
    public static String getDensityBucket(DisplayMetrics displayMetrics){
        // Only the listed dpi constants have names; any other densityDpi value returns an empty
        // string.
        switch (displayMetrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                return "ldpi";
            case DisplayMetrics.DENSITY_MEDIUM:
                return "mdpi";
            case DisplayMetrics.DENSITY_TV:
                return "tvdpi";
            case DisplayMetrics.DENSITY_HIGH:
                return "hdpi";
            case DisplayMetrics.DENSITY_280:
                return "280dpi";
            case DisplayMetrics.DENSITY_XHIGH:
                return "xhdpi";
            case DisplayMetrics.DENSITY_360:
                return "360dpi";
            case DisplayMetrics.DENSITY_400:
                return "400dpi";
            case DisplayMetrics.DENSITY_420:
                return "420dpi";
            case DisplayMetrics.DENSITY_XXHIGH:
                return "xxdpi";
            case DisplayMetrics.DENSITY_560:
                return "560dpi";
            case DisplayMetrics.DENSITY_XXXHIGH:
                return "xxxdpi";
        }

        return "";
    }

    /**
     * Null when no adapter is available or the Bluetooth permission is missing.
     */
    public String getBluetoothName(Context context) {
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter(context);

        if (null == bluetoothAdapter) {
            return null;
        }

        return bluetoothAdapter.getName();
    }

    /**
     * Unknown when no adapter is available; otherwise the adapter's state code is mapped, and an
     * unmatched code gives null.
     */
    public BluetoothState getBluetoothState(Context context) {
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter(context);

        if(null == bluetoothAdapter){
            return BluetoothState.Unknown;
        }

        return BluetoothState.fromState(bluetoothAdapter.getState());
    }

    /**
     * Fills a new DeviceIdentity from secure settings and Build fields on each call; nothing is
     * cached.
     */
    @SuppressLint("HardwareIds")
    public DeviceIdentity getDeviceIdentity(Context context){
        DeviceIdentity deviceIdentity = new DeviceIdentity();

        deviceIdentity.AndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceIdentity.DeviceModel = Build.MODEL;
        deviceIdentity.DeviceSerial = Build.SERIAL;

        return deviceIdentity;
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public static ArrayList<String> getLocales(){
        LocaleList localeList = LocaleList.getDefault();
        ArrayList<String> locales = new ArrayList<>();

        for (int i=0; i < localeList.size(); i++){
            locales.add(localeList.get(i).toString());
        }

        return locales;
    }

    /**
     * From Lollipop it returns a fixed-size list view of SUPPORTED_ABIS; before that it builds a
     * list of the primary and secondary ABI, skipping nulls.
     */
    public static List<String> getAbis(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            return Build.SUPPORTED_ABIS == null ? null : Arrays.asList(Build.SUPPORTED_ABIS);
        } else {
            List<String> abis = new ArrayList<>();

            if (Build.CPU_ABI != null)
                abis.add(Build.CPU_ABI);

            if (Build.CPU_ABI2 != null)
                abis.add(Build.CPU_ABI2);

            return abis;
        }
    }

    /**
     * Returns true if the work profile user restriction is set, otherwise null (always null below Lollipop).
     */
    public static Boolean hasWorkProfile(Context context){
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
            return null;

        UserManager userManager = (UserManager)context.getSystemService(Context.USER_SERVICE);
        // Only a set restriction gives true; otherwise, and also when the service is missing, the
        // result is null, never false.
        if (userManager != null && userManager.hasUserRestriction("WORK_PROFILE_RESTRICTION"))
            return true;

        return null;
    }

    private BluetoothAdapter getBluetoothAdapter(Context context){
        // From M on the runtime permission is checked; before M the manifest is inspected
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                context.checkSelfPermission(android.Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED )
            return null;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !hasBluetoothPermission(context))
            return null;

        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Scans the requested manifest permissions once. The field is set to false before the lookup,
     * so a failed lookup is remembered as false and not retried.
     */
    private Boolean hasBluetoothPermission(final Context context){
        if (hasBluetoothPermission == null){
            hasBluetoothPermission = false;

            try{
                PackageInfo info = context.getPackageManager().
                        getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS) ;

                if (info.requestedPermissions != null) {
                    for (String p : info.requestedPermissions){
                        if (p.equals(android.Manifest.permission.BLUETOOTH)) {
                            hasBluetoothPermission = true;
                            break;
                        }
                    }
                }
            } catch (Exception ignored){

            }
        }

        return hasBluetoothPermission;
    }

    /**
     * The default display is looked up once and reused for the instance's lifetime.
     */
    private Display getDisplay(Context context){
        if (display == null)
            display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        return display;
    }
}
