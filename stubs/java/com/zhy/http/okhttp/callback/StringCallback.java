/*
 * Stand-in for okhttputils' StringCallback (not served by any registry): only the two callbacks the
 * SDK overrides. com.torriza.comanloqapilib.http.OkhttpFactory drives it with okhttp3.
 */
package com.zhy.http.okhttp.callback;

import okhttp3.Call;

public abstract class StringCallback {

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(String response, int id);
}
