/*
 * Creates and migrates the on-device SQLite database that holds personalization events and raw
 * impression snapshots, now at schema version 4. A fresh install runs onCreate and gets both
 * tables in their final shape. An existing install runs onUpgrade, whose switch has no breaks, so
 * each step from the stored version up to the latest runs in order. Each step runs in its own
 * transaction, and a failing step is logged rather than thrown.
 */
package com.velsatia.app.personalize;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velsatia.app.utilities.HomerLogger;

public class PersonalizationSQLiteHelper extends SQLiteOpenHelper {

    public PersonalizationSQLiteHelper(Context context) {
        // Version 4 is the schema that onCreate builds; raising it makes SQLiteOpenHelper call
        // onUpgrade with the stored version on the next open.
        super(context, "Personalization", null, 4);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE PersonalizationTableVTwo(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, pid TEXT , eventType TEXT , timestamp INTEGER , search TEXT , pageName TEXT , price TEXT , processing_state INTEGER ,imres TEXT , src TEXT , review_value INTEGER , hero_pid TEXT , page_filter INTEGER );");
        // timestamp is UNIQUE, so an insert that replaces on conflict overwrites any earlier
        // snapshot with the same timestamp.
        database.execSQL("CREATE TABLE RawImpressionTable(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, timestamp TEXT UNIQUE NOT NULL, data TEXT , processing_state INTEGER );");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        HomerLogger.a("PersonalizationDB Migration", "onUpgrade");

        // With no breaks, starting at 1 runs case 1 and then skips the later steps through their
        // guards, 2 runs cases 2 and 3, and 3 runs only case 3. newVersion is not read.
        switch (oldVersion) {
            case 1:
                database.beginTransaction();
                try {
                    // The version-1 table kept one row per product with separate impression, click
                    // and buy-now time columns. The new table gets every current column here,
                    // which is why the later cases skip their ALTERs when coming from version 1.
                    database.execSQL("CREATE TABLE PersonalizationTableVTwo(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, pid TEXT , eventType TEXT , timestamp INTEGER , search TEXT , pageName TEXT , price TEXT , processing_state INTEGER ,imres TEXT , src TEXT , review_value INTEGER , hero_pid TEXT , page_filter INTEGER );");

                    // Each old row becomes up to three event rows, one per non-empty time column,
                    // tagged 'im', 'cl' or 'bn'. For example, a row with impression and click set
                    // but buyNow empty yields an 'im' row and a 'cl' row, both with
                    // processing_state 0.
                    database.execSQL("INSERT INTO PersonalizationTableVTwo(pid, eventType, timestamp, search, pageName, price, processing_state)" +
                            "SELECT pid, 'im' AS eventType, impression AS timestamp, search, pageName, price, 0 AS processing_state FROM PersonalizationTable WHERE impression != '' AND impression IS NOT NULL");
                    database.execSQL("INSERT INTO PersonalizationTableVTwo(pid, eventType, timestamp, search, pageName, price, processing_state)" +
                            "SELECT pid, 'cl' AS eventType, click AS timestamp, search, pageName, price, 0 AS processing_state FROM PersonalizationTable WHERE click != '' AND click IS NOT NULL");
                    database.execSQL("INSERT INTO PersonalizationTableVTwo(pid, eventType, timestamp, search, pageName, price, processing_state)" +
                            "SELECT pid, 'bn' AS eventType, buyNow AS timestamp, search, pageName, price, 0 AS processing_state FROM PersonalizationTable WHERE buyNow != '' AND buyNow IS NOT NULL");

                    // Drop old table
                    database.execSQL("DROP TABLE PersonalizationTable");

                    // Add processing state column to RawImpressionTable
                    database.execSQL("ALTER TABLE RawImpressionTable add column processing_state TEXT DEFAULT 0");

                    // Marks the step's statements for commit; an exception before this point
                    // leaves them uncommitted, and the error is only logged.
                    database.setTransactionSuccessful();
                } catch (Exception e) {
                    HomerLogger.a("PersonalizationDB Migration", e.getMessage(), e);
                } finally {
                    database.endTransaction();
                }

            case 2:
                // From version 1 these columns already exist in the table case 1 created, and
                // adding them again would fail, so only upgrades starting at 2 run this step.
                if(oldVersion != 1) {
                    database.beginTransaction();
                    try {
                        database.execSQL("ALTER TABLE PersonalizationTableVTwo add column imres TEXT ");
                        database.execSQL("ALTER TABLE PersonalizationTableVTwo add column src TEXT ");

                        database.setTransactionSuccessful();
                    } catch (Exception e) {
                        HomerLogger.a("PersonalizationDB Migration", e.getMessage(), e);
                    } finally {
                        database.endTransaction();
                    }
                }
            case 3:
                // Runs for starting versions 2 and 3; from version 1 these columns already exist.
                if(oldVersion != 1) {
                    database.beginTransaction();
                    try {
                        database.execSQL("ALTER TABLE PersonalizationTableVTwo add column review_value INTEGER");
                        // Existing rows get 0 rather than NULL for the new numeric column;
                        // page_filter is filled the same way below.
                        database.execSQL("update PersonalizationTableVTwo set review_value = 0");
                        database.execSQL("ALTER TABLE PersonalizationTableVTwo add column hero_pid TEXT");
                        database.execSQL("ALTER TABLE PersonalizationTableVTwo add column page_filter INTEGER");
                        database.execSQL("update PersonalizationTableVTwo set page_filter = 0");

                        database.setTransactionSuccessful();
                    } catch (Exception e) {
                        HomerLogger.a("PersonalizationDB Migration", e.getMessage(), e);
                    } finally {
                        database.endTransaction();
                    }
                }
        }
    }
}
