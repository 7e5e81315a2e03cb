package com.example.anloqlib;

import android.os.Environment;

import java.io.File;

public class AppConfig{
     private static final String LORVITO = "Lorvito";
     /** logs操作保存记录文件目录 */
     public static final String LOG_LOCATION;
    static {
        // Worked out once when the class loads, from the external storage path at that time, e.g.
        // "/storage/emulated/0/Lorvito/log/".
        final String BASE_LOCATION = Environment.getExternalStorageDirectory().getPath() + File.separator + LORVITO + File.separator;
        LOG_LOCATION = BASE_LOCATION + "log" + File.separator;
    }
    //数据同步广播
    public static final String SYNC_COMPLETED_ACTION = "sync_completed_action";
}
