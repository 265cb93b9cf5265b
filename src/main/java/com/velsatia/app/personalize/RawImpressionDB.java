/*
 * Stores raw impression snapshots in two stages. Scroll listeners add models to a static in-memory
 * list under listLock, and a caller later takes the whole list and writes it to
 * RawImpressionTable. Every database method holds PersonalizationDB.dbLock, opens the shared
 * database before its work and closes it afterwards, so calls from different threads run one at a
 * time. Rows are read back oldest first while processing_state is not 1, and deleteProcessed
 * removes the rows set to 1.
 */
package com.velsatia.app.personalize;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;

import com.velsatia.app.utilities.HomerLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RawImpressionDB {
    /**
     * Not final because getRawImpressionModelsAndClearList swaps in a fresh list; read or replace
     * it only while holding listLock.
     */
    private static Collection<RawImpressionModel> pendingModels = new ArrayList<>();
    private static final Object listLock = new Object();

    public static void queue(RawImpressionModel model) {
        synchronized (listLock) {
            pendingModels.add(model);
        }
    }

    public static void saveModels(Collection<RawImpressionModel> models) {
        saveModelsWithState(models, null);
    }

    /**
     * All inserts share one transaction, so an exception on any model discards the whole batch
     * after logging it. A null processingState keeps each model's own state, while passing 1, for
     * example, stores every model as processed.
     */
    public static void saveModelsWithState(Collection<RawImpressionModel> models, Integer processingState) {
        synchronized (PersonalizationDB.dbLock) {
            PersonalizationDB.getInstance().open();
            PersonalizationDB.getInstance().database.beginTransaction();
            try {
                for (RawImpressionModel model : models) {
                    insertModel(model, processingState);
                }
                PersonalizationDB.getInstance().database.setTransactionSuccessful();
            } catch (Exception e) {
                HomerLogger.e("Impression", e.getMessage(), e);
            } finally {
                // The commit happens in endTransaction, which can throw SQLiteFullException when
                // storage is full; catching it still lets the database be closed.
                try {
                    PersonalizationDB.getInstance().database.endTransaction();
                } catch (SQLiteFullException e) {
                    HomerLogger.e("DB full");
                } finally {
                    PersonalizationDB.getInstance().close();
                }
            }
        }
    }

    public static Collection<RawImpressionModel> getRawImpressionModelsAndClearList() {
        Collection<RawImpressionModel> oldModels;
        synchronized (listLock) {
            // The old list is handed out whole rather than copied. Calls to queue after the swap
            // add to the new list, so the caller can iterate the returned one without the lock.
            oldModels = pendingModels;
            pendingModels = new ArrayList<>();
        }

        return oldModels;
    }

    /**
     * limit is the SQL LIMIT text, such as "100"; null returns every unprocessed row.
     */
    public static List<RawImpressionModel> loadModels(String limit) {
        List<RawImpressionModel> models = new ArrayList<>();
        synchronized (PersonalizationDB.dbLock) {
            PersonalizationDB.getInstance().open();
            Cursor cursor = PersonalizationDB.getInstance().database.query("RawImpressionTable", RawImpressionModel.COLUMNS, "processing_state!=1", null, null, null, "timestamp ASC", limit);
            try {
                while (cursor.moveToNext()) {
                    models.add(RawImpressionModel.fromCursor(cursor));
                }
            } finally {
                cursor.close();
                PersonalizationDB.getInstance().close();
            }
        }
        return models;
    }

    public static int deleteProcessed() {
        int recordChunkCount = 0;
        synchronized (PersonalizationDB.dbLock) {
            PersonalizationDB.getInstance().open();
            PersonalizationDB.getInstance().database.beginTransaction();
            try {
                PersonalizationDB.getInstance().database.delete("RawImpressionTable", "processing_state=1", null);
                PersonalizationDB.getInstance().database.setTransactionSuccessful();
            } catch (SQLException e) {
                HomerLogger.b("RawImpressionTable", e.getMessage(), e);
            } finally {
                PersonalizationDB.getInstance().database.endTransaction();
                PersonalizationDB.getInstance().close();
            }
        }
        return recordChunkCount;
    }

    /**
     * Replaces on conflict. A model that carries an _id, such as one read by loadModels,
     * overwrites its own row, and a new model whose timestamp matches a stored one overwrites that
     * row because timestamp is UNIQUE.
     */
    private static void insertModel(RawImpressionModel model, Integer processingState) {
        ContentValues values = new ContentValues();

        if (model.get_id() != null) {
            values.put("_id", model.get_id());
        }

        values.put("timestamp", model.getTimestamp());
        values.put("data", model.getDataString());

        if(processingState != null) {
            values.put("processing_state", processingState);
        }
        else {
            values.put("processing_state", model.getProcessingState());
        }

        PersonalizationDB.getInstance().database.insertWithOnConflict("RawImpressionTable", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
