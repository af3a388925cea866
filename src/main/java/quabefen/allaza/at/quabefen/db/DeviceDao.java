/*
 * Stores Device objects in the DEVICE table through greenDAO's AbstractDao: createTable defines
 * the six columns, bindValues copies an entity's fields into an insert or update statement, and
 * the readKey and readEntity methods rebuild keys and objects from a cursor row. Each column is
 * found only by its position. The ordinal in Properties, the column order in the CREATE TABLE
 * text, the bind index minus one and the cursor offset must therefore stay the same. A null field
 * is written as SQL NULL and read back as null. After an insert, updateKeyAfterInsert puts the
 * generated key into the object.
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
 * DAO for table DEVICE.
 */
public class DeviceDao extends AbstractDao<Device, Long> {

    public static final String TABLENAME = "DEVICE";

    /**
     * Properties of entity Device.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinal of each property is its cursor offset and one less than its bind index. For
         * example, Name has ordinal 2, is bound at index 3 and is read at offset + 2.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Uuid = new Property(1, String.class, "uuid", false, "UUID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property DeviceModelName = new Property(3, String.class, "deviceModelName", false, "DEVICE_MODEL_NAME");
        /**
         * Kept in an INTEGER column as the millisecond count from Date.getTime(), not as text.
         */
        public final static Property LastPictureChange = new Property(4, Date.class, "lastPictureChange", false, "LAST_PICTURE_CHANGE");
        public final static Property ProfileImageCheckSum = new Property(5, String.class, "profileImageCheckSum", false, "PROFILE_IMAGE_CHECK_SUM");
    }

    /**
     * Kept so attachEntity can give the same session to every Device this DAO attaches.
     */
    private DaoSession daoSession;

    public DeviceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the statement starts "CREATE TABLE IF NOT EXISTS "DEVICE" (".
        // With false, it fails if the table already exists.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // AUTOINCREMENT gives a row inserted with a NULL _id a new key that is not reused. No
        // other column is NOT NULL, which fits the null checks in bindValues.
        db.execSQL("CREATE TABLE " + constraint + "\"DEVICE\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"UUID\" TEXT," +
                "\"NAME\" TEXT," +
                "\"DEVICE_MODEL_NAME\" TEXT," +
                "\"LAST_PICTURE_CHANGE\" INTEGER," +
                "\"PROFILE_IMAGE_CHECK_SUM\" TEXT);");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Device entity) {
        // The statement is used again between calls, so old bindings are cleared first. A
        // parameter skipped below is then NULL and does not keep the previous entity's value.
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, so SQLite picks the key on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(2, uuid);
        }
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
        String deviceModelName = entity.getDeviceModelName();
        if (deviceModelName != null) {
            stmt.bindString(4, deviceModelName);
        }
        Date lastPictureChange = entity.getLastPictureChange();
        if (lastPictureChange != null) {
            // For example, a Date 1.5 seconds after the epoch is bound as 1500.
            stmt.bindLong(5, lastPictureChange.getTime());
        }
        String profileImageCheckSum = entity.getProfileImageCheckSum();
        if (profileImageCheckSum != null) {
            stmt.bindString(6, profileImageCheckSum);
        }
    }

    @Override
    protected void attachEntity(Device entity) {
        super.attachEntity(entity);
        // Besides the base-class attachment, the entity receives this DAO's session.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Device readEntity(Cursor cursor, int offset) {
        Device entity = new Device();
        // Fills a new Device by using the three-argument overload, so both read paths map columns
        // in the same way.
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Device entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDeviceModelName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        // The stored milliseconds become a Date again. NULL stays null and does not become the
        // epoch.
        entity.setLastPictureChange(cursor.isNull(offset + 4) ? null : new Date(cursor.getLong(offset + 4)));
        entity.setProfileImageCheckSum(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
    }

    @Override
    protected Long updateKeyAfterInsert(Device entity, long rowId) {
        // The rowid equals _id for an INTEGER PRIMARY KEY column, so storing it lets later updates
        // and deletes find this row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Device entity) {
        // Null for a null entity and also for one that has not been inserted yet.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
