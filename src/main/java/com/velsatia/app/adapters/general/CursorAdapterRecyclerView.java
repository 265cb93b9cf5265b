package com.velsatia.app.adapters.general;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.provider.BaseColumns;
import android.support.v7.widget.RecyclerView;
import android.widget.CursorAdapter;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;

/**
 * Bindable {@link RecyclerView.Adapter} that exposes a {@link Cursor} to an {@link android.support.v7.widget.RecyclerView}
 * instance.<br>
 *     <br>
 * @see android.widget.CursorAdapter
 */
public abstract class CursorAdapterRecyclerView<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements Filterable, CursorFilter.FilterCallbacks {

    /**
     * Set only by FLAG_AUTO_REQUERY; the requery itself runs from content-change callbacks in
     * onContentChanged.
     */
    protected boolean autoRequery;
    protected Cursor cursor;
    protected Context context;
    protected int rowIdColumn;
    protected boolean cursorValid;
    protected CursorFilter filter;
    protected ContentChangeObserver changeObserver;
    protected DataSetObserver dataSetObserver;
    protected FilterQueryProvider filterQueryProvider;

    /**
     * Instantiate a new {@link CursorAdapterRecyclerView}
     * @param context The context to be used by the {@link android.support.v7.widget.RecyclerView.ViewHolder} bound
     * to each item
     * @param cursor The {@link Cursor} to derive all items from
     * @param flags Bitmask of flags; ex. {@link CursorAdapter#FLAG_AUTO_REQUERY}
     */
    public CursorAdapterRecyclerView(Context context, Cursor cursor, int flags) {
        initialize(context, cursor, flags);
    }

