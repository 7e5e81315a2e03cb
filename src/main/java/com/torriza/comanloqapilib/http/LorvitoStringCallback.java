/*
 * Passes a request's result straight to a LorvitoApiListener: the response body unchanged to
 * success, or the exception's toString text to error. Each step is logged first, and the call is
 * skipped when the listener is null.
 */
package com.torriza.comanloqapilib.http;

import com.torriza.comanloqapilib.interfaces.LorvitoApiListener;
import com.torriza.comanloqapilib.logger.LorvitoLog;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

/**
 * 类描述：请求服务端成功和失败接口回调
 */
public class LorvitoStringCallback extends StringCallback {

    private LorvitoApiListener listener;

    public LorvitoStringCallback(LorvitoApiListener listener) {
        this.listener = listener;
    }

    @Override
    public void onError(Call call, Exception e, int id) {
        LorvitoLog.e("onError===" + e.toString());
        if (listener != null) {
            listener.error(e.toString());
        }
    }

    @Override
    public void onResponse(String response, int id) {
        LorvitoLog.i("onResponse===" + response);
        if (listener != null) {
            listener.success(response);
        }
    }

}
