/*
 * Lets callers override only the finish callback: start, progress and failure do nothing by
 * default, while finish stays abstract and must be written.
 */
package com.torbelor.jhpark.listener;

import com.torbelor.jhpark.callback.DownloadCallback;

public abstract class DownloadListener implements DownloadCallback {

    @Override
    public void onStartDownload() {
    }

    @Override
    public void onProgress(int progress) {
    }

    @Override
    public void onFail(String errorInfo) {
    }

    @Override
    public abstract void onFinishDownload(String filePath) ;
}
