/*
 * Writes up to three custom attachments into a target directory and pairs each written file with
 * an archive entry path for the given bundle. prepare clears the shared usedFileNames set, then
 * for each attachment picks a default name, resolves a unique file name and records it. It then
 * copies the first usable source: bytes, then string, then file path, each capped at 1 MiB. Names
 * are reserved before the size checks, so a skipped attachment still blocks its name for later
 * ones, and a failure for one attachment is logged while the loop continues.
 */
package com.jalvibex.library.attachment;

import com.jalvibex.library.util.JalvibexLogger;
import com.jalvibex.library.util.ZipUtils;
import com.jalvibex.library.util.StringUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class AttachmentPreparer {

    /**
     * Links the attachment, whose file name prepare has already set, to the path info used when
     * building the archive.
     */
    public static class PreparedAttachment {
        public com.jalvibex.library.attachment.CustomAttachment attachment;
        public ZipUtils.ArchiveEntryPath fileInfo;

        public PreparedAttachment(com.jalvibex.library.attachment.CustomAttachment attachment, ZipUtils.ArchiveEntryPath fileInfo) {
            this.attachment = attachment;
            this.fileInfo = fileInfo;
        }
    }

    // File names already taken during the current prepare() call.
    private static final HashSet<String> usedFileNames = new HashSet<>();

    private AttachmentPreparer() {
    }

    public static ArrayList<PreparedAttachment> prepare(ArrayList<com.jalvibex.library.attachment.CustomAttachment> attachments, String pathToSaveResult, String bundleId) {
        // Clearing here limits name reservations to one call; the set is static, so overlapping
        // calls would share it.
        usedFileNames.clear();
        ArrayList<PreparedAttachment> result = new ArrayList<>();

        if (attachments == null) {
            return result;
        }

        // Attachments past the third are dropped without any log.
        final int attachmentsCount = Math.min(attachments.size(), 3);
        for (int i = 0; i < attachmentsCount; i++) {
            boolean needToAddFileToResult = false;

            com.jalvibex.library.attachment.CustomAttachment attachment = attachments.get(i);
            // Index-based: for i = 1 this gives attachment_1, or attachment_2 if an earlier
            // attachment's own file name already took attachment_1.
            String defaultAttachmentName = findUnusedAttachmentName(i);

            try {
                File fileToSaveAttachment = resolveFile(attachment, pathToSaveResult, defaultAttachmentName);
                // This changes the caller's attachment, so a later prepare call sees this name as
                // its chosen file name.
                attachment.setFileName(fileToSaveAttachment.getName());
                usedFileNames.add(fileToSaveAttachment.getName());

                // 1048576 bytes is 1 MiB. An oversized byte array falls through to the string and
                // path checks, so an attachment built from bytes alone is then not written. The
                // string check compares length() in characters.
                if (attachment.getDataBytes() != null && attachment.getDataBytes().length <= 1048576L) {
                    FileUtils.writeByteArrayToFile(fileToSaveAttachment, attachment.getDataBytes(), false);
                    needToAddFileToResult = true;
                } else if (attachment.getDataString() != null && attachment.getDataString().length() <= 1048576L) {
                    FileUtils.writeStringToFile(fileToSaveAttachment, attachment.getDataString(), Charset.defaultCharset(), false);
                    needToAddFileToResult = true;
                } else if (attachment.getDataFilePath() != null) {
                    File srcFileToSaveAttachment = new File(attachment.getDataFilePath());

                    // A directory or a file over 1 MiB is skipped; a missing file reports length 0
                    // and reaches copyFile, whose exception lands in the catch below.
                    if (!srcFileToSaveAttachment.isDirectory() && srcFileToSaveAttachment.length() <= 1048576L) {
                        FileUtils.copyFile(srcFileToSaveAttachment, fileToSaveAttachment);
                        needToAddFileToResult = true;
                    }
                }

                if (needToAddFileToResult) {
                    ZipUtils.ArchiveEntryPath fileInfo = new ZipUtils.ArchiveEntryPath(fileToSaveAttachment.getPath(), bundleId);
                    result.add(new PreparedAttachment(attachment, fileInfo));
                }
            } catch (Exception e) {
                // Logs and moves on to the next attachment; the name reserved above stays in
                // usedFileNames.
                JalvibexLogger.logError(logTag, "getAttachmentFilePaths() method failed for attachment with path: " + attachment.getFileName(defaultAttachmentName), e);
            }
        }

        return result;
    }

    /**
     * Counts upward from index until attachment_N is not yet in usedFileNames.
     */
    private static String findUnusedAttachmentName(int index) {
        while (true) {
            String name = MessageFormat.format("attachment_{0}", index);

            if (!usedFileNames.contains(name)) {
                return name;
            }

            ++index;
        }
    }

    private static String findUniqueFileName(String fileName) {
        // With log.txt taken, this tries log_0.txt, then log_1.txt and so on; a name without an
        // extension, such as data, becomes data_0.
        if (!usedFileNames.contains(fileName)) {
            return fileName;
        } else {
            String baseName = FilenameUtils.getBaseName(fileName);
            String extension = FilenameUtils.getExtension(fileName);
            int index = 0;

            while (true) {
                String uniqueName = MessageFormat.format("{0}_{1}", baseName, index);
                String fullFileName = joinWithExtension(uniqueName, extension);

                if (!usedFileNames.contains(fullFileName)) {
                    return fullFileName;
                }

                ++index;
            }
        }
    }

    private static String joinWithExtension(String baseName, String extension) {
        // Adds the dot only when an extension exists, so no result ends in a bare dot.
        return (StringUtils.isNullOrEmpty(extension)) ? baseName : baseName + '.' + extension;
    }

    private static File resolveFile(com.jalvibex.library.attachment.CustomAttachment attachment, String pathToSaveResult, String defaultAttachmentName) {
        File fileToSaveAttachment;

        try {
            // getFileName gives the attachment's own file name, or the default when it has none.
            String fileName = findUniqueFileName(attachment.getFileName(defaultAttachmentName));
            fileToSaveAttachment = new File(FilenameUtils.concat(pathToSaveResult, fileName));
        } catch (Exception e) {
            // The fallback uses the default name as is, without checking it against usedFileNames.
            fileToSaveAttachment = new File(FilenameUtils.concat(pathToSaveResult, defaultAttachmentName));
        }

        return fileToSaveAttachment;
    }

    private static final String logTag = AttachmentPreparer.class.getSimpleName();
}
