package com.talvania.ps;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/**
 * 网络请求: POSTs off the main thread and hands the JSON reply back on the main thread.
 */
public class AjaxHttp {
    private static final AjaxHttp instance = new AjaxHttp();
    private static final String TAG = "AjaxHttp";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface DoneFunction {
        void callBack(JSONObject msg) throws JSONException;
    }

    private AjaxHttp() {
    }

    public static AjaxHttp getInstance() {
        return instance;
    }

    /**
     * Sends data as the body of a POST to url, each key of header as a request header. A failed
     * request, or a reply that is no JSON object, is logged and done is not called.
     */
    public void post(final String url, final String data, final JSONObject header, final DoneFunction done) {
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                Iterator<String> keys = header.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    conn.setRequestProperty(key, header.getString(key));
                }
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(data.getBytes(StandardCharsets.UTF_8));
                }
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                try (InputStream in = conn.getInputStream()) {
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) != -1; ) {
                        reply.write(buf, 0, n);
                    }
                }
                final JSONObject msg = new JSONObject(reply.toString("UTF-8"));
                mainHandler.post(() -> {
                    try {
                        done.callBack(msg);
                    } catch (JSONException e) {
                        Log.e(TAG, "callBack", e);
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "POST " + url + " failed", e);
            }
        }).start();
    }
}
