/*
 * Getter-only share content from a browser page; unlike Share it calls the picture field imageUrl,
 * not logo.
 */
package com.torbelor.jhpark.model;

/**
 * 浏览器页面传来的分享内容：标题、链接、摘要和图片地址
 */
public class ShareModel {
    private String title;
    private String url;
    private String content;
    private String imageUrl;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getContent() {
        return content;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
