package com.activeandroid.query;

import com.activeandroid.Model;

/** Replacement for ActiveAndroid (not served): SELECT * FROM the model's table. */
public class Select {
    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
