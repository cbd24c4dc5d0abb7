package com.belsaro.mdc.android.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belsaro.android.lib.log.Logger;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Opens the app's SQLite database and creates its tables from the schema shipped in the assets
 * (db/appdb.sql) on first open. Kept apart from AppDb so that the schema can be opened with any
 * Context.
 */
public class AppDbOpenHelper extends SQLiteOpenHelper {

    public static final String TAG = "APP_DB";

    public static final String DATABASE_NAME = "mdcx.db";
    private static final int DATABASE_VERSION = 1;
    private static final String SCHEMA_ASSET = "db/appdb.sql";

    private final Context mContext;

    public AppDbOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String schema;
        try (InputStream in = mContext.getAssets().open(SCHEMA_ASSET)) {
            schema = IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Without its tables the app cannot run at all.
            throw new IllegalStateException("Schema " + SCHEMA_ASSET + " not readable", e);
        }
        // Comment lines go first, so that a ';' in a comment does not split a statement.
        StringBuilder sql = new StringBuilder();
        for (String line : schema.split("\n")) {
            if (!line.trim().startsWith("--")) {
                sql.append(line).append('\n');
            }
        }
        for (String statement : sql.toString().split(";")) {
            if (!statement.trim().isEmpty()) {
                db.execSQL(statement);
            }
        }
        Logger.d(TAG, "database {} created", DATABASE_NAME);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only one schema version exists so far.
    }
}
