/*
 * Persistent record of one transfer batch, identified by a content hash and stored through
 * greenDAO: scalar fields map to columns, while the Transfer rows, one per peer device, are loaded
 * lazily through the DaoSession that __setDaoSession injects. Most aggregate helpers first call
 * getTransferList to fill that cache, then derive device names, byte totals, finished items or
 * FileInfo descriptors from the cached transfers. The item list and the file descriptors are read
 * from the first transfer alone. The active operations delete, update and refresh need an attached
 * session and throw DaoException otherwise.
 */
package quabefen.allaza.at.quabefen.db;

import com.allaza.quabefen.data.DataManager;
import com.allaza.quabefen.network.remoteinterface.FileInfo;
import com.allaza.quabefen.utils.FileHelper;

import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TransferUnit implements Serializable {

    private Long id;
    private String name;
    private Boolean outgoing;
    private Date timestamp;
    private String hash;
    private Integer status;
    /**
     * No constructor sets this field; only setAllJoynFileId assigns it.
     */
    private byte[] allJoynFileId;

    /**
     * Used to resolve relations
     */
    private transient DaoSession daoSession;

    /**
     * Used for active entity operations.
     */
    private transient TransferUnitDao myDao;

    /**
     * Cache for the to-many relation, where null means not yet loaded; resetTransferList puts it
     * back to null.
     */
    private List<Transfer> transferList;

    public TransferUnit() {
    }

    public TransferUnit(Long id) {
        this.id = id;
    }

    public TransferUnit(Long id, String name, Boolean outgoing, Date timestamp, String hash, Integer status) {
        this.id = id;
        this.name = name;
        this.outgoing = outgoing;
        this.timestamp = timestamp;
        this.hash = hash;
        this.status = status;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Clearing myDao together with the session makes delete, update and refresh throw
        // DaoException on a detached entity.
        myDao = daoSession != null ? daoSession.getTransferUnitDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getOutgoing() {
        return outgoing;
    }

    public void setOutgoing(Boolean outgoing) {
        this.outgoing = outgoing;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<Transfer> getTransferList() {
        if (transferList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TransferDao targetDao = daoSession.getTransferDao();
            // The query runs outside the lock, so two threads may both query; the synchronized
            // check keeps whichever result was stored first, so callers never see the cached list
            // replaced.
            List<Transfer> transferListNew = targetDao._queryTransferUnit_TransferList(id);
            synchronized (this) {
                if(transferList == null) {
                    transferList = transferListNew;
                }
            }
        }
        return transferList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetTransferList() {
        // The next getTransferList call queries the database again instead of returning the old
        // list.
        transferList = null;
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

        TransferUnit that = (TransferUnit) o;

        // Identity rests on the hash alone, so two units with different ids but the same hash are
        // equal and collapse to one entry in hash-based collections.
        return hash.equals(that.hash);

    }

    @Override
    public int hashCode() {
        return hash.hashCode();
    }

    public FileInfo[] getFileInfo() {
        List<Transmittable> transmittables = getTransmittables();
        // The first transfer is the only one used to look up each item's status row, which
        // supplies the file name.
        Transfer someOutgoingTransfer = this.getTransferList().get(0);

        FileInfo[] fileInfos = new FileInfo[transmittables.size()];
        for (int i = 0; i < transmittables.size(); i++) {
            Transmittable t = transmittables.get(i);

            // The name comes from the status row for this transfer and item pair, while size, type
            // and hash come from the Transmittable itself.
            TransferTransmittableStatus tts = DataManager.getInstance().getTransferTransmittableStatus(someOutgoingTransfer, t);

            FileInfo fi = new FileInfo();
            fi.fileName = tts.getName();
            fi.fileSize = t.getFilesize();
            fi.fileType = t.getType();
            fi.fileHash = t.getHash();

            fileInfos[i] = fi;
        }

        return fileInfos;
    }

    public List<Transmittable> getTransmittables() {
        // Called only to fill the cache; the field is then read directly, and the result is null
        // when there are no transfers.
        getTransferList();

        return (transferList != null && !transferList.isEmpty()) ? transferList.get(0).getTransmittables() : null;
    }

    public List<Transmittable> getFinishedTransmittables() {

        // A set so that an item finished on several transfers appears once, deduplicated through
        // Transmittable.equals on its hash; the returned list therefore has no defined order.
        Set<Transmittable> finished = new HashSet<Transmittable>();

        getTransferList();
        if (transferList != null && !transferList.isEmpty()) {

            for (Transfer t : transferList) {
                for (TransferTransmittableStatus tts : t.getTransferTransmittableStatusList()) {
                    // The Integer status is unboxed and compared with the enum's int code.
                    if (tts.getStatus() == Transfer.FILETRANSFER_STATE.FINISHED.getValue()) {
                        finished.add(tts.getTransmittable());
                    }
                }
            }
        }

        return new ArrayList<Transmittable>(finished);
    }

    public String getDeviceNames() {
        getTransferList();

        String deviceNames = "";

        if (transferList != null) {
            for (Transfer t : transferList) {
                deviceNames = deviceNames + t.getDevice().getName() + ", ";
            }

            // Strips the trailing ", ": for devices "A" and "B" the loop builds "A, B, ", which
            // becomes "A, B"; with no transfers the string stays empty and the length check skips
            // the cut.
            if (deviceNames.length() >= 2) {
                deviceNames = deviceNames.substring(0, deviceNames.length() - 2);
            }
        }

        return deviceNames;
    }

    public String getShortenedDeviceNames() {
        getTransferList();

        String deviceNames = "";

        if (transferList != null && !transferList.isEmpty()) {
            deviceNames = transferList.get(0).getDevice().getName();
            int numOtherDevices = transferList.size()-1;
            if (numOtherDevices > 0) {
                // With three transfers whose first device is "Phone", this yields "Phone and 2
                // others"; with two it yields "Phone and 1 other", and with one just "Phone".
                deviceNames = deviceNames + " and " + numOtherDevices + " other" + (numOtherDevices == 1 ? "" : "s");
            }
        }

        return deviceNames;
    }

    /**
     * returns the corresponding transfer for a device uuid (null if
     * none could be found)
     * 
     * @param uuid uuid of the device
     * @return transfer of TransferUnit that is associated with the device
     */
    public Transfer getTransferForDevice(String uuid) {
        getTransferList();

        if (transferList == null) {
            this.resetTransferList();
        }

        // Matches on the device's uuid with equals and returns the first transfer found.
        for (Transfer transfer : transferList) {
            if (transfer.getDevice().getUuid().equals(uuid)) {
                return transfer;
            }
        }

        return null;
    }

    public Transfer getIncomingTransfer() {
        getTransferList();

        // Only incoming units (outgoing false) return a transfer, and then the first one in the
        // list.
        return (!outgoing && transferList != null && !transferList.isEmpty()) ? transferList.get(0) : null;
    }

    public List<Device> getDevices() {
        getTransferList();

        // Stays null only if the cached list is null; otherwise it holds one device per transfer,
        // in list order, with duplicates kept.
        List<Device> list = null;

        if (transferList != null) {
            list = new ArrayList<Device>();

            for (Transfer t : transferList) {
                list.add(t.getDevice());
            }
        }

        return list;
    }

    public long getBytesTransferred() {
        getTransferList();

        long bytesTransferred = 0;

        // Sums across all transfers, so an outgoing unit sent to three devices counts each
        // device's bytes separately.
        if (transferList != null) {
            for (Transfer t : transferList) {
                bytesTransferred = bytesTransferred + t.getBytesTransferred();
            }
        }

        return bytesTransferred;
    }

    public long getTotalBytes() {
        getTransferList();

        long bytesTransferred = 0;

        // The same per-transfer sum as getBytesTransferred, applied to the totals, so it is the
        // matching denominator for progress.
        if (transferList != null) {
            for (Transfer t : transferList) {
                bytesTransferred = bytesTransferred + t.getTotalBytes();
            }
        }

        return bytesTransferred;
    }

    public String getZipPath() {
        // The archive file is named after the unit hash, e.g. hash "ab12" gives "ab12.zip", which
        // FileHelper places in its external directory.
        return FileHelper.combineExtDirWithFilename(getHash() + ".zip");
    }

    public byte[] getAllJoynFileId() {
        return allJoynFileId;
    }

    public void setAllJoynFileId(byte[] id) {
        allJoynFileId = id;
    }
}
