package com.dortatra.databaselibrary.contentprovider.contract;

import android.provider.BaseColumns;

import java.util.Collections;
import java.util.List;

/**
 * Describes one table: its name and its columns, in the order of the table's CREATE statement.
 */
public abstract class Contract {

    public static class Columns implements BaseColumns {
        public static final String VERSION = "version";

        protected Columns() {}
    }

    private final List<String> columnNames;

    protected Contract(List<String> columnNames) {
        this.columnNames = Collections.unmodifiableList(columnNames);
    }

    public abstract String getTableName();

    public List<String> getColumnNames() {
        return columnNames;
    }

    public String[] getProjection() {
        return columnNames.toArray(new String[columnNames.size()]);
    }
}
