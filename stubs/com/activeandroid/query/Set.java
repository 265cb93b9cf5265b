// Small working replacement of ActiveAndroid's Set: runs "UPDATE table SET ..." on every row and notifies the
// loaders of the table.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;
import com.activeandroid.content.ContentProvider;

public final class Set {

    private final Class<? extends Model> mType;
    private final String mSet;

    Set(Class<? extends Model> type, String set) {
        mType = type;
        mSet = set;
    }

    public void execute() {
        ActiveAndroid.getDatabase().execSQL("UPDATE " + TableInfo.get(mType).getTableName() + " SET " + mSet);
        ContentProvider.notifyChange(mType, null);
    }
}
