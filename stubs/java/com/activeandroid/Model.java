/*
 * Maps a model class to a SQLite table by reflection: @Column fields, inherited ones included,
 * become columns beside an autoincrement id, and save, delete and load move values between fields
 * and rows of ActiveAndroid's single database.
 */
package com.activeandroid;

// Stand-in for ActiveAndroid's Model (the ORM is not served by Maven Central): a row of the table
// named by @Table, with one column per @Column field and the row id in column "id".

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class Model {
    private Long id;

    public final Long getId() {
        return id;
    }

    /** Inserts the row, or updates it once it has an id; returns the id (null if the insert failed). */
    public final Long save() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columnFields(getClass())) {
                put(values, field.getAnnotation(Column.class).name(), field.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        String table = tableName(getClass());
        if (id == null) {
            long rowId = ActiveAndroid.getDatabase().insert(table, null, values);
            id = rowId == -1 ? null : rowId;
        } else {
            ActiveAndroid.getDatabase().update(table, values, "id = ?", new String[]{id.toString()});
        }
        return id;
    }

    public final void delete() {
        if (id != null) {
            ActiveAndroid.getDatabase().delete(tableName(getClass()), "id = ?", new String[]{id.toString()});
            id = null;
        }
    }

    public static String tableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    static String createTableSql(Class<? extends Model> type) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName(type))
                .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columnFields(type)) {
            Column column = field.getAnnotation(Column.class);
            Class<?> t = field.getType();
            String sqlType = t == String.class ? "TEXT"
                    : t == float.class || t == Float.class || t == double.class || t == Double.class ? "REAL" : "INTEGER";
            sql.append(", ").append(column.name()).append(' ').append(sqlType).append(column.unique() ? " UNIQUE" : "");
        }
        return sql.append(')').toString();
    }

    /** Builds one model from the cursor's current row; columns the query did not select keep their defaults. */
    public static <T extends Model> T load(Class<T> type, Cursor cursor) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T model = constructor.newInstance();
            int idIndex = cursor.getColumnIndex("id");
            if (idIndex != -1) {
                ((Model) model).id = cursor.getLong(idIndex);
            }
            for (Field field : columnFields(type)) {
                int index = cursor.getColumnIndex(field.getAnnotation(Column.class).name());
                if (index != -1 && !cursor.isNull(index)) {
                    field.set(model, read(cursor, index, field.getType()));
                }
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Field> columnFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static void put(ContentValues values, String key, Object value) {
        if (value == null) {
            values.putNull(key);
        } else if (value instanceof Boolean) {
            values.put(key, (Boolean) value ? 1 : 0);
        } else if (value instanceof Integer || value instanceof Long) {
            values.put(key, ((Number) value).longValue());
        } else if (value instanceof Float || value instanceof Double) {
            values.put(key, ((Number) value).doubleValue());
        } else {
            // Any other type is stored as its toString text, whereas ActiveAndroid stores a Model
            // reference by its id.
            values.put(key, value.toString());
        }
    }

    private static Object read(Cursor cursor, int index, Class<?> t) {
        if (t == boolean.class || t == Boolean.class) return cursor.getInt(index) != 0;
        if (t == int.class || t == Integer.class) return cursor.getInt(index);
        if (t == long.class || t == Long.class) return cursor.getLong(index);
        if (t == float.class || t == Float.class) return cursor.getFloat(index);
        if (t == double.class || t == Double.class) return cursor.getDouble(index);
        return cursor.getString(index);
    }
}
