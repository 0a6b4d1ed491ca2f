// Stand-in for the AlertView dialog library (com.bigkoo.alertview.AlertView), over android.app.AlertDialog:
// the first choice (the destructive button, else the first of the others) is the positive button and
// answers 0, cancel answers -1.
package com.bigkoo.alertview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Only the first choice gets a button here, so the listener never sees a position above 0 and the
 * remaining destructive and other entries are not shown, whereas AlertView gives every entry its
 * own button, numbered in order.
 */
public class AlertView {
    public enum Style {
        ActionSheet,
        Alert
    }

    private final AlertDialog dialog;

    private AlertView(Builder b) {
        final List<String> choices = new ArrayList<>();
        if (b.destructive != null) {
            choices.addAll(Arrays.asList(b.destructive));
        }
        if (b.others != null) {
            choices.addAll(Arrays.asList(b.others));
        }
        final OnItemClickListener listener = b.onItemClickListener;
        AlertDialog.Builder builder = new AlertDialog.Builder(b.context).setTitle(b.title).setMessage(b.message);
        if (choices.size() > 0) {
            builder.setPositiveButton(choices.get(0), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    answer(listener, 0);
                }
            });
        }
        if (b.cancelText != null) {
            builder.setNegativeButton(b.cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    answer(listener, -1);
                }
            });
        }
        dialog = builder.create();
    }

    private void answer(OnItemClickListener listener, int position) {
        if (listener != null) {
            listener.onItemClick(this, position);
        }
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void show() {
        dialog.show();
    }

    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private String cancelText;
        private String[] destructive;
        private String[] others;
        private OnItemClickListener onItemClickListener;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setCancelText(String cancelText) {
            this.cancelText = cancelText;
            return this;
        }

        public Builder setDestructive(String... destructive) {
            this.destructive = destructive;
            return this;
        }

        public Builder setOthers(String[] others) {
            this.others = others;
            return this;
        }

        // Both styles are an AlertDialog here.
        public Builder setStyle(Style style) {
            return this;
        }

        public Builder setOnItemClickListener(OnItemClickListener onItemClickListener) {
            this.onItemClickListener = onItemClickListener;
            return this;
        }

        public AlertView build() {
            return new AlertView(this);
        }
    }
}
