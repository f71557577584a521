/* Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: what queries read of a Model's table. */
package com.activeandroid;

import android.database.Cursor;

public final class QueryAccess {
    private QueryAccess() {
    }

    public static Cursor query(Class<? extends Model> type, String where, String[] args, String orderBy, String limit) {
        return ActiveAndroid.getDatabase().query(Model.tableName(type), null, where, args, null, null, orderBy, limit);
    }

    public static <T extends Model> T read(Class<T> type, Cursor cursor) {
        return Model.fromCursor(type, cursor);
    }
}
