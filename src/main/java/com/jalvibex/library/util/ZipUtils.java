/*
 * Writes a set of files into one zip archive, one entry per input, and logs how many bytes were
 * read from each. Each ArchiveEntryPath names a source file and an optional folder inside the
 * archive; entryName joins that folder with the file's base name. The finally blocks finish and
 * close the archive even when a later entry fails. The byte log is written at the end either way.
 */
package com.jalvibex.library.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;

public class ZipUtils {
    private static final String logTag = ZipUtils.class.getSimpleName();

    public static void zipFiles(ArchiveEntryPath[] paths, String outputZipPath) throws IOException {
        // One 8 KB buffer is reused for every file.
        final byte[] buf = new byte[8192];
        final FileOutputStream fos = new FileOutputStream(outputZipPath);
        ZipOutputStream zos = null;
        final StringBuilder logBuilder = new StringBuilder();

        try {
            zos = new ZipOutputStream(new BufferedOutputStream(fos));
            for (int i = 0; i < paths.length; i++) {
                // Entries with a null or empty input path are skipped and get no log line.
                if (StringUtils.isNullOrEmpty(paths[i].inputPath)) {
                    continue;
                }

                // A missing input file throws here before its entry is opened. The exception ends
                // the loop, and the outer finally still finishes the entries already written.
                final FileInputStream fis = new FileInputStream(paths[i].inputPath);
                BufferedInputStream origin = null;
                try {
                    origin = new BufferedInputStream(fis, 8192);
                    // Two inputs with the same base name and folder give the same entry name, and
                    // ZipOutputStream rejects the second with a ZipException.
                    final ZipEntry zipEntry = new ZipEntry(entryName(paths[i]));
                    zos.putNextEntry(zipEntry);

                    int count;
                    int totalRead = 0;
                    while ((count = origin.read(buf, 0, 8192)) != -1) {
                        zos.write(buf, 0, count);
                        // totalRead counts the bytes read from the input, which is the
                        // uncompressed size that the log reports.
                        totalRead += count;
                    }

                    logBuilder
                            .append(MessageFormat.format(
                                    "Got {0} bytes from {1}", totalRead, paths[i].inputPath))
                            .append(StringUtils.getLineSeparator());
                } finally {
                    if (null != origin) {
                        origin.close();
                    }
                }
            }
        } finally {
            if (zos != null) {
                try {
                    // finish writes the zip's central directory; without it the file is not a
                    // readable archive.
                    zos.finish();
                    zos.flush();
                    zos.close();
                } finally {
                    // A failed finish() skips close(), so the file stream is closed here too.
                    fos.close();
                }
            }

            // This also runs while an exception is propagating, so files copied before the failure
            // are still logged.
            if (logBuilder.length() > 0) {
                JalvibexLogger.logInfoEvent(logTag, "Size before compression. " +
                        logBuilder.toString(), true);
            }
        }
    }

    /**
     * Example: input /data/x/log.txt with folder logs gives logs/log.txt, joined with the system
     * separator by FilenameUtils.concat. With no folder, the entry is just log.txt.
     */
    private static String entryName(ArchiveEntryPath path) {
        String name = FilenameUtils.getName(path.inputPath);
        if(StringUtils.isNullOrEmpty(path.pathInArchive)) {
            return name;
        }

        return FilenameUtils.concat(path.pathInArchive, name);
    }

    private ZipUtils() {
    }

    public static class ArchiveEntryPath {
        public final String inputPath;
        public final String pathInArchive;

        /**
         * With this form the file goes to the archive root.
         */
        public ArchiveEntryPath(String path) {
            this.inputPath = path;
            this.pathInArchive = null;
        }

        public ArchiveEntryPath(String absolutePath, String relativePath) {
            this.inputPath = absolutePath;
            this.pathInArchive = relativePath;
        }

        @Override
        public String toString() {
            return "Path{" +
                    "InputPath='" + inputPath + '\'' +
                    ", PathInArchive='" + pathInArchive + '\'' +
                    '}';
        }
    }
}
