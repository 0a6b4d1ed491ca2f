/*
 * Lets a list view show a typed list. Subclasses fill each row in convert, while the base class
 * counts rows, returns items and uses positions as ids. Each row is built through
 * ViewHolder.getViewHolder from the layout id set by setContentView. That call must come before
 * rows are drawn, since viewId defaults to 0.
 */
package com.torbelor.jhpark.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torbelor.jhpark.utils.ViewHolder;

import java.util.List;

/**
 * Android平台下的抽象通用的Adapter
 */
public abstract class CommonAdapter<T> extends BaseAdapter {

    protected Context context;
    protected List<T> datas;
    protected int viewId;

    public CommonAdapter(Context context, List<T> datas) {
        this.context = context;
        this.datas = datas;
    }

    @Override
    public int getCount() {
        // A null list shows as zero rows.
        return datas != null ? datas.size() : 0;
    }

    @Override
    public T getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Appends to the held list, or adopts the given list when none is held. It does not call
     * notifyDataSetChanged.
     */
    public void add(List<T> datas) {
        if (this.datas != null) {
            if (datas != null) {
                this.datas.addAll(datas);
            }
        } else {
            this.datas = datas;
        }
    }

    public void setContentView(int viewId) {
        this.viewId = viewId;
    }

    @Override
    public View getView(int position, final View convertView, ViewGroup parent) {

        ViewHolder viewHolder = ViewHolder.getViewHolder(context, viewId, position);
        convert(viewHolder, datas.get(position));
        return viewHolder.getView();
    }

    /**
     * 将数据绑定到ViewHolder
     */
    public abstract void convert(ViewHolder helper, T item);
}
