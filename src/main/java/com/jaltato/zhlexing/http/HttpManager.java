/*
 * Wraps HttpLink for device changes: each call runs on HttpLink's single worker thread, behind any
 * queued requests, and reports back through a listener on the main thread.
 */
package com.jaltato.zhlexing.http;

import android.content.Context;

import com.jaltato.zhlexing.http.interfaces.HttpResultListener;

import org.json.JSONObject;

/**
 * The server calls that change a device.
 */
public class HttpManager {
    private static HttpManager instance;
    private final HttpLink link;

    private HttpManager(Context context) {
        this.link = HttpLink.getInstance(context);
    }

    public static synchronized HttpManager getInstance(Context context) {
        if (instance == null) {
            instance = new HttpManager(context);
        }
        return instance;
    }

    /**
     * Renames the device with this number on the server, for the signed-in user.
     */
    public void setDeviceName(String deviceNumber, String name, HttpResultListener.HttpRemoteControlListener listener) {
        // The token is read when the call is made, so a refresh that finishes later doesn't change
        // this request.
        String token = link.app.deviceSession.token;
        link.executor.execute(() -> {
            String error;
            try {
                JSONObject answer = link.post("/device/name", new JSONObject()
                        .put("token", token).put("deviceNumber", deviceNumber).put("name", name));
                // Code 0 means success; any other code fails with the server's msg, or a fixed
                // text when msg is absent.
                error = answer.optInt("code", -1) == 0 ? null : answer.optString("msg", "设置失败");
            } catch (Exception e) {
                // Network and JSON errors alike end up as one fixed failure text.
                error = "网络连接失败";
            }
            // A final copy, because the lambda below can only capture an effectively final
            // variable.
            String message = error;
            link.mainHandler.post(() -> {
                if (message == null) {
                    listener.success();
                } else {
                    listener.fail(message);
                }
            });
        });
    }
}
