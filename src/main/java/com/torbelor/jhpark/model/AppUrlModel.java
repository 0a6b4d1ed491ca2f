/*
 * Getter-only holder for a link the page asks the app to open, with its token and id; fields
 * missing from the JSON stay null.
 */
package com.torbelor.jhpark.model;

/**
 * 页面在App内打开链接时传来的参数：{"url":"...","token":"...","id":...}
 */
public class AppUrlModel {
    private String url;
    private String token;
    private String id;

    public String getUrl() {
        return url;
    }

    public String getToken() {
        return token;
    }

    public String getId() {
        return id;
    }
}
