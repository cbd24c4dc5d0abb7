package com.belsaro.android.lib.db;

import java.util.ArrayList;
import java.util.List;

/**
 * An SQL text with "?" placeholders and the values bound to them by 1-based index, run by
 * SQLiteDatabase. Values always travel as bound parameters, never spliced into the text.
 */
public class DAOStatement {

    private final String mSql;
    private final List<String> mArgs = new ArrayList<>();

    private DAOStatement(String sql) {
        mSql = sql;
    }

    public static DAOStatement prepareStatement(String sql) {
        return new DAOStatement(sql);
    }

    /** Binds value to the index-th "?" (1-based); null binds SQL NULL. */
    public void setString(int index, String value) {
        while (mArgs.size() < index) {
            mArgs.add(null);
        }
        mArgs.set(index - 1, value);
    }

    String getSql() {
        return mSql;
    }

    List<String> getArgs() {
        return mArgs;
    }
}
