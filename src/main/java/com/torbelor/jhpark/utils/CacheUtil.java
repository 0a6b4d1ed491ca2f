package com.torbelor.jhpark.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 简单的键值存储：每个键一个文件，放在应用files目录下(清除缓存不会删除)
 */
public class CacheUtil {
    private static final String DIR_NAME = "CacheUtil";
    private final File dir;

    private CacheUtil(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    public static CacheUtil get(Context context) {
        return new CacheUtil(new File(context.getFilesDir(), DIR_NAME));
    }

    public void put(String key, byte[] value) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(dir, key));
            out.write(value);
        } catch (IOException e) {
            Logger.getLogger().e(e.getMessage());
        } finally {
            close(out);
        }
    }

    /**
     * 没有该键时返回null
     */
    public byte[] getAsBinary(String key) {
        File file = new File(dir, key);
        if (!file.exists()) {
            return null;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } catch (IOException e) {
            Logger.getLogger().e(e.getMessage());
            return null;
        } finally {
            close(in);
        }
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
