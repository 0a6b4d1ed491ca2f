/*
 * Paths under the app's external files directory, fixed when the class first loads.
 * App.getInstance() must already be set and external storage must be available, or class
 * initialization fails.
 */
package com.torbelor.jhpark.utils;

import com.torbelor.jhpark.app.App;

/**
 * 全局配置：应用外部存储下的各目录（以'/'结尾）与微信AppID
 */
public class GlobalSettings {
    private static final String ROOT = App.getInstance().getExternalFilesDir(null).getAbsolutePath() + "/";
    // 图片目录
    public static final String IMAGE_FILE = ROOT + "image/";
    // 拍照输出文件
    public static final String IMAGE_SAVE_FILE_NAME = IMAGE_FILE + "camera.jpg";
    // 热更新压缩包目录
    public static final String ZIP_SAVE = ROOT + "zip/";
    // 热更新解压目录
    public static final String FILE_SAVE = ROOT + "file/";
    // 微信AppID，支付时赋值
    public static String WECHAT_APP_ID;
}
