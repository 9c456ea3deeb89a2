package com.activeandroid.query;

// Stand-in for ActiveAndroid's Select (the ORM is not served by Maven Central): starts a SELECT.

import com.activeandroid.Model;

public final class Select {
    private final String columns;

    public Select() {
        this.columns = "*";
    }

    /** Selects only these columns, e.g. "id, title"; unselected fields keep their defaults. */
    public Select(String... columns) {
        this.columns = String.join(", ", columns);
    }

    public <T extends Model> From<T> from(Class<T> type) {
        return new From<>(type, columns, false);
    }
}
