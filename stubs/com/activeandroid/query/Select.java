// Small working replacement of ActiveAndroid's Select: "SELECT [DISTINCT] columns|*". A select of some columns
// without the id returns models with only those fields set (and no id).
package com.activeandroid.query;

import android.text.TextUtils;

import com.activeandroid.Model;

public final class Select {

    private final String[] mColumns;
    private boolean mDistinct = false;

    public Select(String... columns) {
        mColumns = columns;
    }

    public Select distinct() {
        mDistinct = true;
        return this;
    }

    public From from(Class<? extends Model> table) {
        return new From(table, "SELECT " + (mDistinct ? "DISTINCT " : "")
                + (mColumns.length == 0 ? "*" : TextUtils.join(", ", mColumns)));
    }
}
