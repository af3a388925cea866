/*
 * Persistent record of one transmitted item (type code, size, content hash) stored through
 * greenDAO, with its per-transfer status rows loaded lazily through the injected DaoSession. The
 * nested enum maps item kinds to the integer codes kept in type, and setTransmittableType derives
 * that code from a file-browser category plus the file extension. Identity in equals and hashCode,
 * and ordering in HashComparator, all rest on the hash string. delete, update and refresh require
 * __setDaoSession to have attached a session first.
 */
package quabefen.allaza.at.quabefen.db;

import quabefen.allaza.at.filebrowser.FILE_TYPE;

import com.allaza.quabefen.utils.FileHelper;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

public class Transmittable implements Serializable {

    /**
     * Codes are given explicitly and read through getValue, so the stored integers do not depend
     * on the order of the constants.
     */
    public enum TRANSMITTABLE_TYPE {
        NONE(0),
        TEXT(1),
        IMAGE_PNG(2),
        IMAGE_JPEG(3),
        IMAGE_GIF(4),
        VIDEO_MOV(5),
        CONTACT(6),
        FILE(7),
        URL(8);

        private final int transmittableType;

        private TRANSMITTABLE_TYPE(int value) {
            this.transmittableType = value;
        }

        public int getValue() {
            return this.transmittableType;
        }

    }

    private Long id;
    private Integer type;
    private Long filesize;
    private String hash;

    /**
     * Used to resolve relations
     */
    private transient DaoSession daoSession;

    /**
     * Used for active entity operations.
     */
    private transient TransmittableDao myDao;

    /**
     * Cache for the status rows linking this item to transfers; null means not yet loaded.
     */
    private List<TransferTransmittableStatus> transferTransmittableStatusList;

    public Transmittable() {
    }

    public Transmittable(Long id) {
        this.id = id;
    }

    public Transmittable(Long id, Integer type, Long filesize, String hash) {
        this.id = id;
        this.type = type;
        this.filesize = filesize;
        this.hash = hash;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, so the active operations then throw DaoException.
        myDao = daoSession != null ? daoSession.getTransmittableDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Long getFilesize() {
        return filesize;
    }

    public void setFilesize(Long filesize) {
        this.filesize = filesize;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<TransferTransmittableStatus> getTransferTransmittableStatusList() {
        if (transferTransmittableStatusList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TransferTransmittableStatusDao targetDao = daoSession.getTransferTransmittableStatusDao();
            // The query runs outside the lock; the synchronized check keeps the first stored list
            // if another thread filled it meanwhile.
            List<TransferTransmittableStatus> transferTransmittableStatusListNew = targetDao._queryTransmittable_TransferTransmittableStatusList(id);
            synchronized (this) {
                if(transferTransmittableStatusList == null) {
                    transferTransmittableStatusList = transferTransmittableStatusListNew;
                }
            }
        }
        return transferTransmittableStatusList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetTransferTransmittableStatusList() {
        // Forces the next getTransferTransmittableStatusList call to query again.
        transferTransmittableStatusList = null;
    }

    /**
     * Convenient call for {@link AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /**
     * Convenient call for {@link AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Transmittable that = (Transmittable) o;

        // Items with the same hash are equal regardless of id, type or size, which is what lets
        // TransferUnit deduplicate finished items in a HashSet.
        return hash.equals(that.hash);

    }

    @Override
    public int hashCode() {
        return hash.hashCode();
    }

    public void setTransmittableType(String fileName, FILE_TYPE fileType) {
        // FILE is the fallback for any category without a case below and for images or videos
        // whose extension is not recognised.
        int type = TRANSMITTABLE_TYPE.FILE.getValue();

        switch (fileType) {
            case IMAGE:
                String extension = FileHelper.getFileExtension(fileName);
                // Extension checks ignore case, so "photo.JPG" and "photo.jpeg" both become
                // IMAGE_JPEG, while "photo.bmp" stays FILE.
                if (extension.equalsIgnoreCase("JPEG") || extension.equalsIgnoreCase("JPG")) {
                    type = TRANSMITTABLE_TYPE.IMAGE_JPEG.getValue();
                } else if (extension.equalsIgnoreCase("PNG")) {
                    type = TRANSMITTABLE_TYPE.IMAGE_PNG.getValue();
                } else if (extension.equalsIgnoreCase("GIF")) {
                    type = TRANSMITTABLE_TYPE.IMAGE_GIF.getValue();
                }
                break;
            case VIDEO:
                String videoExtension = FileHelper.getFileExtension(fileName);
                // Only MOV has its own code; "clip.mp4" under VIDEO stays FILE.
                if (videoExtension.equalsIgnoreCase("MOV")) {
                    type = TRANSMITTABLE_TYPE.VIDEO_MOV.getValue();
                }
                break;
            case VCARD:
                type = TRANSMITTABLE_TYPE.CONTACT.getValue();
                break;
            case TEXT:
                type = TRANSMITTABLE_TYPE.TEXT.getValue();
                break;
        }

        this.setType(type);
    }

    public static class HashComparator implements Comparator<Transmittable> {
        @Override
        public int compare(Transmittable t1, Transmittable t2) {
            // Items without a hash sort before all others, and two hashless items compare as
            // equal.
            if (t1.getHash() == null && t2.getHash() == null) {
                return 0;
            } else if (t1.getHash() == null) {
                return -1;
            } else if (t2.getHash() == null) {
                return 1;
            } else {
                // Case is ignored, so hashes "AB" and "ab" compare as 0 here even though equals
                // compares them case-sensitively.
                return t1.getHash().compareToIgnoreCase(t2.getHash());
            }
        }
    }
}
