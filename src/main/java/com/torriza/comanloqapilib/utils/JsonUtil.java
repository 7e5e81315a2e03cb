/*
 * Parses and builds JSON with org.json for the library's server traffic. getName and getCode each
 * pull one string field from a response, and getCode also logs a message for each known error
 * code. toJson serializes a request map, and fromJson turns a response string back into a
 * JSONObject. Parse failures are caught everywhere and mapped to an empty string or null instead
 * of being thrown.
 */
package com.torriza.comanloqapilib.utils;

import android.text.TextUtils;
import android.util.Log;

import com.torriza.comanloqapilib.logger.LorvitoLog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    public static String getName(String jsonString) {
        String name = "";
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // getString throws when the key is missing, so both an unparseable string and an
            // absent name leave the result empty.
            name = jsonObject.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return name;
    }


    public static String getCode(String jsonString){
        String code = "";
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // Read as a string, so a numeric code such as 1001 comes back as "1001" and matches
            // the cases below.
            code = jsonObject.getString("code");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Codes only drive logging here; the caller receives the code unchanged, and an empty or
        // unknown code falls through to default with no log.
        switch (code) {
            case "1001":
                LorvitoLog.e("短信验证码错误！");
                break;
            case "1002":
                LorvitoLog.e("http请求参数错误！");
                break;
            case "1003":
                LorvitoLog.e("Token已过期！");
                break;
            case "1004":
                LorvitoLog.e("账号或密码错误！");
                break;
            case "1005":
                LorvitoLog.e("密码错误！");
                break;
            case "1006":
                LorvitoLog.e("发送短信验证失败！");
                break;
            case "1007":
                LorvitoLog.e("缓存失效！");
                break;
            case "1008":
                LorvitoLog.e("资源不存在，即没有更新的数据了！");
                break;
            case "1009":
                LorvitoLog.e("创建住户失败！");
                break;
            case "1010":
                LorvitoLog.e("创建住户房间信息失败！");
                break;
            case "1011":
                LorvitoLog.e("创建虚拟钥匙失败！");
                break;
            case "1012":
                LorvitoLog.e("获取业主信息失败！");
                break;
            case "1013":
                LorvitoLog.e("头像超过大小限制！");
                break;
            case "1014":
                LorvitoLog.e("头像保存失败！");
                break;
            case "1015":
                LorvitoLog.e("业主不存在！");
                break;
            case "1016":
                LorvitoLog.e("无授权权限！");
                break;
            case "1017":
                LorvitoLog.e("ERROR_SAVE_FEEDBACK！");
                break;
            case "1018":
                LorvitoLog.e("ERROR_DATABASE_OPERATE！");
                break;
            case "1019":
                LorvitoLog.e("您已经注册过，不能重复注册！");
                break;
            case "2001":
                LorvitoLog.e("设备未激活！！！");
                break;
            case "2002":
                LorvitoLog.e("设备已失效！");
                break;
            case "2003":
                LorvitoLog.e("上传截图失败！");
                break;
            case "2050":
                LorvitoLog.e("ERROR_MESSAGE_SENDFAIL！");
                break;
            case "10000":
                LorvitoLog.e("ERROR_HACKER！");
                break;
            default:
                break;
        }
        return code;
    }

    /**
     * 将Map转换为Json格式的字符串
     *
     * @param map 传入的数据map
     * @return Json格式的字符串
     */
    public static String toJson(Map<String, Object> map) {
        // A null or empty map yields an empty string rather than "{}".
        if (map != null && map.size() > 0) {

            JSONObject jsonObject = new JSONObject();
            for (Map.Entry<String, Object> entry : map.entrySet()) {

                // Only the keys are logged: values may be credentials.
                Log.e("TAG", "key= " + entry.getKey());
                try {
                    // put throws JSONException for a null key or a non-finite number, and that
                    // entry is skipped while the rest are still added; a null value removes the
                    // key instead of storing JSON null.
                    jsonObject.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return jsonObject.toString();
        }
        return "";
    }


    /**
     * json转成JSONObject
     */
    public static JSONObject fromJson(String result) {

        // Null, empty or invalid input all return null, so callers must null-check the result.
        if (!TextUtils.isEmpty(result)) {
            try {
                return new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
