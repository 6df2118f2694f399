/*
 * Sends JSON requests to the app's server one at a time on a single worker thread and hands
 * results back on the main thread through mainHandler. post is the blocking core and always runs
 * on that worker. HttpManager reuses app, executor and mainHandler directly, so every server call
 * shares the same queue.
 */
package com.jaltato.zhlexing.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jaltato.zhlexing.PhoneApplication;
import com.jaltato.zhlexing.common.DeviceSession;
import com.jaltato.zhlexing.db.DatabaseHelper;
import com.jaltato.zhlexing.log.LogUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's link to its server: JSON over HTTP, off the main thread, with results handled on the
 * main thread. The server's address is the preference {@link #SERVER_URL_KEY}.
 */
public class HttpLink {
    private static final String TAG = "HttpLink";
    public static final String SERVER_URL_KEY = "sp_server_url";
    public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8080";
    private static HttpLink instance;

    final PhoneApplication app;
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    private HttpLink(Context context) {
        this.app = (PhoneApplication) context.getApplicationContext();
    }

    public static synchronized HttpLink getInstance(Context context) {
        if (instance == null) {
            instance = new HttpLink(context);
        }
        return instance;
    }

    /**
     * Posts a JSON body to a path of the server and returns the JSON answer.
     */
    JSONObject post(String path, JSONObject body) throws IOException {
        // The base address is read on every call, so a changed preference takes effect on the next
        // request.
        String base = app.getSpHelper().getString(SERVER_URL_KEY, DEFAULT_SERVER_URL);
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            // Connecting and reading each give up after 10 seconds with an IOException.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Status 400 and above reads the error body instead, so a server error that carries
            // JSON is still returned; with no body at all, the text is empty and parsing fails
            // below.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    stream.transferTo(buffer);
                }
            }
            return new JSONObject(buffer.toString(StandardCharsets.UTF_8.name()));
        } catch (org.json.JSONException e) {
            // A body that isn't JSON, including an empty one, becomes an IOException, which
            // refreshToken treats as retryable.
            throw new IOException("bad answer from " + path, e);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Trades the token for a new one, which then replaces it in the session and the database.
     * retry is how many more times to try when the server can't be reached.
     */
    public void refreshToken(String token, int retry) {
        executor.execute(() -> {
            try {
                JSONObject answer = post("/token/refresh", new JSONObject().put("token", token));
                // A missing code reads as -1, so an answer without one counts as refused and is
                // not retried.
                if (answer.optInt("code", -1) != 0) {
                    LogUtils.i(TAG, "refreshToken refused: " + answer.optString("msg"));
                    return;
                }
                String newToken = answer.getString("token");
                // The session and the database are changed on the main thread, not on the worker.
                mainHandler.post(() -> {
                    DeviceSession session = app.deviceSession;
                    session.token = newToken;
                    // With every other text null and selector 10000, only login_id and token are
                    // written, on all of this login's rows; a login with no row yet gets a new
                    // one.
                    DatabaseHelper.getInstance(app).saveUserMessage(null, session.loginId, newToken, null, null, null,
                            false, 0, null, 10000, null, null, null, null, null, null);
                });
            } catch (Exception e) {
                LogUtils.i(TAG, "refreshToken: " + e.getMessage());
                // Only an IOException retries; a JSONException, such as from an answer lacking
                // token, does not. Each retry is queued behind the current task, so retry 2 allows
                // at most three attempts.
                if (e instanceof IOException && retry > 0) {
                    refreshToken(token, retry - 1);
                }
            }
        });
    }
}
