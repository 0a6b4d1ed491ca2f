/*
 * Base for the app's activities. onCreate records the activity in AppManager and applies the
 * layout and toolbar icon from @ActivityInject. It then calls findViewById and initView in that
 * order, so subclasses look up their views before using them. onDestroy removes the record.
 */
package com.torbelor.jhpark.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toolbar;

import com.torbelor.jhpark.R;
import com.torbelor.jhpark.annotation.ActivityInject;
import com.torbelor.jhpark.app.AppManager;

/**
 * 页面基类：按@ActivityInject设置布局与标题栏，再依次调用findViewById()和initView()
 */
public abstract class BaseActivity extends Activity {
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getInstance().addActivity(this);
        ActivityInject inject = getClass().getAnnotation(ActivityInject.class);
        // Without the annotation no layout is set, yet both hooks still run; a subclass would then
        // need to set its own content view first, or its lookups return null.
        if (inject != null) {
            setContentView(inject.contentViewId());
            // If the layout has no view with this id, toolbar stays null and the icon step is
            // skipped.
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null && inject.toolBarNavigationIcon() != 0) {
                toolbar.setNavigationIcon(inject.toolBarNavigationIcon());
            }
        }
        findViewById();
        initView();
    }

    /**
     * 查找控件
     */
    public void findViewById() {
    }

    /**
     * 初始化页面
     */
    public void initView() {
    }

    protected void setToolbarCenterTitle(int resId) {
        ((TextView) findViewById(R.id.toolbar_title)).setText(resId);
    }

    public void startActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    @Override
    protected void onDestroy() {
        AppManager.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
