/*
 * Key-value store: each key is a file under files/CacheUtil that holds the raw bytes. Every get()
 * builds a new instance and creates the folder when it is missing.
 */
package com.torbelor.jhpark.utils;

import android.content.Context;

import java.io.File;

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
        // The key becomes the file name directly, so it must be a valid name with no path
        // separators.
        FileUtil.writeFile(value, new File(dir, key));
    }

    /**
     * 没有该键时返回null
     */
    public byte[] getAsBinary(String key) {
        return FileUtil.readFile(new File(dir, key));
    }
}
