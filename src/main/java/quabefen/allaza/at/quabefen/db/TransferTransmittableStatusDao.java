/*
 * Stores TransferTransmittableStatus rows. Each row links one transfer to one transmittable and
 * holds a status, name, absolute path and timestamp. bindValues and readEntity map the seven
 * columns by position, in the same order as Properties and createTable. TRANSFER_ID and
 * TRANSMITTABLE_ID are primitive longs and NOT NULL, so they are always bound and read without a
 * null check. The other fields may be null. Two query methods return every status row for one
 * transfer or for one transmittable. Each builds its own query once, under the DAO's lock, and
 * gives each thread its own copy with the id set.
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
 * DAO for table TRANSFER_TRANSMITTABLE_STATUS.
 */
public class TransferTransmittableStatusDao extends AbstractDao<TransferTransmittableStatus, Long> {

    public static final String TABLENAME = "TRANSFER_TRANSMITTABLE_STATUS";

    /**
     * Properties of entity TransferTransmittableStatus.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinals 0 to 6 are also the cursor offsets, and each bind index is the ordinal plus
         * one. For example, TransferID has ordinal 5, is bound at 6 and is read at offset + 5.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Status = new Property(1, Integer.class, "status", false, "STATUS");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property AbsolutePath = new Property(3, String.class, "absolutePath", false, "ABSOLUTE_PATH");
        /**
         * Kept as epoch milliseconds in an INTEGER column.
         */
        public final static Property Timestamp = new Property(4, Date.class, "timestamp", false, "TIMESTAMP");
        /**
         * Primitive long, so the row always refers to some transfer id. An unset value is stored
         * as 0.
         */
        public final static Property TransferID = new Property(5, long.class, "transferID", false, "TRANSFER_ID");
        public final static Property TransmittableID = new Property(6, long.class, "transmittableID", false, "TRANSMITTABLE_ID");
    }

    /**
     * Kept so attachEntity can give every attached status row this DAO's session.
     */
    private DaoSession daoSession;

    /**
     * Cached query for rows of one transfer. It is built on the first call to
     * _queryTransfer_TransferTransmittableStatusList.
     */
    private Query<TransferTransmittableStatus> transfer_TransferTransmittableStatusListQuery;
    /**
     * Cached query for rows of one transmittable. It is separate from the one above because it
     * filters on another column.
     */
    private Query<TransferTransmittableStatus> transmittable_TransferTransmittableStatusListQuery;

    public TransferTransmittableStatusDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // true gives "CREATE TABLE IF NOT EXISTS ...". false gives a plain CREATE TABLE that fails
        // when the table already exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Only the two link columns are NOT NULL. _id is AUTOINCREMENT, so a row inserted without
        // an id gets a new key.
        db.execSQL("CREATE TABLE " + constraint + "\"TRANSFER_TRANSMITTABLE_STATUS\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"STATUS\" INTEGER," +
                "\"NAME\" TEXT," +
                "\"ABSOLUTE_PATH\" TEXT," +
                "\"TIMESTAMP\" INTEGER," +
                "\"TRANSFER_ID\" INTEGER NOT NULL ," +
                "\"TRANSMITTABLE_ID\" INTEGER NOT NULL );");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, TransferTransmittableStatus entity) {
        // The statement is used again, so old values are cleared. Every nullable field skipped
        // below is then NULL.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 NULL, so SQLite assigns the key on insert.
            stmt.bindLong(1, id);
        }
        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(2, status);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
        String absolutePath = entity.getAbsolutePath();
        if (absolutePath != null) {
            stmt.bindString(4, absolutePath);
        }
        Date timestamp = entity.getTimestamp();
        if (timestamp != null) {
            // For example, a Date 2 seconds after the epoch is bound as 2000.
            stmt.bindLong(5, timestamp.getTime());
        }
        // Always bound because the getters return primitives, which satisfies the NOT NULL
        // columns.
        stmt.bindLong(6, entity.getTransferID());
        stmt.bindLong(7, entity.getTransmittableID());
    }

    @Override
    protected void attachEntity(TransferTransmittableStatus entity) {
        super.attachEntity(entity);
        // Passes this DAO's session to the entity after the base-class attachment.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public TransferTransmittableStatus readEntity(Cursor cursor, int offset) {
        TransferTransmittableStatus entity = new TransferTransmittableStatus();
        // Delegates to the filling overload so column mapping has one place.
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, TransferTransmittableStatus entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setStatus(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAbsolutePath(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        // Turns the stored milliseconds back into a Date. NULL stays null.
        entity.setTimestamp(cursor.isNull(offset + 4) ? null : new Date(cursor.getLong(offset + 4)));
        // No null check here. This relies on the NOT NULL rule on the two link columns.
        entity.setTransferID(cursor.getLong(offset + 5));
        entity.setTransmittableID(cursor.getLong(offset + 6));
    }

    @Override
    protected Long updateKeyAfterInsert(TransferTransmittableStatus entity, long rowId) {
        // Writes the new rowid, which equals _id, back into the entity so that later updates and
        // deletes reach this row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(TransferTransmittableStatus entity) {
        // Null for a null entity or one that has not been inserted.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    /** Internal query to resolve the "transferTransmittableStatusList" to-many relationship of Transfer. */
    public List<TransferTransmittableStatus> _queryTransfer_TransferTransmittableStatusList(long transferID) {
        // The lock covers only the lazy build. After the first call, the query is only read.
        synchronized (this) {
            if (transfer_TransferTransmittableStatusListQuery == null) {
                QueryBuilder<TransferTransmittableStatus> queryBuilder = queryBuilder();
                // eq(null) adds a placeholder. setParameter(0, transferID) fills it on each call.
                queryBuilder.where(Properties.TransferID.eq(null));
                transfer_TransferTransmittableStatusListQuery = queryBuilder.build();
            }
        }
        // A copy for this thread, so calls on different threads do not overwrite each other's
        // parameter.
        Query<TransferTransmittableStatus> query = transfer_TransferTransmittableStatusListQuery.forCurrentThread();
        query.setParameter(0, transferID);
        // Every row with TRANSFER_ID equal to the argument. The list is empty if none match.
        return query.list();
    }

    /** Internal query to resolve the "transferTransmittableStatusList" to-many relationship of Transmittable. */
    public List<TransferTransmittableStatus> _queryTransmittable_TransferTransmittableStatusList(long transmittableID) {
        // Same one-time build as the transfer query, but for the transmittable column.
        synchronized (this) {
            if (transmittable_TransferTransmittableStatusListQuery == null) {
                QueryBuilder<TransferTransmittableStatus> queryBuilder = queryBuilder();
                // Filters on TRANSMITTABLE_ID. The value is supplied as parameter 0 on each call.
                queryBuilder.where(Properties.TransmittableID.eq(null));
                transmittable_TransferTransmittableStatusListQuery = queryBuilder.build();
            }
        }
        Query<TransferTransmittableStatus> query = transmittable_TransferTransmittableStatusListQuery.forCurrentThread();
        query.setParameter(0, transmittableID);
        // Every row with TRANSMITTABLE_ID equal to the argument. The list is empty if none match.
        return query.list();
    }

}
