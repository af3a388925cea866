/*
 * Keeps a connected peer's profile image current. It finds the peer's connection by device UUID
 * and asks the remote "/FileTransfer" object when its picture last changed. It downloads the image
 * in chunks only if that date is newer than the stored one. The image is saved only when its
 * SHA-256 matches the hash the peer reports, and the new date is then stored on the device.
 */
package com.allaza.quabefen.network.groupmanagement.commands;

import android.os.Bundle;
import android.util.Log;

import quabefen.allaza.at.quabefen.db.Device;

import com.allaza.quabefen.data.DataManager;
import com.allaza.quabefen.network.Connection;
import com.allaza.quabefen.network.ConnectionMapping;
import com.allaza.quabefen.network.groupmanagement.GroupManagerHandler;
import com.allaza.quabefen.network.remoteinterface.NetworkObjectProxy;
import com.allaza.quabefen.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.alljoyn.bus.BusException;

public class UpdateProfileImageCommand extends GroupManagerCommand {


    public UpdateProfileImageCommand(GroupManagerHandler groupManagerHandler){
        super(groupManagerHandler);
    }

    @Override
    public void execute(Bundle data) {
        final String uuid = data.getString("DEVICE_UUID");
        final Device d = DataManager.getInstance().getDevice(uuid);
        Connection c = ConnectionMapping.getInstance().getConnection(d.getUuid());
        final NetworkObjectProxy proxy;
        // Without a connection for the device, no proxy is fetched and nothing changes.
        if(c != null) {
            proxy = getGroupManagerHandler().getPeerGroupManager().getRemoteObjectInterface(c.getPeerId(),
                    c.getGroupName(), "/FileTransfer", NetworkObjectProxy.class);
            updateProfileImage(proxy, d);
        }

    }

    /**
     * Remote change dates must match this pattern to parse; the formatter is shared by all
     * instances.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private void updateProfileImage(NetworkObjectProxy proxy, Device d) {
        try {
            String lastImgChange = proxy.lastProfilePictureChange();
            if(lastImgChange != null && !lastImgChange.isEmpty()) {
                try {
                    Date newDate = sdf.parse(lastImgChange);
                    // Downloads when no local date is stored or the local one is strictly earlier;
                    // an equal date counts as current.
                    if (lastImgChange.isEmpty() || d.getLastPictureChange() == null || d.getLastPictureChange().before(newDate)) {
                        setProfileImageUpdateChangeDate(proxy, d, newDate);
                    }

                } catch (ParseException e) {
                    Log.d("AS_Data", e.getMessage());
                    e.printStackTrace();
                }
            }
        } catch (BusException e) {
            Log.e("AS_Network", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The image is fetched before the date is stored, so a BusException during download keeps the
     * old date and the next update tries again.
     */
    private void setProfileImageUpdateChangeDate(NetworkObjectProxy proxy, Device d, Date newDate) throws BusException {
        getAndStoreProfileImage(proxy, d);
        d.setLastPictureChange(newDate);
        DataManager.getInstance().updateDevice(d);
    }

    private void getAndStoreProfileImage(NetworkObjectProxy proxy, Device d) throws BusException {
        int chunks = proxy.numberOfProfileImageChunks();
        String imgChecksum = proxy.profileImageHash();
        // Chunks are requested by index from 0 to chunks-1 and joined in that order; 3 chunks
        // means indexes 0, 1 and 2. A count of 0 or less fetches nothing.
        if(chunks > 0) {
            StringBuilder imgString = new StringBuilder();
            for (int i = 0; i < chunks; i++) {
                imgString.append(proxy.profileImageChunkAtIndex(i));
            }
            String localChecksum = Utils.calcSha256(imgString.toString());
            if(localChecksum.equals(imgChecksum)){
                d.saveProfileImage(imgString.toString());
            }
        }
    }
}
