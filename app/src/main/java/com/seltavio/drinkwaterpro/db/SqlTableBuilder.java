/*
 * Assembles a CREATE TABLE IF NOT EXISTS statement from a table name and an ordered list of
 * columns, each with a name, a type and an optional primary-key flag. Callers set the name and add
 * columns, then call toSql, which checks both before building the text and throws
 * IllegalArgumentException when either is missing.
 */
package com.seltavio.drinkwaterpro.db;

import java.util.ArrayList;
import java.util.List;

public class SqlTableBuilder {

    private String tableName;
    private List<Column> columns;

    public SqlTableBuilder() {
        columns = new ArrayList<Column>();
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void addColumn(Column column) {
        columns.add(column);
    }

    public String toSql() {
        if (tableName == null || "".equals(tableName)) {
            throw new IllegalArgumentException("table name should not be null");
        }
        if (columns.size() == 0) {
            throw new IllegalArgumentException("You should have at least one column");
        }
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ");
        sb.append(" IF NOT EXISTS ");
        sb.append(tableName);
        sb.append("(");
        for (Column column : columns) {
            sb.append(column.getName());
            sb.append(" ");
            sb.append(column.getType());
            // Only a flagged column gets PRIMARY KEY AUTOINCREMENT, which SQLite accepts only on
            // an INTEGER column.
            if (column.isPrimaryKey()) {
                sb.append(" PRIMARY KEY AUTOINCREMENT");
            }
            sb.append(",");
        }
        // Drops the comma left after the last column. Example: table t with columns (_id, INTEGER,
        // true) and (name, TEXT) yields "CREATE TABLE  IF NOT EXISTS t(_id INTEGER PRIMARY KEY
        // AUTOINCREMENT,name TEXT)".
        sb.deleteCharAt(sb.length() - 1);
        sb.append(")");
        return sb.toString();
    }

    public static class Column {

        private String name;
        private String type;
        boolean primaryKey;

        /**
         * The two-argument form creates a column that is not a primary key.
         */
        public Column(String name, String type) {
            this(name, type, false);
        }

        public Column(String name, String type, boolean primaryKey) {
            this.name = name;
            this.type = type;
            this.primaryKey = primaryKey;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public boolean isPrimaryKey() {
            return primaryKey;
        }
    }
}
