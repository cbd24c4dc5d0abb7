package com.belsaro.mdc.android.app;

import android.content.Context;

import com.belsaro.android.lib.db.SQLiteDatabase;
import com.belsaro.android.lib.log.Logger;
import com.belsaro.mdc.android.store.dao.AExtDAOBundle;
import com.belsaro.mdc.android.store.dao.AExtDAOMagicData;
import com.belsaro.mdc.android.store.dao.sql.DAOFactory;
import com.belsaro.mdc.android.store.dao.sql.DAONotificationHistory;

/**
 * The app's SQLite database (schema in assets/db/appdb.sql): the DAOs, tagged transactions for
 * the sync, vacuum, clear and close. App.checkEncryptedDB opens it; it is plain Android SQLite.
 *
 * A transaction belongs to the thread that began it: beginTransaction, the writes inside it and
 * commit or rollback must run on one thread.
 */
public class AppDb {

    public static final String TAG = "APP_DB";

    /** A table of the schema, named in SQL by getName(). */
    public static final class Table {
        private final String mName;

        private Table(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }

    // Synced tables (the server fills them; a sync clear empties them)
    public static final Table TABLE_CONFIGTABLE = new Table("configtable");
    public static final Table TABLE_BUNDLE = new Table(AExtDAOBundle.TABLE_NAME);
    public static final Table TABLE_ENTITY = new Table("entity");
    // Local tables
    public static final Table TABLE_MAGICDATA = new Table(AExtDAOMagicData.TABLE_NAME);
    public static final Table TABLE_NOTIFICATIONHISTORY = new Table(DAONotificationHistory.TABLE_NAME);
    public static final Table TABLE_APPSETTINGS = new Table("appsettings");
    public static final Table TABLE_APPSTATE = new Table("appstate");
    public static final Table TABLE_DEVSETTINGS = new Table("devsettings");

    static final Table[] SYNCED_TABLES = {TABLE_CONFIGTABLE, TABLE_BUNDLE, TABLE_ENTITY};

    private static AppDb instance;

    private final Context mContext;
    private AppDbOpenHelper mHelper;
    private android.database.sqlite.SQLiteDatabase mDb;
    private SQLiteDatabase mDatabase;
    private DAOFactory mDAOFactory;

    private AppDb(Context context) {
        mContext = context;
        open();
    }

    /**
     * The database of the running App; opened again after close(), and for a new App instance
     * (a new process, or a new test application in the same JVM).
     */
    public static synchronized AppDb getInstance() {
        App app = App.getInstance();
        if (instance == null || instance.mContext != app || !instance.mDb.isOpen()) {
            instance = new AppDb(app);
        }
        return instance;
    }

    private void open() {
        mHelper = new AppDbOpenHelper(mContext);
        mDb = mHelper.getWritableDatabase();
        mDatabase = new SQLiteDatabase(mDb);
        mDAOFactory = new DAOFactory(mDatabase);
    }

    public SQLiteDatabase getDatabase() {
        return mDatabase;
    }

    public DAOFactory getDAOFactory() {
        return mDAOFactory;
    }

    public void beginTransaction(String tag) {
        Logger.d(TAG, "beginTransaction {}", tag);
        mDb.beginTransaction();
    }

    public void commit(String tag) {
        Logger.d(TAG, "commit {}", tag);
        // A sync may report its end without having opened a transaction (it failed before
        // unloading its data), so only an open one is ended.
        if (mDb.inTransaction()) {
            mDb.setTransactionSuccessful();
            mDb.endTransaction();
        } else {
            Logger.w(TAG, "commit {}: no transaction open on this thread", tag);
        }
    }

    public void rollback(String tag) {
        Logger.d(TAG, "rollback {}", tag);
        if (mDb.inTransaction()) {
            mDb.endTransaction();
        } else {
            Logger.w(TAG, "rollback {}: no transaction open on this thread", tag);
        }
    }

    /** Gives the space of deleted rows back to the file system; outside a transaction only. */
    public void vacuum() {
        try {
            mDb.execSQL("VACUUM");
        } catch (Exception e) {
            Logger.e(TAG, e, "vacuum()");
        }
    }

    /**
     * Deletes the database file and creates it anew, empty. The file may already be gone (the
     * app data folder was wiped), which is why the handle is reopened rather than emptied; then
     * the settings and the login state are read again.
     */
    public synchronized void clear() {
        Logger.d(TAG, "clear()");
        mHelper.close();
        mContext.deleteDatabase(AppDbOpenHelper.DATABASE_NAME);
        open();
        AppConfig.getInstance().reload();
        AppLogin.getInstance().init();
    }

    public synchronized void close() {
        Logger.d(TAG, "close()");
        mHelper.close();
    }
}
