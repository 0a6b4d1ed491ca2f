/*
 * Stores a bitmap as a full-quality JPEG with a random UUID name in the image folder, creating the
 * folder first.
 */
package com.torbelor.jhpark.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

public class ImageUtil {

    /**
     * 把图片存为 GlobalSettings.IMAGE_FILE 下的一个新 JPEG，返回其路径，失败返回 null
     */
    public static String saveImageToFold(Bitmap bitmap) {
        File folder = new File(GlobalSettings.IMAGE_FILE);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder, UUID.randomUUID().toString() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // A false result from compress also gives null; in every case the finally block closes
            // the stream.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                return null;
            }
            out.flush();
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
