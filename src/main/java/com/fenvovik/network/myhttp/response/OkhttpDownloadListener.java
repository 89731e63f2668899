/*
 * Download callbacks: integer progress, then either success or failure.
 */
package com.fenvovik.network.myhttp.response;

public interface OkhttpDownloadListener {
    void onDownloading(int progress);

    void onDownloadSuccess();

    void onDownloadFailed();
}
