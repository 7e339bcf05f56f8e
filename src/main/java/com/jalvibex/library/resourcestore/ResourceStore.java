/*
 * ResourceStore lays out capture data on disk for report bundles: each capture "generation" gets a
 * numbered subdirectory under a capture root on external or internal storage, and the path
 * builders here name the video fragments, per-fragment event files, screenshots and JSON outputs
 * inside it. The generation counter is kept in an AtomicInteger and persisted through the
 * SdkPreferences given to the constructor; increaseGeneration and nextGeneration move it on, and
 * every builder that reads it afterwards points at the new directory. Cleanup jobs run on the
 * session's background executor: old generation directories are deleted after construction, video
 * fragments are trimmed to the configured maximum duration, and root-level log files are deleted
 * once they have been queued in two cleanup passes. fragmentLock serializes fragment and
 * generation deletion, and mapLock guards the persisted log-file counter map.
 */
package com.jalvibex.library.resourcestore;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.jalvibex.library.RequestPermissionsActivity;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.c.JsonUtils;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.data.StorageType;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.send.SendBundleManager;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.FileSystemUtils;
import com.jalvibex.library.util.IoUtils;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.MathUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class ResourceStore {

    /**
     * Capture root on external storage, <external storage>/Android/data/<package>/capture/, ending
     * in a slash so a generation number can be appended directly to form that generation's
     * directory.
     */
    private String externalCapturePath;

    /**
     * Same layout under the app's private files directory; it is the root whenever external
     * storage is disabled in the report config or not mounted, and the only root touched by
     * deletes when external storage is not writable.
     */
    private String internalCapturePath;

    /**
     * Pending trim job from scheduleVideoCleanup; a new job is scheduled only when this is null or
     * done, so repeated calls within the 5-second delay collapse into one trim.
     */
    private ScheduledFuture cleanupVideoFuture;

    /**
     * Pending job from scheduleGenerationCleanup, guarded the same way.
     */
    private ScheduledFuture cleanupGenerationsFuture;

    /**
     * Current generation; its decimal value names the subdirectory that new captures are written
     * into.
     */
    private AtomicInteger generation;

    /**
     * Persists the generation counter so a new instance resumes from the last value instead of 0.
     */
    private SdkPreferences generationStore;

    /**
     * Held while deleting single fragments or whole generation directories, so removeFragment and
     * removeGeneration never run at the same time.
     */
    private final Object fragmentLock = new Object();

    /**
     * Last job from scheduleFragmentRemoval; volatile so a thread reading it through
     * getVideoFuture sees the most recently scheduled job.
     */
    private volatile ScheduledFuture<?> videoFuture;

    /**
     * Base names queued by queueFilesForRemoval; each cleanupUnusedFiles pass adds one to the
     * counter of every name here and then empties the set.
     */
    private final Set<String> pendingFileNames = new HashSet<>();

    /**
     * Guards the read, change and write back of the session store's internal log file map in
     * registerFileName and cleanupUnusedFiles.
     */
    private final Object mapLock = new Object();

    public ScheduledFuture<?> getVideoFuture() {
        return videoFuture;
    }

    private static final String TAG = ResourceStore.class.getSimpleName();

    /**
     * The counter resumes from the persisted value, and removal of old generation directories is
     * scheduled 10 seconds later, so SessionManager must already be able to hand out its
     * background executor when this runs.
     */
    public ResourceStore(Context context, SdkPreferences generationStore) {
        externalCapturePath = Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/" + "capture" + "/";
        internalCapturePath = context.getFilesDir().getPath() + "/" + "capture" + "/";
        this.generationStore = generationStore;
        generation = new AtomicInteger(this.generationStore.getCurrentGeneration());
        scheduleGenerationCleanup();
    }

    public StorageType getStorageType() {
        return isExternalStorageUsed() ? StorageType.External : StorageType.Internal;
    }

    /**
     * Wraps instead of overflowing: at Integer.MAX_VALUE the next generation is 0. The new value
     * is persisted at once so a restart continues from it.
     */
    public void increaseGeneration() {
        if (generation.get() == Integer.MAX_VALUE) {
            generation.set(0);
        } else {
            generation.getAndIncrement();
        }
        generationStore.setCurrentGeneration(generation.get());
        JalvibexLogger.logInfoEvent(TAG, "Increase Bundle Generation to " + generation , true);
    }

    public int getGeneration() {
        return generation.get();
    }

    /**
     * Returns the generation that holds the data captured so far and moves capture on to the next.
     */
    public int nextGeneration() {
        // Example: with the counter at 7 this returns 7, and every path builder called afterwards
        // uses directory 8.
        int current = generation.get();
        increaseGeneration();
        return current;
    }

    /**
     * Writes the current counter to the store again without changing it.
     */
    public void flushGenerations() {
        generationStore.setCurrentGeneration(generation.get());
    }

    /**
     * Returns null when external storage is not mounted; the path uses the library's fixed package
     * name rather than the host app's package.
     */
    public String getJalvibexExternalDirectory() {
        if (!isExternalStorageMounted()) {
            return null;
        }

        return Environment.getExternalStorageDirectory() + "/Android/data/com.jalvibex.library/.jalvibex";
    }

    /**
     * logcat.txt inside the current generation's directory on the active root.
     */
    public String getLogcatFilePath() {
        return resolveFilePath("logcat.txt", generation.get());
    }

    /**
     * The file goes to the active root with no storage type parameter, so loadBundleInfo must be
     * given the type that was active at save time to find it.
     */
    public void saveBundleInfo(int generation, SendBundleInfo bundleInfo) throws IOException {
        String filePath = resolveFilePath(getBundleInfoJsonName(), generation);
        String json = JsonUtils.toJsonString(bundleInfo.toJsonObject());
        FileUtils.write(new File(filePath), json);
    }

    /**
     * A null storageType picks external only when it is mounted and writable (see
     * resolveFilePathForType).
     */
    public SendBundleInfo loadBundleInfo(int generation, StorageType storageType) throws IOException {
        String filePath = resolveFilePathForType(getBundleInfoJsonName(), generation, storageType);
        return SendBundleInfo.fromJsonString(FileUtils.readFileToString(new File(filePath)));
    }

    public void saveCreateIssueRequest(int generation, StorageType storageType, CreateIssueRequest createIssueRequest) throws IOException {
        String filePath = resolveFilePathForType(getCreateIssueRequestJsonName(), generation, storageType);
        String json = JsonUtils.toJsonString(createIssueRequest.toJsonObject());
        // The false append flag overwrites any existing request file rather than adding to it.
        FileUtils.write(new File(filePath), json, false);
    }

    public CreateIssueRequest loadCreateIssueRequest(int generation, StorageType storageType) throws IOException {
        String filePath = resolveFilePathForType(getCreateIssueRequestJsonName(), generation, storageType);
        return CreateIssueRequest.fromJsonString(FileUtils.readFileToString(new File(filePath)));
    }

    /**
     * Companion file of a video fragment, placed in the fragment's own directory and named by a
     * prefix plus the fragment's timestamp; for ".../capture/3/videoFragment_1700.mp4" this gives
     * ".../capture/3/systemTraces_1700".
     */
    public String getSystemTracesPath(String fragmentPath) {
        return FilenameUtils.concat(FilenameUtils.getFullPath(fragmentPath), getSystemTracesFileName(fragmentPath));
    }

    public String getSystemTracesFileName(String fragmentPath) {
        // A name with no numeric suffix yields -1, giving "systemTraces_-1".
        long since = getFragmentTimestamp(fragmentPath);
        return "systemTraces_" + since;
    }

    /**
     * Built like getSystemTracesPath with the "userTraces_" prefix; removeFragment deletes this
     * companion together with the fragment.
     */
    public String getUserTracesPath(String fragmentPath) {
        return FilenameUtils.concat(FilenameUtils.getFullPath(fragmentPath), getUserTracesFileName(fragmentPath));
    }

    public String getUserTracesFileName(String fragmentPath) {
        long since = getFragmentTimestamp(fragmentPath);
        return "userTraces_" + since;
    }

    /**
     * Same scheme with the "userGeneralEvents_" prefix; removed with the fragment unless removal
     * is told to keep files on disk.
     */
    public String getUserGeneralEventsPath(String fragmentPath) {
        return FilenameUtils.concat(FilenameUtils.getFullPath(fragmentPath), getUserGeneralEventsFileName(fragmentPath));
    }

    public String getUserGeneralEventsFileName(String fragmentPath) {
        long since = getFragmentTimestamp(fragmentPath);
        return "userGeneralEvents_" + since;
    }

    /**
     * Same scheme with the "logs_" prefix.
     */
    public String getLogsPath(String fragmentPath) {
        return FilenameUtils.concat(FilenameUtils.getFullPath(fragmentPath), getLogsFileName(fragmentPath));
    }

    public String getLogsFileName(String fragmentPath) {
        long since = getFragmentTimestamp(fragmentPath);
        return "logs_" + since;
    }

    /**
     * Same scheme with the "skipped_frames_" prefix; removeFragment does not delete this one.
     */
    public String getSkippedFramesPath(String fragmentPath) {
        return FilenameUtils.concat(FilenameUtils.getFullPath(fragmentPath), getSkippedFramesFileName(fragmentPath));
    }

    public String getSkippedFramesFileName(String fragmentPath) {
        long since = getFragmentTimestamp(fragmentPath);
        return "skipped_frames_" + since;
    }

    /**
     * Same scheme with the "network_events_supplements_" prefix; not among the companions
     * removeFragment deletes.
     */
    public String getNetworkEventsSupplementsPath(String fragmentPath) {
        return FilenameUtils.concat(FilenameUtils.getFullPath(fragmentPath), getNetworkEventsSupplementsFileName(fragmentPath));
    }

    public String getNetworkEventsSupplementsFileName(String fragmentPath) {
        long since = getFragmentTimestamp(fragmentPath);
        return "network_events_supplements_" + since;
    }

    /**
     * Same scheme with the "network_events_" prefix; also not deleted by removeFragment.
     */
    public String getNetworkEventsPath(String fragmentPath) {
        return FilenameUtils.concat(FilenameUtils.getFullPath(fragmentPath), getNetworkEventsFileName(fragmentPath));
    }

    public String getNetworkEventsFileName(String fragmentPath) {
        long since = getFragmentTimestamp(fragmentPath);
        return "network_events_" + since;
    }

    /**
     * Same scheme with the "internal_logs_" prefix; deleted with the fragment.
     */
    public String getInternalLogsPath(String fragmentPath) {
        return FilenameUtils.concat(FilenameUtils.getFullPath(fragmentPath), getInternalLogsFileName(fragmentPath));
    }

    public String getInternalLogsFileName(String fragmentPath) {
        long since = getFragmentTimestamp(fragmentPath);
        return "internal_logs_" + since;
    }

    /**
     * Passing a null generation puts the file at the capture root, where listLogFiles and
     * cleanupUnusedFiles look for "log_" files.
     */
    public String getLogPath(String timestamp) {
        return resolveFilePath("log_" + timestamp, null);
    }

    /**
     * Log files at the active root, sorted by the timestamp after the last underscore of their
     * names.
     */
    public File[] listInternalLogFiles(boolean ascending) {
        return listLogFiles(getActiveDirectory(), ascending);
    }

    /**
     * Only the base name is kept, so the same name in different directories counts once; names the
     * event recorder reports as internal log files are never queued.
     */
    public void queueFilesForRemoval(List<String> files) {
        for (String file : files) {
            String fileName = FilenameUtils.getName(file);
            if (!SessionManager.getInstance().getEventRecorder().isInternalLogFile(fileName)) {
                pendingFileNames.add(fileName);
            }
        }
    }

    /**
     * Adds the name with counter 0 only if absent; an existing counter is left as it is, so
     * registering again does not reset progress toward deletion. A null map from the store is
     * replaced by an empty one before use.
     */
    public void registerFileName(String fileName) {
        synchronized (mapLock) {
            Map<String, Integer> nameCounters = SessionManager.getInstance().getSessionStore().getInternalLogFileMap();

            if (nameCounters == null) {
                nameCounters = new HashMap<>();
            }

            if (nameCounters.containsKey(fileName)) {
                return;
            }

            nameCounters.put(fileName, 0);

            SessionManager.getInstance().getSessionStore().setInternalLogFileMap(nameCounters);
        }
    }

    /**
     * Reconciles the counter map with the "log_" files at the root of the given storage, adds one
     * for each queued name, then deletes files whose counter reached 2. Example: a file queued
     * before pass 1 goes to 1 and is kept; queued again before pass 2 it goes to 2 and is deleted
     * from disk and from the map.
     */
    public void cleanupUnusedFiles(StorageType storageType) {
        synchronized (mapLock) {
            Map<String, Integer> fileNames = SessionManager.getInstance().getSessionStore().getInternalLogFileMap();
            if (fileNames == null) {
                fileNames = new HashMap<>();
            }
            // Ascending is true here, so files are sorted oldest first by the timestamp in their
            // names.
            File[] files = listLogFiles(storageType == StorageType.External ? externalCapturePath : internalCapturePath, true);
            List<String> logFileNames = new ArrayList<>(files.length);

            for (File file : files) {
                logFileNames.add(file.getName());
            }

            // Counters for names with no file on disk are dropped.
            Iterator<String> iterator = fileNames.keySet().iterator();
            while (iterator.hasNext()) {
                String fileName = iterator.next();
                if (!logFileNames.contains(fileName)) {
                    //No log file with such name
                    iterator.remove();
                }
            }


            // Files on disk not yet tracked start at 0.
            for (String logFileName : logFileNames) {
                if (!fileNames.containsKey(logFileName)) {
                    fileNames.put(logFileName, 0);
                }
            }

            for (String fileName : pendingFileNames) {
                Integer val = fileNames.get(fileName);
                // A queued name missing from the map has no file on disk, so it gets 1 and is
                // dropped by the reconciliation step of the next pass.
                int counter = (val == null ? 1 : val + 1);
                fileNames.put(fileName, counter);
            }
            // Emptying the set here means each queued name counts once per pass.
            pendingFileNames.clear();

            final int minCounterToDelete = 2;

            Iterator<Map.Entry<String, Integer>> entryIterator = fileNames.entrySet().iterator();

            while (entryIterator.hasNext()) {
                Map.Entry<String, Integer> entry = entryIterator.next();
                if (entry.getValue() >= minCounterToDelete) {
                    entryIterator.remove();
                    // Every entry left after reconciliation has a file in files, and a name added
                    // only from the queue starts at 1, so an entry at 2 or more is always found by
                    // findFileByName.
                    FileSystemUtils.deleteFile(findFileByName(files, entry.getKey()));
                }
            }

            // Stored after deletions so the persisted map lists only files still on disk.
            SessionManager.getInstance().getSessionStore().setInternalLogFileMap(fileNames);
        }
    }

    /**
     * Linear search by exact name; null when no file matches.
     */
    private static File findFileByName(File[] files, String fileName) {
        for (File file : files) {
            if (ObjectUtils.equals(file.getName(),fileName)) {
                return file;
            }
        }
        return null;
    }

    public String getSystemGeneralEventsPath(String fragmentPath) {
        return FilenameUtils.concat(FilenameUtils.getFullPath(fragmentPath), getSystemGeneralEventsFileName(fragmentPath));
    }

    public String getSystemGeneralEventsFileName(String fragmentPath) {
        long since = getFragmentTimestamp(fragmentPath);
        return "systemGeneralEvents_" + since;
    }

    public String getTouchesPath(String fragmentPath) {
        return FilenameUtils.concat(FilenameUtils.getFullPath(fragmentPath), getTouchesFileName(fragmentPath));
    }

    public String getTouchesFileName(String fragmentPath) {
        long since = getFragmentTimestamp(fragmentPath);
        return "touches_" + since;
    }

    public String getBundleZipPath(int generation, StorageType storageType) {
        // Fixed name inside the generation directory of the given storage type.
        return resolveFilePathForType("bundle.zip", generation, storageType);
    }

    public String getManifestPath(int generation, StorageType storageType) {
        return resolveFilePathForType("manifest.json", generation, storageType);
    }

    public String getFeedbackMessagesPath() {
        return resolveFilePath("feedbackMessages", null);
    }

    public String getPlaceholderPath(String message, int generation) {
        // Lands at the capture root, not in a generation directory; generation 5 with message
        // "abc" gives "placeholder_5.abc".
        return resolveFilePath(MessageFormat.format("placeholder_{0}.{1}", generation, message), null);
    }

    public void removeAllFragmentsForGeneration(int generation, String videoExt) {
        // External fragments are removed only when that storage is writable; internal ones are
        // always tried.
        if (canWriteExternalStorage()) {
            removeAllFragments(externalCapturePath + generation, videoExt);
        }
        removeAllFragments(internalCapturePath + generation, videoExt);
    }

    /**
     * Deletes the generation directory on both roots under fragmentLock; returns false when a
     * delete throws IOException, and if the external delete throws the internal directory is left
     * in place.
     */
    public boolean removeGeneration(int generation) {
        try {
            synchronized (fragmentLock) {
                if (canWriteExternalStorage()) {
                    File external = new File(externalCapturePath + generation);
                    if (external.exists() && external.isDirectory()) {
                        FileUtils.deleteDirectory(external);
                    }
                }
                File internal = new File(internalCapturePath + generation);
                if (internal.exists() && internal.isDirectory()) {
                    FileUtils.deleteDirectory(internal);
                }
            }
            return true;
        } catch (IOException e) {
            JalvibexLogger.logError(TAG, "Failed to remove directory for generation " + generation, e);
        }
        return false;
    }

    public String[] getLatestFilePaths(int generation, String fileExtension) {
        File[] internalFiles = listFragmentFilesByExtension(internalCapturePath + generation, fileExtension, false);
        File[] externalFiles = listFragmentFilesByExtension(externalCapturePath + generation, fileExtension, false);
        File[] files;
        String capture;
        // Chooses the root whose newest fragment was modified most recently; internal wins ties,
        // including both being empty at -1.
        if (getLastModified(internalFiles) >= getLastModified(externalFiles)) {
            files = internalFiles;
            capture = internalCapturePath;
        } else {
            files = externalFiles;
            capture = externalCapturePath;
        }
        // Example: with a 30 s limit and newest-first durations 20 s, 15 s, 10 s, the running
        // total is 0, then 20 s, then 35 s, so the cutoff is 2 and the two newest fragments are
        // kept.
        int cutoffIndex = findFragmentCutoffIndex(capture, files);
        String[] filePaths = getFilePaths(files, cutoffIndex);
        // The list was newest first; reversing gives chronological order.
        ArrayUtils.reverse(filePaths);
        return filePaths;
    }

    /**
     * Decoded as a mutable bitmap; returns null when the file is missing or empty.
     */
    public Bitmap getInitialScreenshot() {
        String filePath = getInitialScreenshotPath(generation.get());
        File file = new File(filePath);
        if (file.exists() && file.length() != 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            return BitmapFactory.decodeFile(filePath, options);
        }
        return null;
    }

    /**
     * Written to the current generation on the active root; failures are logged and swallowed.
     */
    public void setInitialScreenshot(final Bitmap screenshot) {
        String filePath = getInitialScreenshotPath(generation.get());
        try {
            IoUtils.writeBitmapToFile(screenshot, filePath);
        } catch (Exception e) {
            JalvibexLogger.logError(TAG, "setInitialScreenshot() failed", e);
        }
    }

    /**
     * Returns false when the write failed; setAnnotatedScreenshot logs its own exceptions.
     */
    public boolean saveScreenshot(Bitmap screenshot) {
        try {
            return setAnnotatedScreenshot(screenshot);
        } catch (Exception e) {
            JalvibexLogger.logError(TAG, "Failed to save screenshot", e);
            return false;
        }
    }

    /**
     * Overwrites screenshot.png in the current generation's directory on the active root.
     */
    public boolean setAnnotatedScreenshot(final Bitmap screenshot) {
        String filePath = getScreenshotPath(generation.get());
        try {
            IoUtils.writeBitmapToFile(screenshot, filePath);
            return true;
        } catch (Exception e) {
            JalvibexLogger.logError(TAG, "setAnnotatedScreenshot() failed", e);
            return false;
        }
    }

    /**
     * A zero-length file counts as no screenshot.
     */
    public boolean hasScreenshot(int generation, StorageType storageType) {
        String file = getTypedScreenshotPath(generation, storageType);
        File screenshot = new File(file);
        return (screenshot.exists() && screenshot.length() > 0);

    }

    /**
     * Example: timestamp 1700, extension "mp4" and generation 3 give "<active
     * root>3/videoFragment_1700.mp4". The trim runs 5 seconds later and reads the generation at
     * that moment.
     */
    public synchronized String getVideoFragmentPath(long timestamp, String fileExtension, boolean trimOldVideo) {
        if (trimOldVideo) {
            scheduleVideoCleanup(fileExtension);
        }
        return resolveFilePath(getVideoFragmentFileName(timestamp, fileExtension), generation.get());
    }

    /**
     * Temporary video named by index inside the current generation.
     */
    public String getTempVideoPath(String videoExt, int index) {
        return resolveFilePath("tempVideo_" + index + "." + videoExt, generation.get());
    }

    /**
     * The extension comes from the session's video settings format, e.g. "mp4" gives
     * "finalVideo.mp4".
     */
    public String getFinalVideoPath(int generation, StorageType storageType) {
        return resolveFilePathForType(getFinalVideoName(SessionManager.getInstance().getVideoSettings().getFormat()), generation, storageType);
    }

    private String getInitialScreenshotPath(int generation) {
        return resolveFilePath(getInitialScreenshotName(), generation);
    }

    private String getScreenshotPath(int generation) {
        return resolveFilePath(getScreenshotName(), generation);
    }

    public String getTypedScreenshotPath(int generation, StorageType storageType) {
        return resolveFilePathForType(getScreenshotName(), generation, storageType);
    }

    public String getTouchesJsonPath(int generation, StorageType storageType) {
        return resolveFilePathForType(getTouchesJsonName(), generation, storageType);
    }

    public String getSystemTracesJsonPath(int generation, StorageType storageType) {
        return resolveFilePathForType(getSystemTracesJsonName(), generation, storageType);
    }

    public String getUserTracesJsonPath(int generation, StorageType storageType) {
        return resolveFilePathForType(getUserTracesJsonName(), generation, storageType);
    }

    public String getUserEventsJsonPath(int generation, StorageType storageType) {
        return resolveFilePathForType(getUserEventsJsonName(), generation, storageType);
    }

    public String getSystemEventsJsonPath(int generation, StorageType storageType) {
        return resolveFilePathForType(getSystemEventsJsonName(), generation, storageType);
    }

    public String getLogsJsonPath(int generation, StorageType storageType) {
        return resolveFilePathForType(getLogsJsonName(), generation, storageType);
    }

    public String getInternalLogsJsonPath(int generation, StorageType storageType) {
        return resolveFilePathForType(getInternalLogsJsonName(), generation, storageType);
    }

    public String getNetworkEventsJsonPath(int generation, StorageType storageType) {
        return resolveFilePathForType(getNetworkEventsJsonName(), generation, storageType);
    }

    public String getCrashJsonPath(int generation, StorageType storageType) {
        return resolveFilePathForType(getCrashJsonName(), generation, storageType);
    }

    public String getAttachmentsPath(int generation, StorageType storageType) {
        return resolveFilePathForType(getAttachmentsDirName(), generation, storageType);
    }

    /**
     * Removes the contents of both capture roots but keeps the roots; synchronized on the
     * instance, like getVideoFragmentPath.
     */
    public synchronized void clearCaptureDirectories() {
        File external = new File(externalCapturePath);
        if (external.exists()) {
            try {
                FileUtils.cleanDirectory(external);
            } catch (IOException e) {
            }
        }
        File internal = new File(internalCapturePath);
        if (internal.exists()) {
            try {
                FileUtils.cleanDirectory(internal);
            } catch (IOException e) {
                JalvibexLogger.logError(TAG, "Failed to clean resource storage directory on internal storage.", e);
            }
        }
    }

    public String getNdkPath() {
        // Always the internal root, with no generation directory.
        return resolveFilePathForType("ndk", null, StorageType.Internal);
    }

    /**
     * Generation 4 and "bundle.zip" give "<root>4/bundle.zip"; the root already ends in a slash,
     * so plain concatenation yields a valid path. String.valueOf keeps MessageFormat from applying
     * number formatting to the generation.
     */
    private String resolveFilePath(String fileName, Integer generation) {
        String path = getActiveDirectory();
        if (generation == null) {
            return FilenameUtils.concat(path, fileName);
        }
        return MessageFormat.format("{0}{1}/{2}", path, String.valueOf(generation), fileName);
    }

    /**
     * An explicit type picks its root directly; null picks external only when mounted and
     * writable, a different test from getActiveDirectory, which checks the config flag and mount
     * state.
     */
    private String resolveFilePathForType(String fileName, Integer generation, StorageType storageType) {
        String path;
        if (storageType == null) {
            path = canWriteExternalStorage() ? externalCapturePath : internalCapturePath;
        } else {
            path = storageType == StorageType.External ? externalCapturePath : internalCapturePath;
        }
        if (generation == null) {
            return FilenameUtils.concat(path, fileName);
        }
        return MessageFormat.format("{0}{1}/{2}", path, String.valueOf(generation), fileName);
    }

    /**
     * Root used by every writer that targets the current generation.
     */
    private String getActiveDirectory() {
        return isExternalStorageUsed() ? externalCapturePath : internalCapturePath;
    }

    private boolean isExternalStorageUsed() {
        return SessionManager.getInstance().getReportConfig().isExternalStorageEnabled() && isExternalStorageMounted();
    }

    /**
     * Orders files by the number after the last underscore of their names; names without a valid
     * number count as -1 and come first in ascending order.
     */
    private class FileTimestampComparator implements Comparator {

        private boolean ascending;

        FileTimestampComparator(boolean ascending) {
            this.ascending = ascending;
        }

        public int compareByTimestamp(File file1, File file2) {
            long timeStamp1 = getFragmentTimestamp(file1.getName());
            long timeStamp2 = getFragmentTimestamp(file2.getName());
            if (ascending) {
                return MathUtils.compare(timeStamp1, timeStamp2);
            }
            return MathUtils.compare(timeStamp2, timeStamp1);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByTimestamp((File) o1, (File) o2);
        }
    }

    /**
     * Copies the paths of the first numOfFiles entries, which must not exceed files.length.
     */
    private String[] getFilePaths(File[] files, int numOfFiles) {
        String[] filePaths = new String[numOfFiles];
        for (int i = 0; i < numOfFiles; i++) {
            filePaths[i] = files[i].getPath();
        }
        return filePaths;
    }

    /**
     * Callers sort newest first, so element 0 holds the newest name timestamp; an empty or null
     * array gives -1 so any non-empty list wins the comparison.
     */
    private long getLastModified(File[] files) {
        if (CollectionUtils.isEmpty(files)) {
            return -1L;
        } else {
            return files[0].lastModified();
        }
    }

    private void scheduleGenerationCleanup() {
        final int cleanupInterval = 10;
        // Scheduled only when no earlier cleanup is pending.
        if (cleanupGenerationsFuture == null || cleanupGenerationsFuture.isDone()) {
            cleanupGenerationsFuture = SessionManager.getInstance().getBackgroundExecutor().schedule(new Runnable() {

                @Override
                public void run() {
                    try {
                        removeOldGenerations();
                    } catch (Exception | OutOfMemoryError e) {
                        JalvibexLogger.logError(TAG, "Failed to remove old generations.", e);
                    }
                }
            }, cleanupInterval, TimeUnit.SECONDS);
        }
    }

    //removes all captures more than 10 generations behind the oldest bundle waiting to be sent or the active generation
    private void removeOldGenerations() {
        Integer minGenerationToSend = SendBundleManager.getInstance().getMinGeneration();
        int currentGeneration = generation.get();
        int latestGenerationToSend = minGenerationToSend == null ? currentGeneration : Math.min(currentGeneration, minGenerationToSend);
        // Example: current 25 and oldest pending 18 give 8, so directories 0 to 8 go; a baseline
        // below 10 gives a negative value and nothing is removed.
        int generationToDelete = latestGenerationToSend - 10;
        if (generationToDelete < 0) {
            return;
        }

        List<File> files = new ArrayList<>();

        if (canWriteExternalStorage()) {
            files.addAll(Arrays.asList(listVideoFragmentDirs(externalCapturePath)));
        }
        files.addAll(Arrays.asList(listVideoFragmentDirs(internalCapturePath)));

        for (File dir : files) {
            // Only all-digit names are generation directories.
            if (!NumberUtils.isDigits(dir.getName())) {
                continue;
            }
            int generation = Integer.valueOf(dir.getName());

            if (generation <= generationToDelete) {
                removeGeneration(generation);
                JalvibexLogger.logInfo(TAG, "From removeOldGenerations() method removed old generation " + generation);
            }
        }
    }

    private void scheduleVideoCleanup(final String videoExt) {
        final int cleanupInterval = 5;
        // A trim already pending absorbs this request.
        if (cleanupVideoFuture == null || cleanupVideoFuture.isDone()) {
            cleanupVideoFuture = SessionManager.getInstance().getBackgroundExecutor().schedule(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Reads the generation when the job runs, not when it was scheduled.
                        trimFragmentsForGeneration(generation.get(), videoExt);
                    } catch (Exception | OutOfMemoryError e) {
                        JalvibexLogger.logError(TAG, "Failed to remove old video fragments.", e);
                    }
                }
            }, cleanupInterval, TimeUnit.SECONDS);
        }
    }

    private void trimFragmentsForGeneration(int generation, String videoExt) {
        // External fragments are trimmed only when that storage is writable.
        if (canWriteExternalStorage()) {
            trimFragmentsToLimit(externalCapturePath + generation, videoExt);
        }
        trimFragmentsToLimit(internalCapturePath + generation, videoExt);
    }

    /**
     * Newest first; everything from the cutoff on is older than the newest fragments that already
     * cover the maximum duration, and is deleted along with its companion files.
     */
    private void trimFragmentsToLimit(String capturePath, String videoExt) {
        File[] fragmentFiles = listFragmentFilesByExtension(capturePath, videoExt, false);
        int cutoffIndex = findFragmentCutoffIndex(capturePath, fragmentFiles);
        for (int i = cutoffIndex; i < fragmentFiles.length; i += 1) {
            removeFragment(fragmentFiles[i], capturePath, false);
        }
    }

    /**
     * The limit is checked before a fragment's duration is added, so the fragment that crosses the
     * limit is kept. Fragments without a VideoInfoItem or duration add nothing; if the total never
     * reaches the limit the full length is returned and nothing is cut.
     */
    private int findFragmentCutoffIndex(String capturePath, File[] fragmentFiles) {
        long selectedVideoDuration = 0;
        int i = 0;
        while (i < fragmentFiles.length) {
            if (selectedVideoDuration >= SessionManager.getInstance().getVideoSettings().getMaxVideoDurationSeconds() * 1000L) {
                return i;
            }
            VideoInfoItem videoInfoItem = SessionManager.getInstance().getVideoInfo().get(getFragmentPath(capturePath, fragmentFiles[i]));
            if (videoInfoItem != null && videoInfoItem.DurationMs != null) {
                selectedVideoDuration += videoInfoItem.DurationMs;
            }
            i += 1;
        }
        return fragmentFiles.length;
    }

    public void scheduleFragmentRemoval(final String videoExt, final long since, final boolean forceNoDeletionFromDisk) {
        // Each call replaces videoFuture and runs at once on the executor; forceNoDeletionFromDisk
        // keeps the companion files.
        videoFuture = SessionManager.getInstance().getBackgroundExecutor().schedule(new Runnable() {

            @Override
            public void run() {
                try {
                    removeFragmentsOlderThan(videoExt, since, forceNoDeletionFromDisk);
                } catch (Exception | OutOfMemoryError e) {
                    JalvibexLogger.logError(TAG, "Failed to remove old video fragments.", e);
                }
            }
        }, 0, TimeUnit.SECONDS);
    }

    private void removeFragmentsOlderThan(String videoExt, long since, boolean forceNoDeletionFromDisk) {
        if (canWriteExternalStorage()) {
            // The generation counter is read as a string when this runs, giving that generation's
            // directory.
            removeFragmentsUpTo(externalCapturePath + generation, videoExt, since, forceNoDeletionFromDisk);
        }
        removeFragmentsUpTo(internalCapturePath + generation, videoExt, since, forceNoDeletionFromDisk);
    }

    /**
     * Ascending order, stopping at the first fragment newer than since; with since 1500 and
     * fragments 1000, 1500, 2000, the first two are removed.
     */
    private void removeFragmentsUpTo(String capturePath, String videoExt, long since, boolean forceNoDeletionFromDisk) {
        File[] fragmentFiles = listFragmentFilesByExtension(capturePath, videoExt,  true);
        int i = 0;
        while (i < fragmentFiles.length && getFragmentTimestamp(fragmentFiles[i].getName()) <= since) {
            removeFragment(fragmentFiles[i], capturePath, forceNoDeletionFromDisk);
            i += 1;
        }
    }

    private void removeAllFragments(String capturePath, String videoExt) {
        // Every fragment with the extension goes, companions included.
        File[] fragmentFiles = listFragmentFilesByExtension(capturePath, videoExt, true);
        for (int i = 0; i < fragmentFiles.length; i += 1) {
            removeFragment(fragmentFiles[i], capturePath, false);
        }
    }

    /**
     * Deletes the fragment and, unless told not to, its companion files, then drops its VideoInfo
     * entry, all under fragmentLock.
     */
    private void removeFragment(File fragmentFile, String capturePath, boolean forceNoDeleteFromDisk) {
        synchronized (fragmentLock) {
            JalvibexLogger.logInfo(TAG, "Remove fragment with path [" + fragmentFile.getPath() + "]");
            FileSystemUtils.deleteFile(fragmentFile);
            // The companion data files of the fragment are kept when the flag is set
            if (!forceNoDeleteFromDisk) {
                FileSystemUtils.deleteFile(FilenameUtils.concat(FilenameUtils.getFullPath(fragmentFile.getPath()), getTouchesFileName(fragmentFile.getName())));
                FileSystemUtils.deleteFile(FilenameUtils.concat(FilenameUtils.getFullPath(fragmentFile.getPath()), getSystemTracesFileName(fragmentFile.getName())));
                FileSystemUtils.deleteFile(FilenameUtils.concat(FilenameUtils.getFullPath(fragmentFile.getPath()), getUserTracesFileName(fragmentFile.getName())));
                FileSystemUtils.deleteFile(FilenameUtils.concat(FilenameUtils.getFullPath(fragmentFile.getPath()), getSystemGeneralEventsFileName(fragmentFile.getName())));
                FileSystemUtils.deleteFile(FilenameUtils.concat(FilenameUtils.getFullPath(fragmentFile.getPath()), getUserGeneralEventsFileName(fragmentFile.getName())));
                FileSystemUtils.deleteFile(FilenameUtils.concat(FilenameUtils.getFullPath(fragmentFile.getPath()), getLogsFileName(fragmentFile.getName())));
                FileSystemUtils.deleteFile(FilenameUtils.concat(FilenameUtils.getFullPath(fragmentFile.getPath()), getInternalLogsFileName(fragmentFile.getName())));
            }
            // Same key that findFragmentCutoffIndex reads, built by getFragmentPath.
            SessionManager.getInstance().getVideoInfo().remove(getFragmentPath(capturePath, fragmentFile));
        }
    }

    /**
     * Capture root plus file name; this must match the key under which the fragment's VideoInfo
     * was stored.
     */
    private String getFragmentPath(String capturePath, File fragmentFile) {
        return FilenameUtils.concat(capturePath, fragmentFile.getName());
    }

    /**
     * listFiles returns null for a missing or unreadable folder, which becomes an empty array.
     */
    private File[] listLogFiles(String rootPath, boolean ascending) {
        File logFolder = new File(rootPath);
        File[] logFiles = logFolder.listFiles(new FileFilter() {

            @Override
            public boolean accept(File file) {
                return file.getName().startsWith("log_");
            }
        });
        if (logFiles != null) {
            Arrays.sort(logFiles, new FileTimestampComparator(ascending));
        } else {
            logFiles = new File[0];
        }
        return logFiles;
    }

    /**
     * Only directories with all-digit names; errors are logged and an empty array is returned.
     */
    private File[] listVideoFragmentDirs(String rootPath) {
        try {
            File dir = new File(rootPath);
            File[] captureDirs = dir.listFiles(new FileFilter() {

                @Override
                public boolean accept(File pathname) {
                    return pathname.isDirectory() && NumberUtils.isDigits(pathname.getName());
                }
            });
            if (captureDirs == null) {
                captureDirs = new File[0];
            }
            return captureDirs;
        } catch (Exception e) {
            JalvibexLogger.logError(TAG, "getSortedVideoFragmentFiles() failed", e);
        }
        return new File[0];
    }

    /**
     * Matches the extension exactly and case-sensitively, plus the "videoFragment_" prefix; sorted
     * by timestamp in the requested order.
     */
    private File[] listFragmentFilesByExtension(String capturePath, final String videoExt,  boolean ascending) {
        try {
            File dir = new File(capturePath);
            File[] fragmentFiles = dir.listFiles(new FileFilter() {

                @Override
                public boolean accept(File file) {
                    return ObjectUtils.equals(FilenameUtils.getExtension(file.getName()), videoExt) && file.getName().startsWith("videoFragment_");
                }
            });
            if (fragmentFiles != null) {
                Arrays.sort(fragmentFiles, new FileTimestampComparator(ascending));
            } else {
                fragmentFiles = new File[0];
            }
            return fragmentFiles;
        } catch (Exception e) {
            JalvibexLogger.logError(TAG, "getSortedVideoFragmentFiles() failed", e);
        }
        return new File[0];
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount does not.
     */
    private boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Writing to the external root also needs the WRITE_EXTERNAL_STORAGE permission.
     */
    private boolean canWriteExternalStorage() {
        return isExternalStorageMounted() && RequestPermissionsActivity.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private String getVideoFragmentFileName(long timestamp, String videoExt) {
        // The timestamp is converted to a string first, so MessageFormat inserts it without number
        // formatting and getFragmentTimestamp can parse it back.
        return MessageFormat.format("{0}{1}.{2}", "videoFragment_", Long.toString(timestamp), videoExt);
    }

    /**
     * Uses the base name without extension and the digits after its last underscore:
     * "videoFragment_1700.mp4" gives 1700, while "touches_abc" or "logcat" give -1. isDigits
     * rejects signs and empty text.
     */
    public static long getFragmentTimestamp(String fileNameOrPath) {
        String fileName = FilenameUtils.getBaseName(fileNameOrPath);
        int timestampSeparatorIndex = fileName.lastIndexOf("_");
        if (timestampSeparatorIndex < 0) {
            return -1;
        }
        String startTime = fileName.substring(timestampSeparatorIndex + 1);
        if (startTime.length() == 0 || !NumberUtils.isDigits(startTime)) {
            return -1;
        }
        return Long.parseLong(startTime);
    }
    
    public static String getFinalVideoName(String videoExt) {
        return MessageFormat.format("finalVideo.{0}", videoExt);
    }

    /**
     * Fixed file names inside a generation directory; static, so they can be used without an
     * instance.
     */
    public static String getInitialScreenshotName() {
        return "initial.screenshot.png";
    }

    public static String getScreenshotName() {
        return "screenshot.png";
    }

    public static String getLogsJsonName() {
        return "logs.json";
    }

    public static String getInternalLogsJsonName() {
        return "internal.logs.json";
    }

    public static String getSystemEventsJsonName() {
        return "events.system.json";
    }

    public static String getUserEventsJsonName() {
        return "events.user.json";
    }

    public static String getTouchesJsonName() {
        return "touches.json";
    }

    public static String getSystemTracesJsonName() {
        return "traces.system.json";
    }

    public static String getUserTracesJsonName() {
        return "traces.user.json";
    }

    public static String getCreateIssueRequestJsonName() {
        return "createIssueRequest.json";
    }

    public static String getCrashJsonName() {
        return "crash.json";
    }

    public static String getBundleInfoJsonName() {
        return "bundleInfo.json";
    }

    public static String getNetworkEventsJsonName() {
        return "events.network.json";
    }

    /**
     * Used by getAttachmentsPath as a directory name, not a file.
     */
    public static String getAttachmentsDirName() {
        return "attachments";
    }
}
