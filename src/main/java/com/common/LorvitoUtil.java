package com.common;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LorvitoUtil {
    /**
     * 获取随机数方法
     */
    public static String random() {
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        // The suffix is a product of three random values in [0,1) scaled by 1000000000, so it is
        // usually much smaller than that bound and its digit count varies; e.g. 0.5*0.4*0.3 gives
        // 60000000.
        return simpleDateFormat.format(date) + (long) (Math.random() * Math.random() * Math.random() * 1000000000);
    }

    /**
     * 解析json数据方法
     */
    public static <T> T parseJsonWithGson(String jsonString, Class<T> cls) {
        Gson gson = new Gson();
        // Returns null when jsonString is null or empty; a JsonSyntaxException from Gson is not
        // caught here.
        return gson.fromJson(jsonString, cls);
    }
}
