package com.activeandroid.query;

// Stand-in for ActiveAndroid's From (the ORM is not served by Maven Central): the table, WHERE
// clauses (joined with AND when where is called again, values bound as parameters) and order of
// a SELECT or DELETE, and the calls that run it.

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class From<T extends Model> {
    private final Class<T> type;
    private final String columns;
    private final boolean delete;
    private final StringBuilder where = new StringBuilder();
    private final List<String> arguments = new ArrayList<>();
    private String orderBy;

    From(Class<T> type, String columns, boolean delete) {
        this.type = type;
        this.columns = columns;
        this.delete = delete;
    }

    public From<T> where(String clause, Object... args) {
        where.append(where.length() > 0 ? " AND (" : "(").append(clause).append(')');
        for (Object arg : args) {
            arguments.add(arg instanceof Boolean ? ((Boolean) arg ? "1" : "0") : String.valueOf(arg));
        }
        return this;
    }

    public From<T> orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    /** Runs the SELECT and returns its rows as models, or runs the DELETE and returns an empty list. */
    public List<T> execute() {
        List<T> models = new ArrayList<>();
        if (delete) {
            ActiveAndroid.getDatabase().delete(Model.tableName(type), where.length() > 0 ? where.toString() : null,
                    arguments.toArray(new String[0]));
            // A DELETE returns an empty list here, where ActiveAndroid returns null.
            return models;
        }
        try (Cursor cursor = query(columns, null)) {
            while (cursor.moveToNext()) {
                models.add(Model.load(type, cursor));
            }
        }
        return models;
    }

    /** The first row, or null when none matches. */
    public T executeSingle() {
        try (Cursor cursor = query(columns, " LIMIT 1")) {
            return cursor.moveToFirst() ? Model.load(type, cursor) : null;
        }
    }

    public int count() {
        try (Cursor cursor = query("COUNT(*)", null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    private Cursor query(String select, String limit) {
        StringBuilder sql = new StringBuilder("SELECT ").append(select).append(" FROM ").append(Model.tableName(type));
        if (where.length() > 0) sql.append(" WHERE ").append(where);
        if (orderBy != null && !select.startsWith("COUNT")) sql.append(" ORDER BY ").append(orderBy);
        if (limit != null) sql.append(limit);
        return ActiveAndroid.getDatabase().rawQuery(sql.toString(), arguments.toArray(new String[0]));
    }
}
