/*
 * Stores Transmittable objects in the four-column TRANSMITTABLE table and loads them back.
 * bindValues and readEntity match fields to columns by position, in the same order as Properties
 * and createTable. Every field may be null, and a null is written as SQL NULL and read back as
 * null. After an insert, updateKeyAfterInsert copies the generated key into the object.
 */
package quabefen.allaza.at.quabefen.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table TRANSMITTABLE.
 */
public class TransmittableDao extends AbstractDao<Transmittable, Long> {

    public static final String TABLENAME = "TRANSMITTABLE";

    /**
     * Properties of entity Transmittable.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinal of each property is its cursor offset, and its bind index is that number
         * plus one. For example, Hash has ordinal 3, is bound at 4 and is read at offset + 3.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Type = new Property(1, Integer.class, "type", false, "TYPE");
        public final static Property Filesize = new Property(2, Long.class, "filesize", false, "FILESIZE");
        public final static Property Hash = new Property(3, String.class, "hash", false, "HASH");
    }

    /**
     * Kept so attachEntity can give each attached Transmittable this DAO's session.
     */
    private DaoSession daoSession;

    public TransmittableDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // true adds "IF NOT EXISTS ", so calling this again on an existing table does nothing.
        // false makes a second call fail.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _id is INTEGER PRIMARY KEY AUTOINCREMENT, so an insert without an id gets a new key. The
        // other columns allow NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"TRANSMITTABLE\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"TYPE\" INTEGER," +
                "\"FILESIZE\" INTEGER," +
                "\"HASH\" TEXT);");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Transmittable entity) {
        // The statement is used again, so its old values are cleared and any null field below is
        // bound as NULL.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 NULL, so SQLite chooses the key on insert.
            stmt.bindLong(1, id);
        }
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(2, type);
        }
        Long filesize = entity.getFilesize();
        if (filesize != null) {
            // The Long file size is bound as it is. A null size gives a NULL column and not 0.
            stmt.bindLong(3, filesize);
        }
        String hash = entity.getHash();
        if (hash != null) {
            stmt.bindString(4, hash);
        }
    }

    @Override
    protected void attachEntity(Transmittable entity) {
        super.attachEntity(entity);
        // Gives the entity this DAO's session in addition to the base-class attachment.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Transmittable readEntity(Cursor cursor, int offset) {
        Transmittable entity = new Transmittable();
        // Delegates to the filling overload, so both read paths use the same column mapping.
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Transmittable entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setType(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        // A NULL size is read as null. Without the isNull check, getLong would give 0.
        entity.setFilesize(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setHash(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected Long updateKeyAfterInsert(Transmittable entity, long rowId) {
        // Copies the rowid, which equals _id, into the entity so that later updates find the row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Transmittable entity) {
        // Null for a null entity or for one that has not been inserted yet.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
