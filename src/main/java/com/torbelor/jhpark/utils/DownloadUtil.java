/*
 * Downloads a URL to a file through the Retrofit Service. The request and the file writing run on
 * an io thread. onStartDownload runs first, on the caller's thread. Every later callback is posted
 * to the main looper, so progress, then finish or fail, arrive on the UI thread in the order they
 * were posted.
 */
package com.torbelor.jhpark.utils;

import android.os.Handler;
import android.os.Looper;

import com.torbelor.jhpark.http.manager.RetrofitManager;
import com.torbelor.jhpark.listener.DownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * 文件下载：在io线程写入文件，回调都在主线程
 */
public class DownloadUtil {
    /**
     * Bound to the main looper, so posted runnables run on the UI thread whichever thread posts
     * them.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    public static void download(String url, final String file, final DownloadListener listener) {
        listener.onStartDownload();
        RetrofitManager.builder()
                .build()
                .download(url)
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<ResponseBody>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(final Throwable e) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFail(e.getMessage());
                            }
                        });
                    }

                    @Override
                    public void onNext(ResponseBody body) {
                        try {
                            writeFile(body, file, listener);
                        } catch (Exception e) {
                            // A write failure takes the same path as a network error, and return
                            // skips the finish callback.
                            onError(e);
                            return;
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFinishDownload(file);
                            }
                        });
                    }
                });
    }

    // 写入文件，进度以百分比回调（进度变化时才回调）
    private static void writeFile(ResponseBody body, String file, final DownloadListener listener) throws Exception {
        File target = new File(file);
        target.getParentFile().mkdirs();
        // contentLength is -1 when the server sends no length; progress is then never reported,
        // only the finish.
        long total = body.contentLength();
        long current = 0;
        int last = -1;
        InputStream is = body.byteStream();
        OutputStream os = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
                current += len;
                if (total > 0) {
                    // Multiplying before dividing keeps whole percents; e.g. 8192 of 40960 bytes
                    // gives 819200 / 40960 = 20.
                    final int progress = (int) (current * 100 / total);
                    // Only a changed percentage is posted, so there are at most 101 progress posts
                    // however many chunks arrive.
                    if (progress != last) {
                        last = progress;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onProgress(progress);
                            }
                        });
                    }
                }
            }
            os.flush();
        } finally {
            // Runs on failure too, closing both the file and the response body.
            os.close();
            body.close();
        }
    }
}
