package com.dortatra.databaselibrary.model;

/**
 * Sort direction of an ORDER BY term.
 */
public enum Order {
    ASCENDING("ASC"),
    DESCENDING("DESC");

    private final String sql;

    Order(String sql) {
        this.sql = sql;
    }

    public String toSql() {
        return sql;
    }
}
