/*
 * greenDAO master for schema version 1: creates the tables of all five DAOs and opens sessions
 * over one database. OpenHelper builds the schema on first open; the constructor registers each
 * DAO class so newSession can hand their configs to a DaoSession.
 */
package quabefen.allaza.at.quabefen.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // ifNotExists lets this run against a database that already has some of the tables.
        DeviceDao.createTable(db, ifNotExists);
        TransmittableDao.createTable(db, ifNotExists);
        TransferDao.createTable(db, ifNotExists);
        TransferTransmittableStatusDao.createTable(db, ifNotExists);
        TransferUnitDao.createTable(db, ifNotExists);
    }

    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            // SCHEMA_VERSION is the version SQLiteOpenHelper compares with the stored one;
            // onUpgrade must come from a subclass.
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createAllTables(db, false);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(DeviceDao.class);
        registerDaoClass(TransmittableDao.class);
        registerDaoClass(TransferDao.class);
        registerDaoClass(TransferTransmittableStatusDao.class);
        registerDaoClass(TransferUnitDao.class);
    }

    public DaoSession newSession() {
        // The default session uses session-scoped identity, so one row loads as one object per
        // session.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

}
