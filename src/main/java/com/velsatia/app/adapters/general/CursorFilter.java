/*
 * Runs Android filtering for a cursor-backed adapter through a small callback interface.
 * performFiltering asks the callbacks for a cursor matching the constraint on the filter's worker
 * thread, and publishResults swaps that cursor in on the UI thread. The filter keeps no cursor of
 * its own: every read and swap goes through the adapter's callbacks.
 */
package com.velsatia.app.adapters.general;

import android.database.Cursor;
import android.widget.Filter;

class CursorFilter extends Filter {

    interface FilterCallbacks {

        CharSequence convertCursorToString(Cursor cursor);

        Cursor runQuery(CharSequence constraint);

        Cursor getCursor();

        void changeCursor(Cursor cursor);

    }

    FilterCallbacks callbacks;

    CursorFilter(FilterCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override public CharSequence convertResultToString(Object resultValue) {
        // The result object is cast straight to Cursor, so every value this filter publishes must
        // be a cursor.
        return callbacks.convertCursorToString((Cursor) resultValue);
    }

    @Override protected Filter.FilterResults performFiltering(CharSequence constraint) {
        Cursor cursor = callbacks.runQuery(constraint);
        FilterResults results = new FilterResults();
        if (cursor != null) {
            results.count = cursor.getCount();
            results.values = cursor;
        } else {
            results.count = 0;
            results.values = null;
        }
        return results;
    }

    @Override protected void publishResults(CharSequence constraint, FilterResults results) {
        Cursor oldCursor = callbacks.getCursor();
        // A null result keeps the current cursor, and a result identical to the current one is not
        // swapped in again.
        if (results.values != null && results.values != oldCursor) {
            callbacks.changeCursor((Cursor)results.values);
        }
    }

}
