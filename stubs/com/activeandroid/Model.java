// Small working replacement of ActiveAndroid's Model: a row of the table of its class. Columns of type String,
// boolean, int, long (primitive or boxed) and Model (stored as the referenced row's id, loaded back as that
// model) are supported. Its own fields are transient, so Gson skips them.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.Select;

import java.lang.reflect.Field;
import java.util.Map;

public abstract class Model {

    private transient Long mId = null;
    private final transient TableInfo mTableInfo;

    public Model() {
        mTableInfo = TableInfo.get(getClass());
    }

    public final Long getId() {
        return mId;
    }

    /**
     * Inserts the row when it has no id yet, otherwise updates it, and notifies the loaders of the
     * table. A failed insert gives the id -1 (SQLiteDatabase.insert); under UNIQUE ON CONFLICT
     * REPLACE the old row is replaced and this model takes the new row's id.
     */
    public final Long save() {
        ContentValues values = new ContentValues();
        for (Map.Entry<Field, String> entry : mTableInfo.getColumnNames().entrySet()) {
            Object value = get(entry.getKey());
            String name = entry.getValue();
            if (value == null) {
                values.putNull(name);
            } else if (value instanceof Model) {
                values.put(name, ((Model) value).getId());
            } else if (value instanceof Boolean) {
                values.put(name, (Boolean) value ? 1 : 0);
            } else if (value instanceof Integer) {
                values.put(name, (Integer) value);
            } else if (value instanceof Long) {
                values.put(name, (Long) value);
            } else {
                values.put(name, (String) value);
            }
        }
        if (mId == null) {
            mId = ActiveAndroid.getDatabase().insert(mTableInfo.getTableName(), null, values);
        } else {
            ActiveAndroid.getDatabase().update(mTableInfo.getTableName(), values,
                    mTableInfo.getIdName() + "=?", new String[]{mId.toString()});
        }
        ContentProvider.notifyChange(getClass(), mId);
        return mId;
    }

    public final void delete() {
        ActiveAndroid.getDatabase().delete(mTableInfo.getTableName(), mTableInfo.getIdName() + "=?",
                new String[]{getId().toString()});
        ContentProvider.notifyChange(getClass(), mId);
    }

    /**
     * Sets the id and the column fields from the cursor's current row. Columns the cursor does not
     * have are skipped; a NULL leaves a primitive field as it is.
     */
    @SuppressWarnings("unchecked")
    public final void loadFromCursor(Cursor cursor) {
        int idIndex = cursor.getColumnIndex(mTableInfo.getIdName());
        if (idIndex >= 0) {
            mId = cursor.getLong(idIndex);
        }
        for (Map.Entry<Field, String> entry : mTableInfo.getColumnNames().entrySet()) {
            Field field = entry.getKey();
            Class<?> type = field.getType();
            int index = cursor.getColumnIndex(entry.getValue());
            if (index < 0 || (cursor.isNull(index) && type.isPrimitive())) {
                continue;
            }
            Object value;
            if (cursor.isNull(index)) {
                value = null;
            } else if (type == String.class) {
                value = cursor.getString(index);
            } else if (type == boolean.class || type == Boolean.class) {
                value = cursor.getInt(index) != 0;
            } else if (type == int.class || type == Integer.class) {
                value = cursor.getInt(index);
            } else if (type == long.class || type == Long.class) {
                value = cursor.getLong(index);
            } else {
                Class<? extends Model> modelType = (Class<? extends Model>) type;
                value = new Select().from(modelType)
                        .where(TableInfo.get(modelType).getIdName() + "=?", cursor.getLong(index))
                        .executeSingle();
            }
            set(field, value);
        }
    }

    /** "TableName@id". */
    @Override
    public String toString() {
        return mTableInfo.getTableName() + "@" + getId();
    }

    private Object get(Field field) {
        try {
            return field.get(this);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private void set(Field field, Object value) {
        try {
            field.set(this, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
