/*
 * Small SQL helpers: dropTableSql builds a drop statement that tolerates a missing table, and
 * countRows counts a table's rows.
 */
package com.android.apex.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

class SqlUtils {
    static String dropTableSql(String table) {
        return "DROP TABLE IF EXISTS " + table;
    }

    static long countRows(SQLiteDatabase db, String table) {
        if (table == null || table.isEmpty()) return 0;

        // Table names can't be bound as parameters, so the name is concatenated into the SQL.
        final String sql = "SELECT COUNT(*) FROM " + table + ";";
        final SQLiteStatement statement = db.compileStatement(sql);
        try {
            return statement.simpleQueryForLong();
        } finally {
            statement.close();
        }
    }
}
