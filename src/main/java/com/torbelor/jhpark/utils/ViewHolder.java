/*
 * Inflates one list item view from a layout id. Every getViewHolder call creates a new holder and
 * a new view.
 */
package com.torbelor.jhpark.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * CommonAdapter的列表项：按布局创建一项视图
 */
public class ViewHolder {
    private final View view;

    private ViewHolder(Context context, int layoutId) {
        this.view = LayoutInflater.from(context).inflate(layoutId, null);
    }

    public static ViewHolder getViewHolder(Context context, int layoutId, int position) {
        return new ViewHolder(context, layoutId);
    }

    public View getView() {
        return view;
    }
}
