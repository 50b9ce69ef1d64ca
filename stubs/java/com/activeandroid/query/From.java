package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for ActiveAndroid (not served): the clauses of a Select or Delete. Boolean
 * arguments are bound as 1 and 0, models as their row id.
 */
public class From {
    private final Class<? extends Model> type;
    private final boolean delete;
    private final StringBuilder where = new StringBuilder();
    private final List<String> arguments = new ArrayList<String>();
    private String orderBy;

    From(Class<? extends Model> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    public From where(String clause, Object... args) {
        if (where.length() > 0) {
            where.append(" AND ");
        }
        where.append('(').append(clause).append(')');
        for (Object arg : args) {
            if (arg instanceof Boolean) {
                arguments.add((Boolean) arg ? "1" : "0");
            } else if (arg instanceof Model) {
                arguments.add(String.valueOf(((Model) arg).getId()));
            } else {
                arguments.add(String.valueOf(arg));
            }
        }
        return this;
    }

    public From orderBy(String order) {
        orderBy = order;
        return this;
    }

    private String sql(String head, String limit) {
        StringBuilder sql = new StringBuilder(head).append(" FROM ").append(Model.tableName(type));
        if (where.length() > 0) {
            sql.append(" WHERE ").append(where);
        }
        if (orderBy != null && !delete) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        return sql.append(limit).toString();
    }

    private String[] args() {
        return arguments.toArray(new String[0]);
    }

    /** The selected rows; for a Delete, deletes them and returns null. */
    public <T extends Model> List<T> execute() {
        if (delete) {
            ActiveAndroid.getDatabase().execSQL(sql("DELETE", ""), args());
            ActiveAndroid.notifyChange(type, null);
            return null;
        }
        return select("");
    }

    @SuppressWarnings("unchecked")
    private <T extends Model> List<T> select(String limit) {
        List<T> rows = new ArrayList<T>();
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery(sql("SELECT *", limit), args());
        try {
            while (cursor.moveToNext()) {
                T row = (T) Model.newInstance(type);
                row.loadFromCursor(cursor);
                rows.add(row);
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    /**
     * On a Delete this still only selects and returns the first row, whereas ActiveAndroid deletes
     * that row and returns null.
     */
    public <T extends Model> T executeSingle() {
        List<T> rows = select(" LIMIT 1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    public int count() {
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery(sql("SELECT COUNT(*)", ""), args());
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }
}
