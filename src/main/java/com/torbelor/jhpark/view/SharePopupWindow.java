/*
 * A bottom share sheet whose item views each report their index in ITEM_IDS to one listener;
 * cancel only dismisses. Tapping an item does not dismiss the sheet, so it stays open unless the
 * listener closes it.
 */
package com.torbelor.jhpark.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.torbelor.jhpark.R;

/**
 * 底部分享弹窗：位置0到4依次为微博、微信好友、朋友圈、QQ好友、QQ空间，取消关闭弹窗
 */
public class SharePopupWindow extends PopupWindow {
    /**
     * Array order defines the reported position, so reordering it changes the index each share
     * target sends.
     */
    private static final int[] ITEM_IDS = {R.id.share_weibo, R.id.share_wechat, R.id.share_moments, R.id.share_qq, R.id.share_qzone};

    private OnItemClickListener onItemClickListener;

    public SharePopupWindow(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.popup_share, null);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable lets the back key close the sheet, and outside-touchable lets a tap outside
        // close it.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        for (int i = 0; i < ITEM_IDS.length; i++) {
            // Copied into a final local so each anonymous listener keeps its own index.
            final int position = i;
            view.findViewById(ITEM_IDS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so it may be set after construction;
                    // with none set, taps do nothing.
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(position);
                    }
                }
            });
        }
        view.findViewById(R.id.share_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
