package com.belsaro.android.lib.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

/**
 * Thin layer over Android's SQLite handle that the DAOs are built on: it runs DAOStatements,
 * binding their values as parameters. The handle is opened and closed by its owner.
 */
public class SQLiteDatabase {

    private final android.database.sqlite.SQLiteDatabase mDb;

    public SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        mDb = db;
    }

    /** Runs an INSERT, UPDATE or DELETE and returns the number of rows it changed. */
    public int executeUpdateSQL(DAOStatement statement) {
        SQLiteStatement compiled = mDb.compileStatement(statement.getSql());
        try {
            List<String> args = statement.getArgs();
            for (int i = 0; i < args.size(); i++) {
                if (args.get(i) == null) {
                    compiled.bindNull(i + 1);
                } else {
                    compiled.bindString(i + 1, args.get(i));
                }
            }
            return compiled.executeUpdateDelete();
        } finally {
            compiled.close();
        }
    }

    /** Runs a SELECT; the caller closes the cursor. */
    public Cursor executeQuerySQL(DAOStatement statement) {
        return mDb.rawQuery(statement.getSql(), statement.getArgs().toArray(new String[0]));
    }
}
