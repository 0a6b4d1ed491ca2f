/*
 * Creates a gesture password from two drawings. The first drawing of at least four cells is copied
 * and shown on the indicator, and the second must equal it. The confirmed pattern is then hashed
 * with LockPatternUtil and stored in CacheUtil under "gesture_password". The intent's "flag"
 * decides the exit behavior: with 0, skip, back and the toolbar arrow clear "is_gusture" and post
 * event 4641 "0"; with 1, the skip view is hidden and back only finishes.
 */
package com.torbelor.jhpark.activity;

import android.view.View;
import android.widget.TextView;

import com.torbelor.jhpark.R;
import com.torbelor.jhpark.annotation.ActivityInject;
import com.torbelor.jhpark.base.BaseActivity;
import com.torbelor.jhpark.enumerate.CreateStatus;
import com.torbelor.jhpark.utils.CacheUtil;
import com.torbelor.jhpark.utils.LockPatternUtil;
import com.torbelor.jhpark.utils.Rxbus;
import com.torbelor.jhpark.utils.SpUtil;
import com.torbelor.jhpark.utils.ToastUtil;
import com.torbelor.jhpark.view.LockPatternIndicator;
import com.torbelor.jhpark.view.LockPatternView;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the pattern view's listener, so drawing start and completion drive the whole
 * flow.
 */
@ActivityInject(contentViewId = R.layout.activity_create_gesture, toolBarNavigationIcon = R.drawable.ic_back)
public class CreateGestureActivity extends BaseActivity implements LockPatternView.OnPatternListener {

    private TextView tipsTextView;

    private TextView passTextView;

    private LockPatternIndicator lockPatternIndicator;

    private LockPatternView lockPatternView;
    /**
     * Stays null until a valid first drawing. After that it is never reset here, so every later
     * drawing counts as a confirmation attempt, even after a mismatch.
     */
    private List<LockPatternView.Cell> chosenPattern = null;

    private CacheUtil cacheUtil;
    /**
     * Read from the intent with a default of 0.
     */
    private int flag;

    /**
     * Skip action: clears the "is_gusture" preference and posts "0" on event 4641 before
     * finishing.
     */
    public void pass(View view) {
        SpUtil.setBoolean("is_gusture", false);
        Rxbus.getInstance().post(4641, "0");
        finish();
    }

    @Override
    public void findViewById() {
        tipsTextView = findViewById(R.id.gesture_tips);
        passTextView = findViewById(R.id.gesture_pass);
        lockPatternIndicator = findViewById(R.id.gesture_lock_patter_indicator);
        lockPatternView = findViewById(R.id.gesture_lock_pattern_view);
    }

    @Override
    public void initView() {
        // Flag 1 hides the skip view; any other value shows it.
        flag = getIntent().getIntExtra("flag", 0);
        if (flag == 1) {
            passTextView.setVisibility(View.GONE);
        } else {
            passTextView.setVisibility(View.VISIBLE);
        }
        setToolbarCenterTitle(R.string.title_create_gesture);
        lockPatternView.setOnPatternListener(this);
        cacheUtil = CacheUtil.get(this);

        // The toolbar arrow follows the same rule as onBackPressed.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (flag == 0) {
                    SpUtil.setBoolean("is_gusture", false);
                    Rxbus.getInstance().post(4641, "0");
                }
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Does not call super; with flag 0 it acts like skip, otherwise it only finishes.
        if (flag == 0) {
            SpUtil.setBoolean("is_gusture", false);
            Rxbus.getInstance().post(4641, "0");
        }
        finish();
    }

    /**
     * Cancels any pending delayed clear left by a confirmation error before the view is reset.
     */
    @Override
    public void onPatternStart() {
        // 初始化第一次选择的时候，一定要设置一次默认状态。
        lockPatternView.removePostClearPatternRunnable();
        lockPatternView.setPattern(LockPatternView.DisplayMode.DEFAULT);
    }

    @Override
    public void onPatternComplete(List<LockPatternView.Cell> chosenPattern) {
        // Example: a first drawing of 3 cells gives LESSERROR and nothing is kept. A 5-cell
        // drawing is copied and gives CORRECT. A later drawing is compared with List.equals, cell
        // by cell in order.
        if (this.chosenPattern == null && chosenPattern.size() >= 4) {
            this.chosenPattern = new ArrayList<>(chosenPattern);
            // 第一次选择
            updateStatus(CreateStatus.CORRECT, chosenPattern);
        } else if (this.chosenPattern == null && chosenPattern.size() < 4) {
            // 第一次选择，大小不够错误
            updateStatus(CreateStatus.LESSERROR, chosenPattern);
        } else if (this.chosenPattern != null) {
            if (this.chosenPattern.equals(chosenPattern)) {
                // 第二次确定，成功
                updateStatus(CreateStatus.CONFIRMCORRECT, chosenPattern);
            } else {
                // 第二次确定，失败
                updateStatus(CreateStatus.CONFIRMERROR, chosenPattern);
            }
        }
    }

    /**
     * Tip text and color come from the status enum; the switch then sets the pattern view for that
     * status.
     */
    private void updateStatus(CreateStatus status, List<LockPatternView.Cell> pattern) {
        tipsTextView.setTextColor(getResources().getColor(status.getColorId()));
        tipsTextView.setText(status.getStrId());

        switch (status) {
            case DEFAULT:
                lockPatternView.setPattern(LockPatternView.DisplayMode.DEFAULT);
                break;
            case CORRECT:
                // 记录了第一次选择的手势。
                updateLockPatternIndicator();
                lockPatternView.setPattern(LockPatternView.DisplayMode.DEFAULT);
                break;
            case LESSERROR:
                lockPatternView.setPattern(LockPatternView.DisplayMode.DEFAULT);
                break;
            case CONFIRMERROR:
                // 显示完错误之后一定要设置间隔，并且重置状态，再次设置。
                lockPatternView.setPattern(LockPatternView.DisplayMode.ERROR);
                // The error pattern stays visible for DELAYTIME before it is cleared.
                lockPatternView.postClearPatternRunnable(DELAYTIME);
                break;
            case CONFIRMCORRECT:
                // 保存第一次选择的手势。
                saveChosenPattern(pattern);
                lockPatternView.setPattern(LockPatternView.DisplayMode.DEFAULT);
                setLockPatternSuccess();
                break;
        }
    }

    /**
     * 600 ms delay for the confirmation-error display.
     */
    private static final long DELAYTIME = 600L;

    /**
     * 更新索引表
     */
    private void updateLockPatternIndicator() {
        // Does nothing until a first pattern has been kept.
        if (chosenPattern == null) {
            return;
        }
        lockPatternIndicator.setIndicator(chosenPattern);
    }

    /**
     * 设定手势成功
     */
    private void setLockPatternSuccess() {
        // Shows the success text, then closes the screen.
        ToastUtil.showToast(this, getResources().getString(R.string.lock_pattern_success));
        finish();
    }

    /**
     * 保存手势密码
     */
    private void saveChosenPattern(List<LockPatternView.Cell> pattern) {
        // 生成密码
        byte[] bytes = LockPatternUtil.patternToHash(pattern);
        // Only the hash bytes are stored; the cell list itself is never saved.
        cacheUtil.put("gesture_password", bytes);
    }
}
