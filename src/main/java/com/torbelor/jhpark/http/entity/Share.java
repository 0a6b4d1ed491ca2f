/*
 * Getter-only holder; no code here assigns the fields, so each stays null unless filled by
 * reflection, as GsonUtil.fromJson does.
 */
package com.torbelor.jhpark.http.entity;

/**
 * 页面传来的分享内容：链接、标题、摘要和图标地址
 */
public class Share {
    private String url;
    private String title;
    private String content;
    private String logo;

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getLogo() {
        return logo;
    }
}
