/*
 * Sends each HTTP request on a shared background pool and posts its outcome to the main looper,
 * choosing one HttpCallback method per outcome: a 2xx status reads the response body into
 * onSuccess, any other status reads the error stream into onHttpError, and an IOException,
 * timeouts included, goes to onFailure. resolve() rewrites every URL just before it is opened.
 */
package com.ralronia.aegis.core.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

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
 * Talks to the video host off the main thread and answers on it. When the system property
 * ralronia.api.origin is set (e.g. http://127.0.0.1:8080), that origin replaces the scheme, host
 * and port of every URL it is given.
 */
public class NetworkClient {
    /**
     * Static, so all clients share one pool; a cached pool adds threads when every existing one is
     * busy.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private final Handler mainHandler;

    public NetworkClient(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    public void post(URL url, String body, HttpCallback callback) {
        request("POST", url, body, callback);
    }

    public void get(URL url, HttpCallback callback) {
        request("GET", url, null, callback);
    }

    private void request(String method, URL url, String body, HttpCallback callback) {
        EXECUTOR.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) resolve(url).openConnection();
                connection.setRequestMethod(method);
                // 15 s each for connecting and for reading; running past either raises an
                // IOException and ends in onFailure.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int status = connection.getResponseCode();
                boolean success = status >= 200 && status < 300;
                // E.g. a 404 reads the error stream, and read() turns a null stream into "", so
                // callbacks never get a null body.
                String answer = read(success ? connection.getInputStream() : connection.getErrorStream());
                connection.disconnect();
                // status and answer are captured here; the callback itself runs on the main
                // thread, outside this try.
                mainHandler.post(() -> {
                    if (success) callback.onSuccess(status, answer);
                    else callback.onHttpError(status, answer);
                });
            } catch (IOException e) {
                mainHandler.post(() -> callback.onFailure(e));
            }
        });
    }

    /** The URL as the ralronia.api.origin setting points it. */
    private static URL resolve(URL url) throws IOException {
        String origin = System.getProperty("ralronia.api.origin");
        return origin == null || origin.isEmpty() ? url : new URL(origin + url.getFile());
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        in.close();
        // Always decoded as UTF-8, whatever charset the server declares.
        return out.toString("UTF-8");
    }
}
