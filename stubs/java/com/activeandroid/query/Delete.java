package com.activeandroid.query;

import com.activeandroid.Model;

/** Replacement for ActiveAndroid (not served): DELETE FROM the model's table. */
public class Delete {
    public From from(Class<? extends Model> table) {
        return new From(table, true);
    }
}
