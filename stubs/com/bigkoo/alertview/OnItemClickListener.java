// Stand-in for the AlertView dialog library's click listener (com.bigkoo.alertview.OnItemClickListener).
package com.bigkoo.alertview;

public interface OnItemClickListener {
    // o is the AlertView; position 0 is the destructive button, the others follow, cancel is -1
    void onItemClick(Object o, int position);
}
