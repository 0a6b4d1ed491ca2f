/*
 * Reads server URLs from string resources through App.getInstance(); BASE_URL is read once, when
 * the class is first initialized.
 */
package com.torbelor.jhpark.http.server;

import com.torbelor.jhpark.R;
import com.torbelor.jhpark.app.App;

public class Server {
    public static final String BASE_URL = getBaseUrl();

    public static String getBaseUrl(){
        return App.getInstance().getString(R.string.base_url);
    }

    public static String getAppDownloadUrl(){
        return App.getInstance().getString(R.string.appdown);
    }
}
