/*
 * Callback for a bundle send: the failure method receives the generation, the report info and the
 * error, while the ready method receives only the generation.
 */
package com.jalvibex.library.send;

import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.data.SendBundleInfo;

public interface SendBundleCallback {
    void onSendBundleFailed(GenerationInfo generationInfo, SendBundleInfo bundleInfo, Throwable error);
    void onSendBundleReady(GenerationInfo generationInfo);
}
