/*
 * Handles pushed call messages. The payload is decoded and the function name read; only "eqtcall"
 * is parsed. In it, command 0 opens the given activity and command 2 posts an end-call event.
 * Repeated call messages are filtered through a stored hash table. The first copy saves its hash
 * and is acted on. The next identical copy finds that hash, deletes it and is skipped, so the copy
 * after that is acted on again.
 */
package com.torriza.comanloqapilib.mqtt;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.torriza.comanloqapilib.LorvitoApplication;
import com.torriza.comanloqapilib.logger.LorvitoLog;
import com.torriza.comanloqapilib.model.CallingBean;
import com.torriza.comanloqapilib.model.EventBusMsg;
import com.torriza.comanloqapilib.model.db.HashMessageBean;
import com.torriza.comanloqapilib.utils.Base64Util;
import com.torriza.comanloqapilib.utils.FeatureUtil;
import com.torriza.comanloqapilib.utils.JsonUtil;

import org.greenrobot.eventbus.EventBus;
import org.litepal.crud.DataSupport;

import java.util.List;

public class LorvitoMessageQueue {

    public static void join(String message, Class<?> intentActivity) {
        // Names other than "eqtcall" are ignored. intentActivity is the screen that an incoming
        // call opens.
        String decodeMsg = Base64Util.decodeMessage(message);
        String funcName = JsonUtil.getName(decodeMsg);
        switch (funcName) {
            case "eqtcall":
                parseCalling(decodeMsg, intentActivity);
                break;
            default:
                break;
        }
    }

    private static void parseCalling(String json, Class<?> intentActivity) {
        CallingBean message = new Gson().fromJson(json, CallingBean.class);
        CallingBean.ObjectBean object = message.getObject();
        String request_time = message.getTime();

        if (object != null) {
            int command = object.getCommand();
            switch (command) {
                case 0:
                    String eqt_id = object.getEqt_id();
                    String unit_id = object.getUnit_id();
                    String baoid = object.getBaoid();
                    String eqt_name = object.getEqt_name();
                    LorvitoLog.i("eqtId===" + eqt_id + ",unitId===" + unit_id + ",baoId===" + baoid +
                            ",eqtName===" + eqt_name);

                    // This text is used only as hash input together with the request time. The
                    // same time, the same four fields and the same command always give the same
                    // hash.
                    StringBuilder sb = new StringBuilder();
                    sb.append("{")
                            .append("\"eqt_name\":\"" + eqt_name + "\",")
                            .append("\"baoid\":\"" + baoid + "\",")
                            .append("\"eqt_id\":\"" + eqt_id + "\",")
                            .append("\"unit_id\":\"" + unit_id + "\",")
                            .append("\"command\":" + object.getCommand())
                            .append("}");
                    String callMessage = sb.toString();
                    String hashCode = String.valueOf((request_time + callMessage).hashCode());
                    // Example: identical messages A, A, A. First: count 0, the hash is saved and
                    // the call is shown. Second: count 1, the hash is deleted and nothing happens.
                    // Third: count 0 again, so the call is shown.
                    if (queryMessage(hashCode) > 0) {
                        deleteMessage(hashCode);
                    } else {
                        saveMessageHash(hashCode);
                        // Skipped when the call screen is already at the top of the front task.
                        // Otherwise the screen is woken and unlocked first.
                        if (!isClsRunning(intentActivity.getName())) {
                            FeatureUtil.wakeUpAndUnlock(LorvitoApplication.getContext());
                            Intent intent = new Intent(LorvitoApplication.getContext(), intentActivity);
                            intent.putExtra("eqtId", eqt_id);
                            intent.putExtra("unitId", unit_id);
                            intent.putExtra("baoId", baoid);
                            intent.putExtra("eqtName", eqt_name);
                            // NEW_TASK is needed because the start comes from the application
                            // context. SINGLE_TOP reuses an instance that is already on top.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
                            LorvitoApplication.getContext().startActivity(intent);
                        }
                    }
                    break;
                case 2:
                    // The end-call event goes to the default EventBus with an empty payload. Other
                    // commands are ignored.
                    EventBus.getDefault().post(new EventBusMsg("receivedEndCall", ""));
                    break;
            }
        }
    }

    private static boolean saveMessageHash(String hash) {
        // The name is left empty and only the hash matters. The caller ignores the result of
        // save().
        HashMessageBean messageBean = new HashMessageBean();
        messageBean.setMessageName("");
        messageBean.setMessageHash(hash);
        return messageBean.save();
    }

    private static void deleteMessage(String hashCode) {
        DataSupport.deleteAll(HashMessageBean.class, "messageHash = ?", hashCode);
        LorvitoLog.i("delete duplicate MQTT message!");
    }

    private static int queryMessage(String hashCode) {
        // Because save and delete alternate, the count is normally 0 or 1.
        List<HashMessageBean> allHash = DataSupport.where("messageHash = ?", hashCode)
                .find(HashMessageBean.class);
        return allHash.size();
    }

    private static boolean isClsRunning(String className) {
        ActivityManager am = (ActivityManager) LorvitoApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most one task, the front one. The result is true only when its top activity
        // is in this app's package and has the given class name.
        List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);
        // The list is empty when the app has no task of its own, e.g. it runs only as a service.
        ActivityManager.RunningTaskInfo runningTaskInfo = runningTasks.isEmpty() ? null : runningTasks.get(0);
        if (runningTaskInfo != null) {
            return TextUtils.equals(runningTaskInfo.topActivity.getPackageName(),
                    LorvitoApplication.getContext().getPackageName())
                    && TextUtils.equals(runningTaskInfo.topActivity.getClassName(), className);
        }
        return false;
    }

}
