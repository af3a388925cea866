/*
 * Entity for one link between a Transfer and a Transmittable, holding the link's status code, file
 * name, absolute file path and timestamp beside the two foreign-key ids. The to-one getters load
 * the related row lazily through the attached DaoSession. They cache the result together with the
 * key it was loaded for, so changing transferID or transmittableID makes the next get reload.
 * delete, update and refresh forward to the session's own DAO and work only after __setDaoSession
 * has attached the entity. getFile turns the stored path into a TypedFile.
 */
package quabefen.allaza.at.quabefen.db;

import quabefen.allaza.at.filebrowser.TypedFile;

import de.greenrobot.dao.DaoException;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

/**
 * Entity mapped to table TRANSFER_TRANSMITTABLE_STATUS.
 */
public class TransferTransmittableStatus implements Serializable {

    /**
     * Row key, null until the row is inserted; equals and hashCode depend on it.
     */
    private Long id;
    private Integer status;
    private String name;
    private String absolutePath;
    private Date timestamp;
    /**
     * The foreign keys are primitive longs, so an unset link reads as 0, not null.
     */
    private long transferID;
    private long transmittableID;

    /**
     * Key the cached transfer was loaded for; null means it was never resolved, so the first
     * getTransfer queries.
     */
    private Long transfer__resolvedKey;

    private Long transmittable__resolvedKey;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient TransferTransmittableStatusDao myDao;

    private Transfer transfer;
    private Transmittable transmittable;

    public TransferTransmittableStatus() {
    }

    public TransferTransmittableStatus(Long id) {
        this.id = id;
    }

    public TransferTransmittableStatus(Long id, Integer status, String name, String absolutePath, Date timestamp, long transferID, long transmittableID) {
        this.id = id;
        this.status = status;
        this.name = name;
        this.absolutePath = absolutePath;
        this.timestamp = timestamp;
        this.transferID = transferID;
        this.transmittableID = transmittableID;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null also clears myDao, after which delete, update and refresh throw
        // DaoException.
        myDao = daoSession != null ? daoSession.getTransferTransmittableStatusDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public long getTransferID() {
        return transferID;
    }

    public void setTransferID(long transferID) {
        this.transferID = transferID;
    }

    public long getTransmittableID() {
        return transmittableID;
    }

    public void setTransmittableID(long transmittableID) {
        this.transmittableID = transmittableID;
    }

    /** To-one relationship, resolved on first access. */
    public Transfer getTransfer() {
        long __key = this.transferID;
        // Reloads when nothing is resolved yet or transferID changed since. For example, a cached
        // key of 5 with transferID set to 7 triggers a load of 7. The load runs outside the lock,
        // and only the paired assignment is synchronized, so the cache and its key are written
        // together. load returns null when no row has that id, and that null is cached for the
        // key.
        if (transfer__resolvedKey == null || !transfer__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TransferDao targetDao = daoSession.getTransferDao();
            Transfer transferNew = targetDao.load(__key);
            synchronized (this) {
                transfer = transferNew;
            	transfer__resolvedKey = __key;
            }
        }
        return transfer;
    }

    public void setTransfer(Transfer transfer) {
        if (transfer == null) {
            throw new DaoException("To-one property 'transferID' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.transfer = transfer;
            // transfer.getId() is unboxed into the long, so a Transfer without an id throws
            // NullPointerException here. Transfer.setTransmittables inserts itself first when its
            // id is null.
            transferID = transfer.getId();
            transfer__resolvedKey = transferID;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Transmittable getTransmittable() {
        long __key = this.transmittableID;
        // Same reload rule as getTransfer, keyed on transmittableID.
        if (transmittable__resolvedKey == null || !transmittable__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TransmittableDao targetDao = daoSession.getTransmittableDao();
            Transmittable transmittableNew = targetDao.load(__key);
            synchronized (this) {
                transmittable = transmittableNew;
            	transmittable__resolvedKey = __key;
            }
        }
        return transmittable;
    }

    public void setTransmittable(Transmittable transmittable) {
        if (transmittable == null) {
            throw new DaoException("To-one property 'transmittableID' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.transmittable = transmittable;
            // The same unboxing applies: the transmittable must already have an id, which is why
            // setTransmittables inserts unsaved transmittables before linking them.
            transmittableID = transmittable.getId();
            transmittable__resolvedKey = transmittableID;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }        
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }        
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }        
        myDao.refresh(this);
    }

    /**
     *
     * @return Android File from status, or null if no path is set
     */
    public TypedFile getFile() {
        // A null or empty path both yield null, so callers must check the result.
        if (getAbsolutePath() == null || getAbsolutePath().isEmpty()) {
            return null;
        } else {
            File f = new File(getAbsolutePath());
            return new TypedFile(f);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TransferTransmittableStatus that = (TransferTransmittableStatus) o;

        // Equality is by id alone, and it requires this id to be non-null; a null id throws
        // NullPointerException here.
        if (!id.equals(that.id)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only the id, so the entity needs an id before it goes into a
        // hash-based collection.
        return id.hashCode();
    }

}
