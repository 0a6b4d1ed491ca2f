package com.torbelor.jhpark.http.entity;

/**
 * 版本信息（字段名与后台JSON一致）
 */
public class Version {
    // 版本号，如 1.0.2
    public String Version;
    // 是否有效
    public boolean IsValid;
    // 更新说明
    public String Remark;
    // 文件大小
    public String FileSize;
    // 文件地址（热更新压缩包）
    public String FilePath;
    // 是否强制更新
    public boolean IsMustUpdate;
}
