/*
 * Download stage callbacks: start, percent progress, failure text, saved file path.
 */
package com.torbelor.jhpark.callback;

public interface DownloadCallback {
    void onStartDownload();

    void onProgress(int progress);

    void onFail(String errorInfo);

    void onFinishDownload(String filePath);
}
