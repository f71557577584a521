/*
 * Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: keeps the app's SQLite
 * database, named by the manifest's AA_DB_NAME meta-data (default "Application.db").
 */
package com.activeandroid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;

public final class ActiveAndroid {
    private static SQLiteDatabase database;

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Context context) {
        String name = "Application.db";
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.getString("AA_DB_NAME") != null) {
                name = info.metaData.getString("AA_DB_NAME");
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // Opens the database directly, without schema version or table setup; ActiveAndroid also
        // reads AA_DB_VERSION and creates every model table here.
        database = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
    }

    static synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            throw new IllegalStateException("ActiveAndroid.initialize was not called");
        }
        return database;
    }
}
