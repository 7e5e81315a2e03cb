/*
 * Checks the current time against a validity window given as two text dates.
 */
package com.torriza.comanloqapilib.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

    /**
     * 判断当前时间是否在有效期之外，true表示失效，false表示有效；日期格式yyyy-MM-dd HH:mm:ss，
     * 无法解析的日期按失效处理
     */
    public static boolean checkIsInvalidDate(String startDate, String endDate) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            Date now = new Date();
            // Ends are inclusive: a now equal to either bound is valid. A null date makes parse
            // throw NullPointerException, caught below as invalid.
            return now.before(format.parse(startDate)) || now.after(format.parse(endDate));
        } catch (ParseException | NullPointerException e) {
            return true;
        }
    }
}
