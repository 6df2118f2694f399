/*
 * Turns a URL or path into a Bitmap in one blocking call, choosing the source by the string's
 * prefix and turning every failure into null.
 */
package com.jaltato.zhlexing.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.jaltato.zhlexing.log.LogUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapLoader {
    /**
     * Loads the image a URL names: an http(s) address, a content or file URI, or a plain file path.
     * Returns null when it can't be read or is no image.
     */
    public static Bitmap loadBitmap(String url, Context context) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    connection.disconnect();
                }
            }
            if (url.contains("://")) {
                try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(url))) {
                    return BitmapFactory.decodeStream(in);
                }
            }
            return BitmapFactory.decodeFile(url);
        } catch (Exception e) {
            LogUtils.i("BitmapLoader", "loadBitmap " + url + ": " + e.getMessage());
            return null;
        }
    }
}
