/*
 * The album and camera rows both go through choose, which sets chosen and then dismisses. Cancel,
 * the back key and outside taps dismiss directly. The single dismiss listener reads chosen to tell
 * a selection from a plain close, then resets it so the next showing starts with nothing chosen.
 */
package com.torbelor.jhpark.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.torbelor.jhpark.R;

/**
 * 选择图片的弹窗：相册(index 0)、拍照(index 1)、取消。
 * 没有选择就关闭时（取消、返回键、点外面）才回调 onDismiss；选了一项则只回调 onItemClick。
 */
public class PhotoPopupWindow extends PopupWindow {
    private OnItemClickListener listener;
    // 本次关闭是因为选了一项
    private boolean chosen;

    public PhotoPopupWindow(Activity activity) {
        // The final true makes the popup focusable, which is what lets the back key close it.
        super(LayoutInflater.from(activity).inflate(R.layout.popup_photo, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        View view = getContentView();
        view.findViewById(R.id.tv_photo_album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose(0);
            }
        });
        view.findViewById(R.id.tv_photo_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose(1);
            }
        });
        view.findViewById(R.id.tv_photo_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // 点外面关闭
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
        setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (!chosen && listener != null) {
                    listener.onDismiss();
                }
                chosen = false;
            }
        });
    }

    private void choose(int index) {
        // chosen is set before dismiss so the dismiss listener sees the selection and skips
        // onDismiss; onItemClick then follows.
        chosen = true;
        dismiss();
        if (listener != null) {
            listener.onItemClick(index);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(int index);

        // 没有选择就关闭了
        void onDismiss();
    }
}
