/* Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: the start of a query. */
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    public <T extends Model> From<T> from(Class<T> table) {
        return new From<>(table);
    }
}
