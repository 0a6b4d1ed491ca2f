package com.torbelor.jhpark.utils.archiver;

/**
 * 解压回调
 */
public interface IArchiverListener {
    /**
     * Called on the main thread before any entry is written.
     */
    void onStartArchiver();

    /**
     * @param progress 已解压的条目数
     * @param total    条目总数
     */
    void onProgressArchiver(int progress, int total);

    /**
     * Called only when every entry was extracted; a failed unzip never calls it.
     */
    void onEndArchiver();
}