    /**
     * Common bulk of initializing a new {@link CursorAdapterRecyclerView}
     * @param context The context to be used by the {@link android.support.v7.widget.RecyclerView.ViewHolder} bound
     * to each item
     * @param cursor The {@link Cursor} to derive all items from
     * @param flags Bitmask of flags; ex. {@link CursorAdapter#FLAG_AUTO_REQUERY}
     */
    void initialize(Context context, Cursor cursor, int flags) {
        // Auto requery forces observer registration, because a requery is only ever triggered by a
        // content-change callback.
        if ((flags & CursorAdapter.FLAG_AUTO_REQUERY) == CursorAdapter.FLAG_AUTO_REQUERY) {
            flags |= CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER;
            autoRequery = true;
        } else {
            autoRequery = false;
        }
        boolean cursorPresent = cursor != null;
        this.cursor = cursor;
        cursorValid = cursorPresent;
        this.context = context;
        // Cached once per cursor. getColumnIndexOrThrow throws if the cursor has no _ID column, so
        // every cursor given here must include _ID. The value is -1 while there is no cursor.
        rowIdColumn = cursorPresent?cursor.getColumnIndexOrThrow(BaseColumns._ID):-1;
        // Both observers are created together or not at all. swapCursor moves them to each new
        // cursor by checking them for null.
        if ((flags & CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) == CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {
            changeObserver = new ContentChangeObserver();
            dataSetObserver = new DataSetChangeObserver();
        } else {
            changeObserver = null;
            dataSetObserver = null;
        }

        if (cursorPresent) {
            if (changeObserver != null) cursor.registerContentObserver(changeObserver);
            if (dataSetObserver != null) cursor.registerDataSetObserver(dataSetObserver);
        }
        // Ids come from the _ID column through getItemId, so they stay stable only if _ID is
        // unique per row.
        setHasStableIds(true);
    }

    /**
     * Returns the current {@link Cursor}
     * @return The current {@link Cursor}
     */
    @Override
    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Returns the number of items represented by the Adapter
     * @return The number of items represented by the Adapter
     */
    public int getCountCursor() {
        // An absent or invalidated cursor reports 0 rows, so stale rows are not counted.
        return cursorValid && cursor != null ? cursor.getCount() : 0;
    }

    /**
     * Returns the {@link Cursor} positioned to the {@code position} provided
     * @return The {@link Cursor} positioned to the {@code position} provided
     */
    public Object getItem(int position) {
        // Returns the shared cursor itself, moved to the row, not a copy. Any later move changes
        // what the caller sees.
        if (cursorValid && cursor != null) {
            cursor.moveToPosition(position);
            return cursor;
        } else {
            return null;
        }
    }

    /**
     * Returns the id for the item referenced by the {@code position} provided
     * @return The id for the item referenced by the {@code position} provided
     */
    @Override public long getItemId(int position) {
        // Falls back to 0 when there is no valid cursor or the position cannot be reached.
        return cursorValid && cursor != null && cursor.moveToPosition(position) ? cursor.getLong(rowIdColumn) : 0;
    }

    /**
     * Called by {@link android.support.v7.widget.RecyclerView} to display the data at the
     * specified {@code position}.<br>
     *     <br>
     * Please do not invoke this method directly, use {@link RecyclerView.Adapter#notifyItemChanged(int)}.
     * @see RecyclerView.Adapter#onBindViewHolder(RecyclerView.ViewHolder, int)
     * @param position The position of the item within the adapter data set for this RecyclerView
     */
    @Override public void onBindViewHolder(VH viewHolder, int position) {
        // Binding needs a valid cursor positioned on an existing row; otherwise this throws
        // instead of binding stale data.
        if (!cursorValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        bindView(viewHolder, cursor);
    }

    /**
     * Bind an existing {@link android.support.v7.widget.RecyclerView.ViewHolder} to the given
     * {@link Cursor} position.
     * @param viewHolder {@link android.support.v7.widget.RecyclerView.ViewHolder} to bind to
     * @param cursor The cursor from which to get the data. The cursor is already
     * moved to the correct position
     */
    public abstract void bindView(VH viewHolder, Cursor cursor);

    /**
     * Swaps in a new {@link Cursor} for {@code cursor}.
     * @note The previous {@link Cursor} is closed.
     * @param cursor The cursor to be used
     */
    @Override
    public void changeCursor(Cursor cursor) {
        // Unlike swapCursor, this closes the replaced cursor.
        Cursor old = swapCursor(cursor);
        if (old != null) old.close();
    }

    /**
     * Swap in a new {@link Cursor}, returning the old {@link Cursor}.
     * @note The current {@link Cursor} is <b>NOT</b> closed, but we stop listening to
     * changes and invalid the cursor.
     * @param newCursor The new cursor to be used
     * @return Returns the previously set {@link Cursor} or &quot;null&quot; 
     * if no {@link Cursor} existed previously
     */
    public Cursor swapCursor(Cursor newCursor) {
        // Passing the current cursor does nothing and returns null, so changeCursor never closes
        // the cursor still in use.
        if (newCursor == cursor) return null;
        Cursor old = cursor;
        // Detach from the old cursor first, so its callbacks can no longer change cursorValid or
        // trigger a requery.
        if (old != null) {
            if (changeObserver != null) old.unregisterContentObserver(changeObserver);
            if (dataSetObserver != null) old.unregisterDataSetObserver(dataSetObserver);
        }
        cursor = newCursor;
        if (newCursor != null) {
            if (changeObserver != null) newCursor.registerContentObserver(changeObserver);
            if (dataSetObserver != null) newCursor.registerDataSetObserver(dataSetObserver);
            rowIdColumn = newCursor.getColumnIndexOrThrow(BaseColumns._ID);
            cursorValid = true;
            // Notified only after the cursor, id column and validity are updated, so rebinds read
            // the new state.
            notifyDataSetChanged();
        } else {
            rowIdColumn = -1;
            cursorValid = false;
            notifyDataSetChanged();
        }
        return old;
    }

    /**
      * {@inheritDoc}
      */
    @Override
    public CharSequence convertCursorToString(Cursor cursor) {
        return cursor == null ? "" : cursor.toString();
    }

    /**
     * Runs an existing query with the {@link FilterQueryProvider} if one is set up
     * @param constraint The constraints to be used for this query
     * @return The {@link Cursor} containing the results of the query   
     */
    @Override
    public Cursor runQuery(CharSequence constraint) {
        // With no provider, filtering yields the current cursor, and CursorFilter then leaves it
        // unchanged.
        return filterQueryProvider != null ? filterQueryProvider.runQuery(constraint) : cursor;
    }

    /**
     * Returns or creates a new {@link CursorFilter} for {@link CursorAdapterRecyclerView}
     * @return Returns or creates a new {@link CursorFilter} for {@link CursorAdapterRecyclerView}
     */
    @Override
    public Filter getFilter() {
        // Created lazily once and reused for every later call.
        if (filter == null) {
            filter = new CursorFilter(this);
        }
        return filter;
    }

    /**
      * The {@link FilterQueryProvider} on this {@link CursorAdapterRecyclerView}
      * @return Returns the {@link FilterQueryProvider} on this {@link CursorAdapterRecyclerView}
      */
    public FilterQueryProvider getFilterQueryProvider() {
        return filterQueryProvider;
    }

    /**
     * Sets a new {@link FilterQueryProvider} on this {@link CursorAdapterRecyclerView}
     * @param filterQueryProvider The {@link FilterQueryProvider} to be set
     */
    public void setFilterQueryProvider(FilterQueryProvider filterQueryProvider) {
        this.filterQueryProvider = filterQueryProvider;
    }

    /**
     * For data sets which are set to receive live updates, we want to provide a hook to allow
     * cursors which are valid when this starts, and become invalid on update, to react
     * accordingly.
     */
    protected void onContentChanged() {
        // Requeries only when auto requery is on and the cursor is open. A false result marks the
        // cursor invalid.
        if (autoRequery && cursor != null && !cursor.isClosed()) {
            cursorValid = cursor.requery();
        }
    }

    /**
     * new Handler() binds to the constructing thread's Looper, so the adapter must be created on a
     * thread that has one.
     */
    private class ContentChangeObserver extends ContentObserver {

        public ContentChangeObserver() {
            super(new Handler());
        }

        /**
         * The adapter's own writes to the observed data also cause a requery.
         */
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }

    }

    /**
     * Mirrors the cursor's valid or invalidated state into cursorValid and refreshes the list each
     * time.
     */
    private class DataSetChangeObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            cursorValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            cursorValid = false;
            notifyDataSetChanged();
        }

    }

}
