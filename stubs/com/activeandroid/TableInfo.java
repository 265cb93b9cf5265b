// Small working replacement of ActiveAndroid's TableInfo: the table name, id column and @Column fields
// (superclass fields first) of a Model class, and the SQL that creates its table and indexes. A class without
// @Table takes its simple name as table name and "Id" as id column.
package com.activeandroid;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TableInfo {

    private static final Map<Class<?>, TableInfo> TABLE_INFOS = new HashMap<>();

    private final String mTableName;
    private final String mIdName;
    private final Map<Field, String> mColumnNames = new LinkedHashMap<>();

    public static synchronized TableInfo get(Class<? extends Model> type) {
        TableInfo tableInfo = TABLE_INFOS.get(type);
        if (tableInfo == null) {
            tableInfo = new TableInfo(type);
            TABLE_INFOS.put(type, tableInfo);
        }
        return tableInfo;
    }

    private TableInfo(Class<? extends Model> type) {
        Table table = type.getAnnotation(Table.class);
        mTableName = table != null ? table.name() : type.getSimpleName();
        mIdName = table != null ? table.id() : Table.DEFAULT_ID_NAME;
        List<Class<?>> classes = new ArrayList<>();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            classes.add(0, c);
        }
        for (Class<?> c : classes) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    field.setAccessible(true);
                    mColumnNames.put(field, column.name());
                }
            }
        }
    }

    public String getTableName() {
        return mTableName;
    }

    public String getIdName() {
        return mIdName;
    }

    /** Field to column name, in declaration order. */
    Map<Field, String> getColumnNames() {
        return mColumnNames;
    }

    /** CREATE TABLE IF NOT EXISTS, then one CREATE INDEX IF NOT EXISTS per indexed column. */
    List<String> getCreateStatements() {
        List<String> statements = new ArrayList<>();
        StringBuilder create = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(mTableName)
                .append(" (").append(mIdName).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Map.Entry<Field, String> entry : mColumnNames.entrySet()) {
            Column column = entry.getKey().getAnnotation(Column.class);
            create.append(", ").append(entry.getValue())
                    .append(entry.getKey().getType() == String.class ? " TEXT" : " INTEGER");
            if (column.notNull()) {
                create.append(" NOT NULL ON CONFLICT FAIL");
            }
            if (column.unique()) {
                create.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict());
            }
            if (column.index()) {
                statements.add("CREATE INDEX IF NOT EXISTS index_" + mTableName + "_" + entry.getValue()
                        + " ON " + mTableName + "(" + entry.getValue() + ")");
            }
        }
        statements.add(0, create.append(")").toString());
        return statements;
    }
}
