/*
 * Reads a script from the app's assets and runs it in the given WebView's current page.
 */
package com.torbelor.jhpark.view.jsbridge;

import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BridgeUtil {

    /**
     * 在页面中执行assets下的脚本
     *
     * @param assetPath 如 js/javascriptBridge.js
     */
    public static void webViewLoadLocalJs(WebView view, String assetPath) {
        try {
            // The whole asset is read into memory and decoded as UTF-8 for a single
            // evaluateJavascript call. A missing asset or a read error is only printed, and no
            // script runs.
            InputStream in = view.getContext().getAssets().open(assetPath);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            view.evaluateJavascript(out.toString("UTF-8"), null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
