/*
 * Uploads native crash reports left on disk and can start native crash interception, which is
 * loaded by reflection so the app runs without the native library. processPendingCrashes treats
 * non-empty files in the media store's native crash directory as finished reports: it uploads them
 * oldest first, deletes each one, and keeps or creates one empty file as the target for the next
 * crash. initInterceptor passes that path to the interceptor and caches its methods in static
 * fields. gotSignal and notifyJavaRecordingFinished use those fields under one lock and do nothing
 * until the setup has succeeded.
 */
package com.jalvibex.library.d;

import android.text.TextUtils;
import android.util.Log;

import com.jalvibex.library.JalvibexInternalAdapter;
import com.jalvibex.library.SessionManager;
import com.jalvibex.library.attachment.Report;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.FileSystemUtils;
import com.jalvibex.library.util.MathUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class NativeCrashReporter
{
    private static final String TAG = NativeCrashReporter.class.getSimpleName();

    /**
     * Guards the interceptor instance and its cached methods, which initInterceptor writes and the
     * two public calls read.
     */
    private static final Object lock = new Object();

    private static Object nativeInterceptor;
    private static Method gotSignalMethod;
    private static Method setJavaFinishedMethod;
    /**
     * Set when ndkCrashed fails once; after that gotSignal returns false without calling it again,
     * and no code here clears the flag.
     */
    private static boolean ndkMethodFailed = false;

    /**
     * Returns true if at least one stored crash was uploaded. Any exception here returns false and
     * skips interceptor setup.
     */
    public static boolean processPendingCrashes(boolean initInterceptor, String tag)
    {
        try
        {
            String crashDirectory = SessionManager.getInstance().getMediaStore().getNdkPath();
            File crashDir = new File(crashDirectory);
            // Files with content are finished crash dumps; a null listing, such as when the
            // directory is missing, counts as no crashes in uploadCrashFiles.
            boolean nativeCrashFound = uploadCrashFiles(crashDir.listFiles(new FileFilter()
            {
                @Override
                public boolean accept(File pathname)
                {
                    return pathname.length() > 0;
                }
            }));

            String currCrashPath = null;
            // Uploaded files were deleted above, so only empty targets remain. The first one in
            // listing order is reused, so repeated starts do not leave more than one empty file.
            File []currCrashFiles = crashDir.listFiles(new FileFilter()
            {
                @Override
                public boolean accept(File pathname)
                {
                    return pathname.length() == 0;
                }
            });

            if(CollectionUtils.isEmpty(currCrashFiles))
            {
                // A new target is named "crashInfo_" followed by the current time in milliseconds.
                currCrashPath = FilenameUtils.concat(crashDirectory, "crashInfo_" + System.currentTimeMillis());
                FileSystemUtils.createFile(new File(currCrashPath), true);
            }
            else
            {
                currCrashPath = currCrashFiles[0].getPath();
            }

            if(initInterceptor)
                initInterceptor(currCrashPath, tag);

            return nativeCrashFound;
        }
        catch(Exception ex)
        {
            JalvibexLogger.logError(TAG, "NativeCrashHandler failed", ex);
            return false;
        }
    }

    public static void notifyJavaRecordingFinished()
    {
        synchronized(lock)
        {
            // Before initInterceptor succeeds, or if it failed before a method was cached, this
            // returns without any effect.
            if (nativeInterceptor == null || setJavaFinishedMethod == null)
                return;

            try
            {
                setJavaFinishedMethod.invoke(nativeInterceptor);
            }
            catch (Exception | UnsatisfiedLinkError e)
            {
                JalvibexLogger.logError(TAG, "Failed to call setJavaCodeFinishedRecording() method", e);
            }
        }
    }

    public static boolean gotSignal()
    {
        synchronized(lock)
        {
            if (nativeInterceptor == null || gotSignalMethod == null || ndkMethodFailed)
                return false;

            try
            {
                // A null result from the native method throws on unboxing, and the catch below
                // handles it like a failed call.
                return (Boolean) gotSignalMethod.invoke(nativeInterceptor);
            }
            catch (Exception | UnsatisfiedLinkError e)
            {
                JalvibexLogger.logError(TAG, "Failed to call gotSignal() method", e);
                ndkMethodFailed = true;
                return false;
            }
        }
    }

    /**
     * Returns true if any file was uploaded; a null array returns false.
     */
    private static boolean uploadCrashFiles(File []files)
    {
        if(files == null)
            return false;

        // Ascending modification time makes crashes upload in the order they were written; the
        // second upload argument is true only for the last file in the sorted array.
        Arrays.sort(files, new Comparator<File>()
        {
            @Override
            public int compare(File f1, File f2)
            {
                return MathUtils.compare(f1.lastModified(), f2.lastModified());
            }
        });

        boolean found = false;

        for(int i = 0; i < files.length; i++)
        {
            File currFile = files[i];
            List<String> lines = null;
            try
            {
                // A read failure skips the file and leaves it on disk, so it is tried again on the
                // next run.
                lines = FileUtils.readLines(currFile, Charset.defaultCharset());
            }
            catch (IOException e)
            {
                JalvibexLogger.logError(TAG, "Failed to read crash file with path: " + currFile.getPath(), e);
                continue;
            }

            if(CollectionUtils.isEmpty(lines))
            {
                JalvibexLogger.logWarning(TAG, "Got empty crash info from crash file with path: " + currFile.getPath());
                continue;
            }
            else
            {
                CrashInfo ndkCrashInfo = new CrashInfo();
                ndkCrashInfo.isNdkCrash = true;
                ndkCrashInfo.uuid = SessionManager.getInstance().getUuid();
                // The timestamp is the processing time, not the file's modification time.
                ndkCrashInfo.timestamp = System.currentTimeMillis();

                // The first line follows "Native crash: " as the summary, and the whole file
                // joined with newlines is the body; severity comes from the report config's
                // default crash severity.
                SendBundleInfo sendBundleInfo = new SendBundleInfo(SessionManager.getInstance().getNoVideoReason(), "Native crash: " + lines.get(0),
                        TextUtils.join("\n", lines), SessionManager.getInstance().getReportConfig().getDefaultCrashSeverity());

                sendBundleInfo.Type = Report.Type.Error;
                sendBundleInfo.CrashInfo = ndkCrashInfo;
                sendBundleInfo.Email = SessionManager.getInstance().getReporterEmail();
                JalvibexInternalAdapter.uploadNativeCrash(sendBundleInfo, i == files.length - 1);

                // A failed delete only logs a warning, so the same crash can be uploaded again on
                // a later run.
                if(!FileSystemUtils.deleteFile(currFile))
                    JalvibexLogger.logWarning(TAG, "Failed to remove native crash file with path: " + currFile.getPath());

                found = true;
            }
        }

        return found;
    }

    private static void initInterceptor(String crashPath, String tag)
    {
        try
        {
            // The class is looked up by name, so without the native module a
            // ClassNotFoundException ends in the catch below.
            Class<?> interceptorClass = Class.forName("com.jalvibex.library.ndk.NativeCrashInterceptor");
            synchronized(lock)
            {
                // If initialize or a method lookup fails, nativeInterceptor may already be set
                // while a method field is still null; the public calls check for both.
                nativeInterceptor = interceptorClass.newInstance();
                Method initializeMethod = interceptorClass.getMethod("initialize", new Class<?>[]{String.class, boolean.class});
                // initialize receives the crash file path and the logger's verbose flag.
                initializeMethod.invoke(nativeInterceptor, crashPath, JalvibexLogger.verbose);

                gotSignalMethod = interceptorClass.getMethod("ndkCrashed");
                setJavaFinishedMethod = interceptorClass.getMethod("setJavaCodeFinishedRecording");
            }
        }
        catch (Exception | UnsatisfiedLinkError e)
        {
            // The warning goes both to Android Log under the caller's tag and to the library
            // logger.
            Log.w(tag, "Can't start NDK crashes interception. Is \"jalvibex-android-ndk\" library added to the app's dependency list?");
            JalvibexLogger.logWarning(TAG, "Can't start NDK crashes interception. Is \"jalvibex-android-ndk\" library added to the app's dependency list?");
        }
    }
}
