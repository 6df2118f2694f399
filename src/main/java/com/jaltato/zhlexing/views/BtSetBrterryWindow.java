/*
 * Builds the battery-type popup in code: one TextView row for each entry of TYPES, in a vertical
 * list on a white background. Each row's click handler saves its index on BleCTools and in
 * preferences, then closes the window. The listener is optional and set after construction, so a
 * pick with no listener still saves.
 */
package com.jaltato.zhlexing.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jaltato.zhlexing.PhoneApplication;
import com.jaltato.zhlexing.R;
import com.jaltato.zhlexing.utils.DimenUtils;

/**
 * The battery type picker. A pick becomes bleTools.batteryType and the saved sp_beterry_type, closes
 * the window, then reaches the listener.
 */
public class BtSetBrterryWindow extends PopupWindow {
    /** In the order of batteryType: lead-acid 48/60/72 V, then lithium 48/60/72 V. */
    private static final String[] TYPES = {"铅酸48V", "铅酸60V", "铅酸72V", "锂电池48V", "锂电池60V", "锂电池72V"};
    private PopWindowClikeLisenner listener;

    public interface PopWindowClikeLisenner {
        void onWindowClick(int index);
    }

    public BtSetBrterryWindow(Context context) {
        super(context);
        PhoneApplication app = (PhoneApplication) context.getApplicationContext();
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        int padding = DimenUtils.dp2px(context, 12);
        for (int i = 0; i < TYPES.length; i++) {
            // A final copy of the loop index, so each click handler keeps its own row's value.
            final int index = i;
            TextView item = new TextView(context);
            item.setText(TYPES[i]);
            item.setTextSize(16);
            item.setTextColor(context.getColor(R.color.colortext_custom));
            item.setPadding(padding, padding, padding, padding);
            item.setOnClickListener(v -> {
                // The index goes into both stores as it is; the fifth row, for example, saves 4.
                app.getBleTools().batteryType = index;
                app.getSpHelper().putInt("sp_beterry_type", index);
                // Dismissed before the listener runs, so the listener sees the window already
                // closed.
                dismiss();
                if (listener != null) {
                    listener.onWindowClick(index);
                }
            });
            list.addView(item);
        }
        setContentView(list);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable with outside touches on lets a tap outside the window close it;
        // focusable lets it take back-key presses.
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public void setWindowClickListener(PopWindowClikeLisenner listener) {
        this.listener = listener;
    }
}
