/*
 * Opens a local SQLite database named KeywordAutoComplete at schema version 1 and creates its
 * single keyword table on first use.
 */
package com.velsatia.app.auto_complete.keyword;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class KeywordAutoCompleteSQLiteHelper extends SQLiteOpenHelper {

    public KeywordAutoCompleteSQLiteHelper(Context context) {
        super(context, "KeywordAutoComplete", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // kid is UNIQUE, so the database rejects a second row with the same keyword id.
        db.execSQL("CREATE TABLE KeywordAutoCompleteTable(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "kid TEXT UNIQUE NOT NULL, " +
                "kname TEXT NOT NULL, " +
                "cid INTEGER NOT NULL, " +
                "canme TEXT NOT NULL, " +
                "weight INTEGER NOT NULL" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int i, int i2) {

    }
}
