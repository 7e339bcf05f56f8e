package com.jalvibex.library.attachment;

import java.util.ArrayList;

/**
 * Supplies the app's own files for a report. Called on the send task's background thread; at most
 * three attachments of at most 1 MiB each are put in the bundle.
 */
public interface ReportAttachmentsProvider {
    ArrayList<CustomAttachment> getAttachments(Report report);
}
