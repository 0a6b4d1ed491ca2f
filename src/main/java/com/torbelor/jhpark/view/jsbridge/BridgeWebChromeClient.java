/*
 * Routes a page's file-chooser requests to an OpenFileChooserCallBack and posts each received page
 * title as event 4745. onShowFileChooser passes the multi-file callback with its params.
 * openFileChooser covers the older single-Uri form, with the capture argument dropped.
 */
package com.torbelor.jhpark.view.jsbridge;

import android.content.Context;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.torbelor.jhpark.utils.Rxbus;

/**
 * 把页面的文件选择交给OpenFileChooserCallBack，页面标题经事件码4745发出
 */
public class BridgeWebChromeClient extends WebChromeClient {
    private OpenFileChooserCallBack fileChooserCallBack;

    public BridgeWebChromeClient(Context context, OpenFileChooserCallBack fileChooserCallBack) {
        this.fileChooserCallBack = fileChooserCallBack;
    }

    // Android 5.0以下的<input type="file">（系统隐藏方法）
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        fileChooserCallBack.openFileChooserCallBack(uploadMsg, acceptType);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        fileChooserCallBack.showFileChooserCallBack(filePathCallback, fileChooserParams);
        // Returning true tells the WebView the request is handled here, so the callback has to be
        // invoked later, with null to cancel.
        return true;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        Rxbus.getInstance().post(4745, title);
    }

    public interface OpenFileChooserCallBack {
        void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType);

        void showFileChooserCallBack(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);
    }
}
