/*
 * Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: a SELECT over one model's
 * table with an optional WHERE (values bound as arguments) and ORDER BY.
 */
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.Model;
import com.activeandroid.QueryAccess;

import java.util.ArrayList;
import java.util.List;

public final class From<T extends Model> {
    private final Class<T> type;
    private String where;
    private String[] args;
    private String orderBy;

    From(Class<T> type) {
        this.type = type;
    }

    public From<T> where(String clause, Object... values) {
        where = clause;
        args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            // Boolean values bind as "true" or "false", unlike ActiveAndroid, which binds 1 or 0
            // as save stores them.
            args[i] = String.valueOf(values[i]);
        }
        return this;
    }

    public From<T> orderBy(String order) {
        orderBy = order;
        return this;
    }

    public List<T> execute() {
        List<T> rows = new ArrayList<>();
        try (Cursor cursor = QueryAccess.query(type, where, args, orderBy, null)) {
            while (cursor.moveToNext()) {
                rows.add(QueryAccess.read(type, cursor));
            }
        }
        return rows;
    }

    public T executeSingle() {
        try (Cursor cursor = QueryAccess.query(type, where, args, orderBy, "1")) {
            return cursor.moveToFirst() ? QueryAccess.read(type, cursor) : null;
        }
    }
}
