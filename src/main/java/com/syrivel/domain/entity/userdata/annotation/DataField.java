package com.syrivel.domain.entity.userdata.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a user data entity with the column of the user data table that keeps it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DataField {

    ColumnType value();

    enum ColumnType {
        DATE("date"),
        PARAM_INT("param_int"),
        PARAM_STRING_1("param_string_1"),
        PARAM_STRING_2("param_string_2"),
        PARAM_STRING_3("param_string_3"),
        TARGET_TYPE("target_type"),
        TARGET_ID("target_id");

        private final String columnName;

        ColumnType(String columnName) {
            this.columnName = columnName;
        }

        public String getColumnName() {
            return columnName;
        }
    }
}
