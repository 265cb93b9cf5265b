// Small working replacement of ActiveAndroid's From: the FROM part of a Select or Delete, with WHERE (arguments
// bound as parameters, booleans as 1/0), ORDER BY, LIMIT and OFFSET.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;
import com.activeandroid.content.ContentProvider;

import java.util.ArrayList;
import java.util.List;

public final class From {

    private final Class<? extends Model> mType;
    private final String mQueryBase;
    private String mWhere;
    private String mOrderBy;
    private Integer mLimit;
    private Integer mOffset;
    private final List<String> mArguments = new ArrayList<>();

    From(Class<? extends Model> type, String queryBase) {
        mType = type;
        mQueryBase = queryBase;
    }

    public From where(String clause, Object... args) {
        mWhere = clause;
        for (Object arg : args) {
            mArguments.add(arg instanceof Boolean ? ((Boolean) arg ? "1" : "0") : arg.toString());
        }
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        mLimit = limit;
        return this;
    }

    public From offset(int offset) {
        mOffset = offset;
        return this;
    }

    private String toSql() {
        StringBuilder sql = new StringBuilder(mQueryBase).append(" FROM ").append(TableInfo.get(mType).getTableName());
        if (mWhere != null) {
            sql.append(" WHERE ").append(mWhere);
        }
        if (mOrderBy != null) {
            sql.append(" ORDER BY ").append(mOrderBy);
        }
        if (mLimit != null) {
            sql.append(" LIMIT ").append(mLimit);
        }
        if (mOffset != null) {
            sql.append(" OFFSET ").append(mOffset);
        }
        return sql.toString();
    }

    /**
     * A Select returns the rows as models of the table's class; a Delete deletes them, notifies
     * the loaders of the table and returns null.
     */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        String[] args = mArguments.toArray(new String[0]);
        if (mQueryBase.equals("DELETE")) {
            ActiveAndroid.getDatabase().execSQL(toSql(), args);
            ContentProvider.notifyChange(mType, null);
            return null;
        }
        List<T> models = new ArrayList<>();
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery(toSql(), args);
        try {
            while (cursor.moveToNext()) {
                T model = (T) mType.getConstructor().newInstance();
                model.loadFromCursor(cursor);
                models.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return models;
    }

    /** The first row (LIMIT 1) as a model, or null. */
    public <T extends Model> T executeSingle() {
        limit(1);
        List<T> models = execute();
        return models.isEmpty() ? null : models.get(0);
    }
}
