/*
 * Application subclass that keeps a static reference to itself for code that has no Context at
 * hand. It also copies the bundled web pages on a background thread and reports the result as
 * Rxbus codes.
 */
package com.torbelor.jhpark.app;

import android.app.Application;

import com.torbelor.jhpark.utils.CommonUtil;
import com.torbelor.jhpark.utils.FileUtil;
import com.torbelor.jhpark.utils.Rxbus;

public class App extends Application {
    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this assignment runs.
        instance = this;
    }

    /**
     * 首次启动：将内置的H5页面（assets/dist）拷贝到运行目录（拷贝时显示加载框，4736），成功后加载运行目录的页面（4633），失败则加载内置页面（4739）
     */
    public void firstLauncher() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = CommonUtil.getFilePath(App.this);
                // This check decides only whether the loading dialog is shown; the copy below runs
                // on every call either way.
                if (!FileUtil.isFileExist(path + "dist/index.html")) {
                    // 拷贝期间显示加载框，4633或4739时关闭
                    Rxbus.getInstance().post(4736, true);
                }
                FileUtil.createDirector(path);
                if (FileUtil.writeAssetToPhone(App.this, "dist", path + "dist/")) {
                    Rxbus.getInstance().post(4633, true);
                } else {
                    Rxbus.getInstance().post(4739, true);
                }
            }
        }).start();
    }
}
