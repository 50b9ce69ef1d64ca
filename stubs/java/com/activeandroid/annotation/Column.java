package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Replacement for ActiveAndroid (not served): marks a field stored in a column. A field whose type
 * is a Model is a foreign key to that model's table, with the given actions.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    /**
     * There is no default here, while ActiveAndroid's empty default falls back to the field's
     * name.
     */
    String name();

    boolean unique() default false;

    ForeignKeyAction onDelete() default ForeignKeyAction.NO_ACTION;

    ForeignKeyAction onUpdate() default ForeignKeyAction.NO_ACTION;

    enum ForeignKeyAction {
        SET_NULL("SET NULL"), SET_DEFAULT("SET DEFAULT"), CASCADE("CASCADE"), RESTRICT("RESTRICT"),
        NO_ACTION("NO ACTION");

        public final String sql;

        ForeignKeyAction(String sql) {
            this.sql = sql;
        }
    }
}
