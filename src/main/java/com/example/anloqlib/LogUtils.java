/*
 * initXLog must run before d or e. It sets one log level for both the logcat and file printers,
 * and each d or e call replaces the default "Lorvito" tag with the tag passed in.
 */
package com.example.anloqlib;

import com.elvishew.xlog.LogConfiguration;
import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.printer.AndroidPrinter;
import com.elvishew.xlog.printer.file.FilePrinter;

/**
 * 日志工具：xlog输出到logcat和AppConfig.LOG_LOCATION下的日志文件
 */
public class LogUtils {

    public static void initXLog(boolean isDebug) {
        LogConfiguration config = new LogConfiguration.Builder()
                .logLevel(isDebug ? LogLevel.ALL : LogLevel.NONE)
                .tag("Lorvito")
                .build();
        XLog.init(config, new AndroidPrinter(), new FilePrinter.Builder(AppConfig.LOG_LOCATION).build());
    }

    public static void d(String tag, String msg) {
        XLog.tag(tag).d(msg);
    }

    public static void e(String tag, String msg) {
        XLog.tag(tag).e(msg);
    }
}
