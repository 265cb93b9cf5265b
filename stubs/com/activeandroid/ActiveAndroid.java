// Small working replacement of ActiveAndroid (the ORM over SQLite): opens the database named by the application
// meta-data AA_DB_NAME (default "Application.db") at version AA_DB_VERSION (default 1), with one table per model
// class listed, comma-separated, in AA_MODELS.
package com.activeandroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

public final class ActiveAndroid {

    private static Context sContext;
    private static SQLiteOpenHelper sHelper;
    private static SQLiteDatabase sDatabase;

    private ActiveAndroid() {
    }

    /**
     * Opens the database and creates the missing tables and indexes. A second call closes the
     * database that is open and opens the one of the given context.
     */
    public static synchronized void initialize(Context context) {
        dispose();
        sContext = context.getApplicationContext();
        Bundle metaData = null;
        try {
            metaData = sContext.getPackageManager().getApplicationInfo(sContext.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // no meta-data: defaults below
        }
        if (metaData == null) {
            metaData = Bundle.EMPTY;
        }
        final String models = metaData.getString("AA_MODELS", "");
        sHelper = new SQLiteOpenHelper(sContext, metaData.getString("AA_DB_NAME", "Application.db"), null,
                metaData.getInt("AA_DB_VERSION", 1)) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                createTables(db, models);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                createTables(db, models);
            }
        };
        sDatabase = sHelper.getWritableDatabase();
    }

    @SuppressWarnings("unchecked")
    private static void createTables(SQLiteDatabase db, String models) {
        for (String name : models.split(",")) {
            if (name.trim().isEmpty()) {
                continue;
            }
            try {
                Class<? extends Model> type = (Class<? extends Model>) Class.forName(name.trim(), true,
                        sContext.getClassLoader());
                for (String sql : TableInfo.get(type).getCreateStatements()) {
                    db.execSQL(sql);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("AA_MODELS names a missing class: " + name.trim(), e);
            }
        }
    }

    public static synchronized void dispose() {
        if (sHelper != null) {
            sHelper.close();
        }
        sHelper = null;
        sDatabase = null;
    }

    public static SQLiteDatabase getDatabase() {
        return sDatabase;
    }

    /** The application context given to {@link #initialize(Context)}. */
    public static Context getContext() {
        return sContext;
    }

    public static void beginTransaction() {
        sDatabase.beginTransaction();
    }

    public static void setTransactionSuccessful() {
        sDatabase.setTransactionSuccessful();
    }

    public static void endTransaction() {
        sDatabase.endTransaction();
    }

    public static boolean inTransaction() {
        return sDatabase.inTransaction();
    }
}
