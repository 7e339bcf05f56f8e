/*
 * File and directory helpers that report outcomes through return values or IOException.
 * ensureDirectory creates a directory path, optionally deleting a plain file that occupies it;
 * deleteFile, prepareFile and createFile build on it to clear or create a file path. Results are
 * judged by re-checking existence on disk, not by what delete, mkdirs or createNewFile return.
 */
package com.jalvibex.library.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class FileSystemUtils {

    public enum CreateResult {
        Success,
        FileExists,
        CouldNotCreate
    }

    private static final String logTag = FileSystemUtils.class.getSimpleName();

    private FileSystemUtils() {
        // do nothing.
    }

    public static CreateResult ensureParentDirectory(File file, boolean deleteIfExists) {
        return ensureDirectory(file.getParent(), deleteIfExists);
    }

    /**
     * Example: if path names an existing plain file, deleteIfExists false gives FileExists, while
     * true deletes it and then creates the directory along with any missing parents.
     */
    public static CreateResult ensureDirectory(String path, boolean deleteIfExists) {
        File dir = new File(path);

        if (dir.exists() && dir.isDirectory()) {
            return CreateResult.Success;
        }

        if (deleteIfExists && dir.exists()) {
            dir.delete();
        }

        if (dir.exists()) {
            return CreateResult.FileExists;
        }

        dir.mkdirs();

        if (dir.exists()) {
            return CreateResult.Success;
        }

        return CreateResult.CouldNotCreate;
    }

    public static boolean deleteFile(String path) {
        return deleteFile(new File(path));
    }

    /**
     * Treats null or an absent file as already deleted and returns true.
     */
    public static boolean deleteFile(File file) {
        if (file == null || !file.exists()) {
            return true;
        }

        file.delete();

        return file.exists() == false;
    }

    /**
     * Leaves the path free for a new file; throws if the parent directory cannot be ensured or an
     * existing file at the path cannot be removed.
     */
    public static void prepareFile(String filePath) throws IOException {
        final CreateResult result = FileSystemUtils.ensureParentDirectory(new File(filePath), true);
        if (result != CreateResult.Success) {
            throw new IOException("Couldn't create folder for file [" + filePath + "]");
        }

        if (!deleteFile(filePath)) {
            throw new IOException("Couldn't delete file [" + filePath + "]");
        }
    }

    /**
     * Replaces any existing file; returns false if the delete or the parent creation fails, and
     * true only if the file exists afterwards.
     */
    public static boolean createFile(File file, boolean createParentDirectories) {
        if (file.exists()) {
            if (!deleteFile(file.getPath())) {
                return false;
            }
        }

        try {
            if (createParentDirectories &&
                    ensureParentDirectory(file, true) != CreateResult.Success) {
                return false;
            }

            file.createNewFile();
        } catch (IOException e) {
            JalvibexLogger.logError(logTag, "createNewFile failed for path [" + file.getPath() + "]", e);
            return false;
        }

        return file.exists();
    }

    /**
     * Null is ignored and an IOException from close is swallowed; other exceptions still
     * propagate.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (IOException e) {
            // Do nothing.
        }
    }

}
