/*
 * Each state of gesture creation pairs a tip string with a text colour. LESSERROR and CONFIRMERROR
 * use the error colour; DEFAULT, CORRECT and CONFIRMCORRECT use the default colour. Both values
 * are resource IDs, so they must be resolved through a Context before display.
 */
package com.torbelor.jhpark.enumerate;

import com.torbelor.jhpark.R;

/**
 * 设置手势密码的状态：提示文字与颜色
 */
public enum CreateStatus {
    DEFAULT(R.string.create_gesture_default, R.color.text_default),
    CORRECT(R.string.create_gesture_correct, R.color.text_default),
    LESSERROR(R.string.create_gesture_less_error, R.color.text_error),
    CONFIRMERROR(R.string.create_gesture_confirm_error, R.color.text_error),
    CONFIRMCORRECT(R.string.create_gesture_confirm_correct, R.color.text_default);

    private final int strId;
    private final int colorId;

    CreateStatus(int strId, int colorId) {
        this.strId = strId;
        this.colorId = colorId;
    }

    public int getStrId() {
        return strId;
    }

    public int getColorId() {
        return colorId;
    }
}
