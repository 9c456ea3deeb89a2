package com.activeandroid;

// Stand-in for ActiveAndroid (an Android ORM that Maven Central does not serve): opens the SQLite
// database that a Configuration names, creates a table for each model class and runs the
// transactions the app asks for.

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class ActiveAndroid {
    private static SQLiteOpenHelper helper;

    private ActiveAndroid() {
    }

    /** Opens the database once; later calls, e.g. from each push service, keep the open one. */
    public static synchronized void initialize(Configuration configuration) {
        if (helper != null) {
            return;
        }
        helper = new SQLiteOpenHelper(configuration.getContext(), configuration.getDatabaseName(), null,
                configuration.getDatabaseVersion()) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        SQLiteDatabase db = helper.getWritableDatabase();
        for (Class<? extends Model> type : configuration.getModelClasses()) {
            db.execSQL(Model.createTableSql(type));
        }
    }

    public static synchronized void dispose() {
        if (helper != null) {
            helper.close();
            helper = null;
        }
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (helper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize was not called");
        }
        return helper.getWritableDatabase();
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }
}
