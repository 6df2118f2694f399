/*
 * Converts dp to pixels: 12 dp at density 2.0 gives 24 px.
 */
package com.jaltato.zhlexing.utils;

import android.content.Context;

public class DimenUtils {
    public static int dp2px(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
