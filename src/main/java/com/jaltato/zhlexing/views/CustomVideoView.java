/*
 * Makes a VideoView take its measured size straight from the parent's measure specs instead of the
 * video's aspect ratio, so playback fills the space its layout gives it.
 */
package com.jaltato.zhlexing.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class CustomVideoView extends VideoView {

    public CustomVideoView(Context context) {
        super(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size measured by super is overwritten below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //获取View的默认宽高
        int width = getDefaultSize(0, widthMeasureSpec);
        // getDefaultSize returns the spec size for EXACTLY and AT_MOST, and 0 for UNSPECIFIED.
        int height = getDefaultSize(0, heightMeasureSpec);
        //设置播放界面的宽和高度
        setMeasuredDimension(width, height);

    }

}
