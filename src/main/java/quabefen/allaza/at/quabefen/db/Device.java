package quabefen.allaza.at.quabefen.db;

import android.util.Base64;

import com.allaza.quabefen.QuabeFenApplication;
import com.allaza.quabefen.network.ConnectionMapping;
import com.allaza.quabefen.network.backendinterfaces.networkedentities.NetworkedEntity;
import com.allaza.quabefen.network.backendinterfaces.networkedentities.NetworkedState;
import com.allaza.quabefen.utils.Utils;

import de.greenrobot.dao.DaoException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Date;

/**
 * Entity mapped to table DEVICE. Identity is the uuid, so a device is the same map key whichever
 * session or bundle it came from.
 */
public class Device implements NetworkedEntity, Serializable {

    /** Length of one profile image chunk, in characters of its Base64 text. */
    private static final int PROFILE_IMAGE_CHUNK_SIZE = 8 * 1024;

    public enum DeviceStates implements NetworkedState {
        CONNECTED,
        OFFLINE
    }

    /**
     * Null until the entity is inserted. The DAO then sets it from the new row id.
     */
    private Long id;
    private String uuid;
    private String name;
    private String deviceModelName;
    private Date lastPictureChange;
    /**
     * SHA-256 of the Base64 text, not of the raw image bytes.
     */
    private String profileImageCheckSum;

    /** Base64 text of the profile image, read by encodeProfileImageUpdateChecksum. */
    private transient String encodedProfileImage;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient DeviceDao myDao;

    public Device() {
    }

    public Device(Long id) {
        this.id = id;
    }

    public Device(Long id, String uuid, String name, String deviceModelName, Date lastPictureChange, String profileImageCheckSum) {
        this.id = id;
        this.uuid = uuid;
        this.name = name;
        this.deviceModelName = deviceModelName;
        this.lastPictureChange = lastPictureChange;
        this.profileImageCheckSum = profileImageCheckSum;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session detaches the entity, after which update and refresh throw.
        myDao = daoSession != null ? daoSession.getDeviceDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeviceModelName() {
        return deviceModelName;
    }

    public void setDeviceModelName(String deviceModelName) {
        this.deviceModelName = deviceModelName;
    }

    public Date getLastPictureChange() {
        return lastPictureChange;
    }

    public void setLastPictureChange(Date lastPictureChange) {
        this.lastPictureChange = lastPictureChange;
    }

    public String getProfileImageCheckSum() {
        return profileImageCheckSum;
    }

    public void setProfileImageCheckSum(String profileImageCheckSum) {
        this.profileImageCheckSum = profileImageCheckSum;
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

    /** The thumbnail of this device's profile picture, in the app's files folder. */
    public File getProfileImageFile() {
        // The name comes from uuid alone, so a null uuid gives "null-profileImage".
        return new File(QuabeFenApplication.getContext().getFilesDir(), uuid + "-profileImage");
    }

    /**
     * Reads the profile image as Base64 text, which peers fetch in chunks, and stores its SHA-256
     * as the checksum they verify the joined chunks against.
     */
    public void encodeProfileImageUpdateChecksum() {
        try {
            byte[] image = Files.readAllBytes(getProfileImageFile().toPath());
            // NO_WRAP adds no line breaks, so the text, its chunks and its checksum depend only on
            // the image bytes.
            encodedProfileImage = Base64.encodeToString(image, Base64.NO_WRAP);
            profileImageCheckSum = Utils.calcSha256(encodedProfileImage);
        } catch (IOException e) {
            // On a read failure both are cleared together, so an old checksum never outlives its
            // image.
            encodedProfileImage = null;
            profileImageCheckSum = null;
        }
    }

    private String getEncodedProfileImage() {
        // Encodes lazily on first use. If the file is missing, the result is null and stays
        // uncached, so a later call checks the file again.
        if (encodedProfileImage == null && getProfileImageFile().exists()) {
            encodeProfileImageUpdateChecksum();
        }
        return encodedProfileImage;
    }

    public int getNumberOfProfileImageChunks() {
        String image = getEncodedProfileImage();
        // Ceiling division. 20000 chars in 8192-char chunks gives (20000 + 8191) / 8192 = 3 chunks
        // of 8192, 8192 and 3616. No image or empty text gives 0.
        return image == null ? 0 : (image.length() + PROFILE_IMAGE_CHUNK_SIZE - 1) / PROFILE_IMAGE_CHUNK_SIZE;
    }

    public String getProfileImageChunkAtIndex(int index) {
        String image = getEncodedProfileImage();
        // index runs from 0 to getNumberOfProfileImageChunks() - 1. Math.min cuts the last chunk
        // short.
        int start = index * PROFILE_IMAGE_CHUNK_SIZE;
        return image.substring(start, Math.min(image.length(), start + PROFILE_IMAGE_CHUNK_SIZE));
    }

    /**
     * Writes the image given as Base64 text (the joined chunks of a peer) to this device's profile
     * image file.
     */
    public void saveProfileImage(String encodedImage) {
        try (FileOutputStream out = new FileOutputStream(getProfileImageFile())) {
            // The fields change only after the write succeeds. On IOException they keep their old
            // values.
            out.write(Base64.decode(encodedImage, Base64.NO_WRAP));
            encodedProfileImage = encodedImage;
            profileImageCheckSum = Utils.calcSha256(encodedImage);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isConnected() {
        // Computed on every call from the live connection map, never stored.
        return ConnectionMapping.getInstance().getConnection(uuid) != null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends NetworkedState> T getState() {
        // Unchecked: the caller's T must be DeviceStates or a supertype of it, or the cast fails
        // at the call site.
        return (T) (isConnected() ? DeviceStates.CONNECTED : DeviceStates.OFFLINE);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Device device = (Device) o;

        // Only uuid counts, so id and other fields are ignored. Two devices without a uuid are
        // equal.
        return uuid != null ? uuid.equals(device.uuid) : device.uuid == null;
    }

    @Override
    public int hashCode() {
        // Uses uuid alone, matching equals, so Devices work as hash keys.
        return uuid != null ? uuid.hashCode() : 0;
    }

    /** Orders devices by name, ignoring case; devices without a name come first. */
    public static class DeviceNameComparator implements Comparator<Device> {
        @Override
        public int compare(Device d1, Device d2) {
            // A missing name is compared as "", which sorts before any other name.
            String n1 = d1.getName() == null ? "" : d1.getName();
            String n2 = d2.getName() == null ? "" : d2.getName();
            return n1.compareToIgnoreCase(n2);
        }
    }
}
