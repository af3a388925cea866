package com.allaza.quabefen.network.backendinterfaces.networkedentities;

import quabefen.allaza.at.quabefen.db.Device;
import quabefen.allaza.at.quabefen.db.Transfer;

import com.allaza.quabefen.network.backendinterfaces.exception.FileReceiverException;

/**
 * Receiving-side view of a Device; accept and deny only reject a null transfer and keep no state
 * of their own.
 */
public class DeviceServer extends Device
{
    /**
     * this method is called by the upper API when it decides to
     * accept a Transfer request.
     * 
     * currently it only validates the passed transfer.
     * 
     * @param transfer the Transfer that the upper API accepted
     * 
     * @throws FileReceiverException if the passed Transfer is null
     */
    public void accept(Transfer transfer) throws FileReceiverException
    {
        if(transfer == null)
            throw new FileReceiverException("can not call accept with transfer object = null");
    }
    
    /**
     * this method is called by the upper API when it decides to
     * deny a Transfer request.
     * 
     * currently it only validates the passed transfer.
     * 
     * @param transfer the Transfer that the upper API denied
     *
     * @throws FileReceiverException if the passed Transfer is null
     */
    public void deny(Transfer transfer) throws FileReceiverException
    {
        // The null message here names accept, though this is deny; callers matching on the text
        // see the same string from both.
        if(transfer == null)
            throw new FileReceiverException("can not call accept with transfer object = null");
    }

    /**
     * intended to deny all active Transfers of this device; currently does nothing.
     */
    public void denyAllTransfers()
    {
    }
}
