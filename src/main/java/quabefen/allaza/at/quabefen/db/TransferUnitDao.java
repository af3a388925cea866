/*
 * Stores TransferUnit objects in the TRANSFER_UNIT table and loads them back: createTable defines
 * the six columns, bindValues writes an entity into a statement, and readEntity rebuilds it from a
 * cursor row. Columns are matched by position, so the order in Properties, createTable, the bind
 * indexes and the cursor offsets must agree. Each field apart from the key may be null and is
 * stored as SQL NULL when it is. The Boolean outgoing flag is kept as an INTEGER 1 or 0, and the
 * timestamp as epoch milliseconds.
 */
package quabefen.allaza.at.quabefen.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/**
 * DAO for table TRANSFER_UNIT.
 */
public class TransferUnitDao extends AbstractDao<TransferUnit, Long> {

    public static final String TABLENAME = "TRANSFER_UNIT";

    /**
     * Properties of entity TransferUnit.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinal of each property is its cursor offset, and its bind index is that number
         * plus one.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        /**
         * SQLite has no boolean type, so this is an INTEGER column holding 1 or 0. A missing value
         * is NULL.
         */
        public final static Property Outgoing = new Property(2, Boolean.class, "outgoing", false, "OUTGOING");
        public final static Property Timestamp = new Property(3, Date.class, "timestamp", false, "TIMESTAMP");
        public final static Property Hash = new Property(4, String.class, "hash", false, "HASH");
        public final static Property Status = new Property(5, Integer.class, "status", false, "STATUS");
    }

    /**
     * Kept so attachEntity can give each attached TransferUnit this DAO's session.
     */
    private DaoSession daoSession;

    public TransferUnitDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // For example, true gives "CREATE TABLE IF NOT EXISTS "TRANSFER_UNIT" (...".
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // No column other than the key has a constraint. This matches the null checks in
        // bindValues.
        db.execSQL("CREATE TABLE " + constraint + "\"TRANSFER_UNIT\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"NAME\" TEXT," +
                "\"OUTGOING\" INTEGER," +
                "\"TIMESTAMP\" INTEGER," +
                "\"HASH\" TEXT," +
                "\"STATUS\" INTEGER);");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, TransferUnit entity) {
        // Clears the previous entity's values, so each skipped field below is bound as NULL.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
        Boolean outgoing = entity.getOutgoing();
        if (outgoing != null) {
            // true is bound as 1 and false as 0. readEntity reverses this.
            stmt.bindLong(3, outgoing ? 1L : 0L);
        }
        Date timestamp = entity.getTimestamp();
        if (timestamp != null) {
            // The Date is kept as getTime() milliseconds.
            stmt.bindLong(4, timestamp.getTime());
        }
        String hash = entity.getHash();
        if (hash != null) {
            stmt.bindString(5, hash);
        }
        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(6, status);
        }
    }

    @Override
    protected void attachEntity(TransferUnit entity) {
        super.attachEntity(entity);
        // After the base-class attachment, the entity also gets this DAO's session.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public TransferUnit readEntity(Cursor cursor, int offset) {
        TransferUnit entity = new TransferUnit();
        // Reuses the filling overload so the column mapping is in one place only.
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, TransferUnit entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        // Any non-zero value reads as true. For example, a stored 1 gives true, a stored 0 gives
        // false, and NULL gives null.
        entity.setOutgoing(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setTimestamp(cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3)));
        entity.setHash(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setStatus(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
    }

    @Override
    protected Long updateKeyAfterInsert(TransferUnit entity, long rowId) {
        // The rowid equals _id, so copying it gives the entity its generated key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(TransferUnit entity) {
        // Null when the entity is null or has not been inserted yet.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
