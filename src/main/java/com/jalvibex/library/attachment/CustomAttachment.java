/*
 * Holds one attachment source, either a file path, a string or a byte array as picked by the
 * factory that built it, plus an optional display name and a file name. AttachmentPreparer reads
 * the source and sets the file name.
 */
package com.jalvibex.library.attachment;

import com.jalvibex.library.util.StringUtils;

import org.apache.commons.io.FilenameUtils;

public class CustomAttachment {
    private final byte[] mDataBytes;
    private String mName;
    private final String mDataFilePath;
    private String mFileName;
    private final String mDataString;

    public static CustomAttachment fromDataFilePath(String dataFilePath) {
        return new CustomAttachment(dataFilePath, null, null);
    }

    public static CustomAttachment fromDataString(String dataString) {
        return new CustomAttachment(null, dataString, null);
    }

    public static CustomAttachment fromDataBytes(byte[] dataBytes) {
        return new CustomAttachment(null, null, dataBytes);
    }

	/**
	 * Private so that only the factories create instances, each setting one source and leaving the
	 * other two null.
	 */
	private CustomAttachment(String dataFilePath, String dataString, byte[] dataBytes) {
        mDataFilePath = dataFilePath;
        mDataString = dataString;
        mDataBytes = dataBytes;
	}

    public String getName() {
        return mName;
    }

    /**
     * A null or empty stored name yields defaultName.
     */
    public String getFileName(String defaultName) {
        return (StringUtils.isNullOrEmpty(mFileName)) ? defaultName : mFileName;
    }

    public String getDataFilePath() {
        return mDataFilePath;
    }

    public String getDataString() {
        return mDataString;
    }

    public byte[] getDataBytes() {
        return mDataBytes;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setFileName(String fileName) {
        // getName keeps only the part after the last path separator, so logs/app.txt becomes
        // app.txt; the result is then cut to 127 characters, which can drop the extension.
        mFileName = FilenameUtils.getName(fileName);
        if (mFileName != null && mFileName.length() > 127) {
            mFileName = mFileName.substring(0, 127);
        }
    }
}
