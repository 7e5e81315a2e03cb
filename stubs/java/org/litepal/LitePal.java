/*
 * Small working replacement for LitePal (org.litepal, not served by any registry): the members this
 * project calls, over android.database.sqlite. initialize() hands it the context and opens the store.
 */
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LitePal {
    private static Context context;
    private static SQLiteOpenHelper helper;

    public static synchronized void initialize(Context appContext) {
        if (appContext == context) return;
        if (helper != null) helper.close();
        context = appContext;
        // Fixed name and version 1 here; LitePal reads both from litepal.xml.
        helper = new SQLiteOpenHelper(appContext, "litepal.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (helper == null) throw new IllegalStateException("LitePal.initialize() has not been called");
        return helper.getWritableDatabase();
    }
}
