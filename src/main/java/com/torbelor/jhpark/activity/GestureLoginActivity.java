/*
 * Lock screen that keeps the user out until the saved gesture is drawn. BaseActivity wires the
 * views, then initView makes this activity the pattern listener. Each finished pattern is hashed
 * and compared with the digest cached under "gesture_password". A match closes only this page. A
 * mismatch shows the error tip, puts the pattern in error mode and clears it after a short delay.
 * Back exits the whole app instead of closing the page.
 */
package com.torbelor.jhpark.activity;

import android.widget.TextView;

import com.torbelor.jhpark.R;
import com.torbelor.jhpark.annotation.ActivityInject;
import com.torbelor.jhpark.app.AppManager;
import com.torbelor.jhpark.base.BaseActivity;
import com.torbelor.jhpark.utils.CacheUtil;
import com.torbelor.jhpark.utils.LockPatternUtil;
import com.torbelor.jhpark.view.LockPatternView;

import java.util.List;

/**
 * 手势密码解锁：手势正确才关闭本页，返回键退出应用
 */
@ActivityInject(contentViewId = R.layout.activity_gesture_login)
public class GestureLoginActivity extends BaseActivity implements LockPatternView.OnPatternListener {

    /**
     * Milliseconds a wrong pattern stays on screen before it is cleared.
     */
    private static final long DELAYTIME = 600L;

    private TextView tipsTextView;

    private LockPatternView lockPatternView;

    @Override
    public void findViewById() {
        tipsTextView = findViewById(R.id.gesture_login_tips);
        lockPatternView = findViewById(R.id.gesture_login_pattern_view);
    }

    @Override
    public void initView() {
        lockPatternView.setOnPatternListener(this);
    }

    @Override
    public void onBackPressed() {
        // 不能跳过解锁
        AppManager.getInstance().AppExit(this);
    }

    @Override
    public void onPatternStart() {
        // A new stroke cancels any delayed clear queued by a failed try, so the new pattern is not
        // wiped while it is being drawn.
        lockPatternView.removePostClearPatternRunnable();
        lockPatternView.setPattern(LockPatternView.DisplayMode.DEFAULT);
    }

    @Override
    public void onPatternComplete(List<LockPatternView.Cell> pattern) {
        // When no gesture has been saved, getAsBinary gives null and every pattern fails the
        // check.
        byte[] password = CacheUtil.get(this).getAsBinary("gesture_password");
        if (LockPatternUtil.checkPattern(pattern, password)) {
            finish();
        } else {
            tipsTextView.setTextColor(getResources().getColor(R.color.text_error));
            tipsTextView.setText(R.string.gesture_login_error);
            lockPatternView.setPattern(LockPatternView.DisplayMode.ERROR);
            lockPatternView.postClearPatternRunnable(DELAYTIME);
        }
    }
}
