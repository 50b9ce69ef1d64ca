package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Replacement for ActiveAndroid (not served): a small working store over Android's SQLite with the
 * members this project calls. One table per model class, primary key "Id", foreign keys on.
 */
public final class ActiveAndroid {
    private static Context context;
    private static SQLiteOpenHelper helper;

    private ActiveAndroid() {
    }

    public static synchronized void initialize(final Configuration configuration) {
        // The same context keeps the open helper and another one reopens it, whereas ActiveAndroid
        // ignores every initialize after the first.
        if (helper != null && context == configuration.context) {
            return;
        }
        dispose();
        context = configuration.context;
        // The version is fixed at 1 with no migrations, while ActiveAndroid reads AA_DB_VERSION
        // and runs migration scripts.
        helper = new SQLiteOpenHelper(context, configuration.databaseName, null, 1) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                db.setForeignKeyConstraintsEnabled(true);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                for (Class<? extends Model> type : configuration.modelClasses) {
                    db.execSQL(Model.createTableSql(type));
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized void dispose() {
        if (helper != null) {
            helper.close();
            helper = null;
        }
    }

    public static Context getContext() {
        return context;
    }

    public static SQLiteDatabase getDatabase() {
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

    public static void notifyChange(Class<? extends Model> type, Long id) {
        context.getContentResolver().notifyChange(
                com.activeandroid.content.ContentProvider.createUri(type, id), null);
    }
}
