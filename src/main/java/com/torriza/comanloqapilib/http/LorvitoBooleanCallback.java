/*
 * Reduces a request's outcome to a boolean: any delivered response, whatever its body, reports
 * true, and any request error reports false.
 */
package com.torriza.comanloqapilib.http;

import com.torriza.comanloqapilib.interfaces.LorvitoApiBooleanListener;
import com.torriza.comanloqapilib.logger.LorvitoLog;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

/**
 * 类描述：true、false形式的回调
 */
public class LorvitoBooleanCallback extends StringCallback {

    private LorvitoApiBooleanListener listener;

    public LorvitoBooleanCallback(LorvitoApiBooleanListener listener) {
        this.listener = listener;
    }

    @Override
    public void onError(Call call, Exception e, int id) {
        LorvitoLog.e("onError===" + e.toString());
        if (listener != null) {
            listener.isResponse(false);
        }
    }

    @Override
    public void onResponse(String response, int id) {
        // The body is only logged, never inspected, so a server error payload still counts as
        // true.
        LorvitoLog.i("onResponse===" + response);
        if (listener != null) {
            listener.isResponse(true);
        }
    }

}
