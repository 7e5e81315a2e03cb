/*
 * Sends HTTP requests through one shared OkHttpClient and delivers each answer to a StringCallback
 * on the Android main thread. The public methods differ only in the request (a GET, or a POST
 * whose body is the map as JSON) and in which callback wraps the caller's listener. enqueue runs
 * the call asynchronously, reads the body on OkHttp's worker thread, then posts either onResponse
 * or onError to the main looper.
 */
package com.torriza.comanloqapilib.http;

import android.os.Handler;
import android.os.Looper;

import com.torriza.comanloqapilib.interfaces.LorvitoApiBooleanListener;
import com.torriza.comanloqapilib.interfaces.LorvitoApiListener;
import com.torriza.comanloqapilib.utils.JsonUtil;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 类描述：网络请求，结果在主线程回调给对应的StringCallback
 */
public class OkhttpFactory {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * One client for every request, so its connection pool and dispatcher threads are reused.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static void auth(String url, Map<String, Object> params, LorvitoApiListener listener) {
        enqueue(postRequest(url, params), new LorvitoAuthCheckCallback(listener));
    }

    public static void get(String url, LorvitoApiListener listener) {
        enqueue(new Request.Builder().url(url).build(), new LorvitoStringCallback(listener));
    }

    /**
     * roomId is not part of the request; it is handed to LorvitoIsOwnerCallback together with the
     * listener.
     */
    public static void getIsOwner(String url, int roomId, LorvitoApiBooleanListener listener) {
        enqueue(new Request.Builder().url(url).build(), new LorvitoIsOwnerCallback(roomId, listener));
    }

    public static void postBoolean(String url, Map<String, Object> content, LorvitoApiBooleanListener listener) {
        enqueue(postRequest(url, content), new LorvitoBooleanCallback(listener));
    }

    public static void post(String url, Map<String, Object> content, LorvitoApiListener listener) {
        enqueue(postRequest(url, content), new LorvitoStringCallback(listener));
    }

    private static Request postRequest(String url, Map<String, Object> content) {
        // The map is serialized by JsonUtil.toJson and sent as application/json; charset=utf-8.
        return new Request.Builder().url(url).post(RequestBody.create(JSON, JsonUtil.toJson(content))).build();
    }

    private static void enqueue(Request request, final StringCallback callback) {
        // OkHttp calls back on its own threads, so both outcomes are posted through this handler
        // to reach the callback on the main thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(call, e, 0);
                    }
                });
            }

            @Override
            public void onResponse(final Call call, Response response) throws IOException {
                // string() does the blocking read, so it runs here on the worker thread; only the
                // finished text and the status code cross to the main thread.
                final String body = response.body().string();
                final int code = response.code();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Any 2xx counts as success; e.g. a 404 with body "x" reaches onError as
                        // IOException "HTTP 404 x", with 0 as the id.
                        if (code >= 200 && code < 300) {
                            callback.onResponse(body, 0);
                        } else {
                            callback.onError(call, new IOException("HTTP " + code + " " + body), 0);
                        }
                    }
                });
            }
        });
    }
}
