/*
 * Decides from a room list reply whether the caller holds a key to one room, and passes the answer
 * to a boolean listener.
 */
package com.torriza.comanloqapilib.http;

import com.google.gson.Gson;
import com.torriza.comanloqapilib.interfaces.LorvitoApiBooleanListener;
import com.torriza.comanloqapilib.logger.LorvitoLog;
import com.torriza.comanloqapilib.model.RoomBean;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.List;

import okhttp3.Call;

/**
 * 类描述：判断是否是业主
 */
public class LorvitoIsOwnerCallback extends StringCallback {

    private LorvitoApiBooleanListener listener;
    /**
     * Room to look for in the reply's list, fixed for each callback instance.
     */
    private int roomId;

    public LorvitoIsOwnerCallback(int roomId, LorvitoApiBooleanListener listener) {
        this.roomId = roomId;
        this.listener = listener;
    }

    @Override
    public void onError(Call call, Exception e, int id) {
        LorvitoLog.e("onError===" + e.toString());
        if (listener != null) {
            // A failed request reports false, the same as not being owner, so the listener cannot
            // tell the two apart.
            listener.isResponse(false);
        }
    }

    @Override
    public void onResponse(String response, int id) {
        LorvitoLog.i("onResponse===" + response);
        //解析RoomBean
        Gson gson = new Gson();
        RoomBean bean = gson.fromJson(response, RoomBean.class);

        List<RoomBean.ObjectBean> list = bean.getObject();

        boolean isOwner = false;
        if (list != null && list.size() > 0) {
            // Scans the whole list without stopping; if several entries share roomId, the last
            // one's has_key decides, and no match leaves false.
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getRoom_id() == roomId) {
                    isOwner = list.get(i).isHas_key();
                }
            }
        }
        if (listener != null) {
            listener.isResponse(isOwner);
        }
    }

}
