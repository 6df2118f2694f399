/*
 * Centres one default ProgressBar in a LinearLayout. It has no state or methods, so callers show
 * or hide it through its visibility.
 */
package com.jaltato.zhlexing.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * The loading overlay of the dialogs: a spinner, shown while a request runs.
 */
public class LoadingView extends LinearLayout {

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        addView(new ProgressBar(context));
    }
}
