/*
 * Stores Transfer objects in the TRANSFER table and loads them back, in the same way as the other
 * DAOs in this package. Two foreign-key style columns, DEVICE_ID and TRANSFER_UNIT_ID, are
 * primitive longs and NOT NULL, so they are always bound and always read without a null check. The
 * optional columns (id, timestamp, status) use the null-means-NULL rule.
 * _queryTransferUnit_TransferList finds every transfer that belongs to one transfer unit. It
 * builds its query once and then reuses it for each call.
 */
package quabefen.allaza.at.quabefen.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.Date;
import java.util.List;

/**
 * DAO for table TRANSFER. The timestamp column takes null, since transfers are inserted without
 * one.
 */
public class TransferDao extends AbstractDao<Transfer, Long> {

    public static final String TABLENAME = "TRANSFER";

    /**
     * Properties of entity Transfer.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Timestamp = new Property(1, Date.class, "timestamp", false, "TIMESTAMP");
        public final static Property Status = new Property(2, Integer.class, "status", false, "STATUS");
        /**
         * Declared as primitive long, so the column can never hold null. A Transfer that has no
         * device set is stored with the long default, 0.
         */
        public final static Property DeviceID = new Property(3, long.class, "deviceID", false, "DEVICE_ID");
        public final static Property TransferUnitID = new Property(4, long.class, "transferUnitID", false, "TRANSFER_UNIT_ID");
    }

    private DaoSession daoSession;

    /**
     * Built lazily on the first call to _queryTransferUnit_TransferList and shared after that. Its
     * parameter is filled again for each call.
     */
    private Query<Transfer> transferUnit_TransferListQuery;

    public TransferDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // The NOT NULL rule on DEVICE_ID and TRANSFER_UNIT_ID fits the unconditional binds in
        // bindValues and the direct getLong reads in readEntity.
        db.execSQL("CREATE TABLE " + constraint + "\"TRANSFER\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"TIMESTAMP\" INTEGER," +
                "\"STATUS\" INTEGER," +
                "\"DEVICE_ID\" INTEGER NOT NULL ," +
                "\"TRANSFER_UNIT_ID\" INTEGER NOT NULL );");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Transfer entity) {
        // Clearing first makes each skipped nullable parameter NULL, so no value from an earlier
        // entity bound to the same statement remains.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        Date timestamp = entity.getTimestamp();
        if (timestamp != null) {
            // The Date is kept as epoch milliseconds and turned back with new Date(long) in
            // readEntity.
            stmt.bindLong(2, timestamp.getTime());
        }
        Integer status = entity.getStatus();
        if (status != null) {
            // The Integer status is widened to a long for binding. It is read back with getInt.
            stmt.bindLong(3, status);
        }
        // These two are always bound because the getters return primitives. This satisfies the NOT
        // NULL columns.
        stmt.bindLong(4, entity.getDeviceID());
        stmt.bindLong(5, entity.getTransferUnitID());
    }

    @Override
    protected void attachEntity(Transfer entity) {
        super.attachEntity(entity);
        // Gives the attached entity this DAO's session in addition to the base-class handling.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Transfer readEntity(Cursor cursor, int offset) {
        Transfer entity = new Transfer();
        // Uses the filling overload so that only one place maps the columns.
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Transfer entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTimestamp(cursor.isNull(offset + 1) ? null : new Date(cursor.getLong(offset + 1)));
        // A NULL status is read as null and not as 0.
        entity.setStatus(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setDeviceID(cursor.getLong(offset + 3));
        entity.setTransferUnitID(cursor.getLong(offset + 4));
    }

    @Override
    protected Long updateKeyAfterInsert(Transfer entity, long rowId) {
        // Copies the generated rowid, which equals _id, into the entity and returns it as the key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Transfer entity) {
        // Gives null when the entity is null or has not been inserted.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    /** Internal query to resolve the "transferList" to-many relationship of TransferUnit. */
    public List<Transfer> _queryTransferUnit_TransferList(long transferUnitID) {
        // Locks on the DAO only around the one-time build, so threads calling at the same time do
        // not both create the shared query.
        synchronized (this) {
            if (transferUnit_TransferListQuery == null) {
                QueryBuilder<Transfer> queryBuilder = queryBuilder();
                // eq(null) adds a placeholder. The real value is set through setParameter(0, ...)
                // for each call.
                queryBuilder.where(Properties.TransferUnitID.eq(null));
                transferUnit_TransferListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives a copy of the query for this thread, so setting its parameter
        // does not change the query that other threads are running.
        Query<Transfer> query = transferUnit_TransferListQuery.forCurrentThread();
        query.setParameter(0, transferUnitID);
        // Returns the transfers whose TRANSFER_UNIT_ID equals the argument. The list is empty when
        // there are none.
        return query.list();
    }

}
