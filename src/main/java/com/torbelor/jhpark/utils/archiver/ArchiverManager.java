/*
 * Extracts a zip archive into a folder on a background thread and reports start, per-entry
 * progress and completion on the main thread. doUnArchiver starts a new thread for each call, and
 * that thread runs unzip. unzip posts the start callback, writes each entry, and posts a progress
 * count after it. The end callback is posted only if unzip returns without throwing. One lazily
 * created singleton owns the main-thread Handler that carries all callbacks.
 */
package com.torbelor.jhpark.utils.archiver;

import android.os.Handler;
import android.os.Looper;

import com.torbelor.jhpark.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * zip解压：在子线程解压，回调都在主线程
 */
public class ArchiverManager {
    private static ArchiverManager instance;
    private static Logger logger = Logger.getLogger();
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * This method is synchronized, so two threads calling at once still get the same instance.
     */
    public static synchronized ArchiverManager getInstance() {
        if (instance == null) {
            instance = new ArchiverManager();
        }
        return instance;
    }

    /**
     * Returns at once. The listener methods run on the main looper in the order they were posted.
     */
    public void doUnArchiver(final String zipFile, final String folder, String password, final IArchiverListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    unzip(zipFile, folder, listener);
                } catch (Exception e) {
                    // 解压失败时不回调结束，避免用不完整的文件覆盖页面
                    logger.e("unzip failed: " + e.getMessage());
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onEndArchiver();
                    }
                });
            }
        }).start();
    }

    private void unzip(String zipFile, String folder, final IArchiverListener listener) throws Exception {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStartArchiver();
            }
        });
        File dir = new File(folder);
        dir.mkdirs();
        ZipFile zip = new ZipFile(zipFile);
        try {
            // total counts every entry, directories included, and progress goes up by one per
            // entry. For an archive with 3 files and 1 folder, the listener sees 1/4, 2/4, 3/4 and
            // 4/4.
            final int total = zip.size();
            int done = 0;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // Parent folders are created here because an archive may list a file before
                    // its directory entry, or without one.
                    out.getParentFile().mkdirs();
                    InputStream is = zip.getInputStream(entry);
                    OutputStream os = new FileOutputStream(out);
                    try {
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = is.read(buffer)) != -1) {
                            os.write(buffer, 0, len);
                        }
                    } finally {
                        // Both streams close even when the copy throws. The exception then
                        // propagates, so the end callback is skipped.
                        os.close();
                        is.close();
                    }
                }
                final int progress = ++done;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProgressArchiver(progress, total);
                    }
                });
            }
        } finally {
            zip.close();
        }
    }
}
