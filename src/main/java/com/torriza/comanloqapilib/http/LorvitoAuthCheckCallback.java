/*
 * Handles the auth-check HTTP reply. On a success code it unwraps quoted arrays, caches the text
 * through DBManager, parses it with Gson and copies uid and token into LorvitoApplication's static
 * fields before calling the listener. Request failures, other codes and malformed JSON reach the
 * listener's error method instead.
 */
package com.torriza.comanloqapilib.http;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.torriza.comanloqapilib.LorvitoApplication;
import com.torriza.comanloqapilib.interfaces.LorvitoApiListener;
import com.torriza.comanloqapilib.logger.LorvitoLog;
import com.torriza.comanloqapilib.model.AuthCheckBean;
import com.torriza.comanloqapilib.model.db.DBManager;
import com.torriza.comanloqapilib.utils.JsonUtil;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

/**
 * 类描述：服务端数据校验接口回调
 */
public class LorvitoAuthCheckCallback extends StringCallback {

    private LorvitoApiListener listener;

    public LorvitoAuthCheckCallback(LorvitoApiListener listener) {
        this.listener = listener;
    }

    @Override
    public void onError(Call call, Exception e, int id) {
        // The listener gets the exception's toString text, not the exception itself.
        LorvitoLog.e("onError===" + e.toString());
        if (listener != null) {
            listener.error(e.toString());
        }
    }

    @Override
    public void onResponse(String response, int id) {
        //响应中含有token和密码，不打印内容
        LorvitoLog.i("onResponse===");
        parseAuthCheck(response);
    }

    /**
     * 解析服务端主数据返回json数据
     *
     * @param response 服务端返回json数据
     */
    private void parseAuthCheck(String response) {
        // Only a "200" code is a success; any other code, or an empty response, goes to error.
        String code = JsonUtil.getCode(response);
        if ("200".equals(code) && !TextUtils.isEmpty(response)) {
            // Turns arrays that the server sent as quoted strings into real JSON arrays, for
            // example "iceServers":"[a]" becomes "iceServers":[a], so Gson reads them as arrays;
            // this rewritten text is what gets cached and passed to success.
            response = response.replace("\"[", "[").replace("]\"", "]");
            //缓存Server返回数据
            DBManager.getInstance().saveAuthCheck(response);

            //解析基本数据，根据需求自行添加或删减
            Gson gson = new Gson();
            // A response that is not valid JSON goes to error, after the raw text has already
            // been cached.
            AuthCheckBean bean;
            try {
                bean = gson.fromJson(response, AuthCheckBean.class);
            } catch (JsonSyntaxException e) {
                if (listener != null) {
                    listener.error(e.toString());
                }
                return;
            }
            AuthCheckBean.ObjectBean object = bean.getObject();

            // Without an object, the static uid and token keep whatever values they held before,
            // yet success is still reported.
            if (object != null) {
                //把uId和Token信息，赋值给LorvitoApplication对应的静态变量。
                LorvitoApplication.mUid = object.getUid();
                LorvitoApplication.mToken = object.getToken();
            }

            if (listener != null) {
                listener.success(response);
            }
        } else if (listener != null) {
            // Here error receives the raw response body rather than an exception message.
            listener.error(response);
        }
    }
}
