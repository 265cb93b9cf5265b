/*
 * Cursor adapter base class that also indexes sections for fast scrolling. The item count is the
 * cursor's rows plus one slot per entry in the sections map. The section labels come from the
 * map's values in insertion order and are cached on first use. The constructor starts with no
 * context, no cursor and no flags, so no observers are registered and the cursor counts as invalid
 * until one is swapped in.
 */
package com.velsatia.app.adapters.general;

import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.widget.SectionIndexer;

import java.util.Collection;
import java.util.LinkedHashMap;

public abstract class SectionCursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder,VHS extends RecyclerView.ViewHolder> extends CursorAdapterRecyclerView implements SectionIndexer{

    protected LinkedHashMap<Integer, Object> sections;

    @Override
    public int getItemCount(){
        return getTotalCountWithSetions();
    }

    public int getTotalCountWithSetions(){
        return super.getCountCursor() + sections.size();
    }

    public int getViewTypeCount(){
        return 2;
    }

    @Override
    public Object[] getSections() {
        // The array is built on the first call only; later calls return the cached array.
        if(sectionArray==null){
            sectionArray = buildSections();
        }
        return sectionArray;
    }

    private Object[] sectionArray;

    // Get max chars for header
    protected int getMaxSectionLength() {
        return 3;
    }

    // Create backwards compatible section labels
    private Object[] buildSections() {
        Collection<Object> c = sections.values();
        Object[] values = c.toArray(new Object[c.size()]);
        // Before API 19 each label is cut to getMaxSectionLength characters: with the default 3,
        // "Electronics" becomes "Ele", while "TV" stays as it is.
        if (Build.VERSION.SDK_INT < 19) {
            int maxLength = getMaxSectionLength();
            for (int i = 0; i < values.length; i++) {
                if (values[i].toString().length() >= maxLength)
                    values[i] = values[i].toString().substring(0, maxLength);
            }
        }
        return values;
    }

    protected SectionCursorRecyclerViewAdapter() {
        super(null, null, 0);
    }
}
