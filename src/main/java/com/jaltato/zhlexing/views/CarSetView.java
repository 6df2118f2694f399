/*
 * Builds a two-part settings row: a label that takes the spare width, read from android:text, and
 * a value text showing one of the two labels held by CustomSetingDialog. refresh recomputes the
 * value from the BleCTools config block and runs once at construction. The row never watches that
 * block, so callers must call refresh again after a new block is read.
 */
package com.jaltato.zhlexing.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltato.zhlexing.R;
import com.jaltato.zhlexing.ble.BleCTools;

/**
 * A settings row: its label (android:text) and the state of the ECU speed unlock that it stands
 * for, the low nibble of config byte 13, on when it is not 0.
 */
public class CarSetView extends LinearLayout {
    private final TextView valueView;

    public CarSetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        TextView labelView = new TextView(context);
        // Only android:text is requested, so index 0 is that attribute; recycle frees the
        // TypedArray once the text has been copied into the label.
        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        labelView.setText(array.getText(0));
        array.recycle();
        labelView.setTextSize(16);
        labelView.setTextColor(context.getColor(R.color.colortext_custom));
        // Width 0 with weight 1 lets the label take all space left over, which pushes valueView to
        // the right edge.
        addView(labelView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        valueView = new TextView(context);
        valueView.setTextSize(16);
        valueView.setTextColor(context.getColor(R.color.costom_activity_title_bg_bule));
        addView(valueView);
        // Runs last, after valueView exists, so the row shows a state from the moment it is built.
        refresh();
    }

    /**
     * Shows the state again from the config block that BleCTools read last.
     */
    public void refresh() {
        byte[] config = BleCTools.getInstance(getContext()).readData;
        // readData needs at least 14 bytes or this throws. Only bits 0 to 3 count: 0x01 or 0x12
        // shows the on label, while 0x10 or 0x00 shows off.
        valueView.setText((config[13] & 0x0f) != 0 ? CustomSetingDialog.onLabel : CustomSetingDialog.offLabel);
    }
}
