package com.allaza.quabefen.network;

import quabefen.allaza.at.quabefen.db.Device;
import quabefen.allaza.at.quabefen.db.Transfer;
import quabefen.allaza.at.quabefen.db.TransferUnit;
import quabefen.allaza.at.quabefen.db.Transmittable;
import quabefen.allaza.at.filebrowser.TypedFile;

import com.allaza.quabefen.network.backendinterfaces.transfer.ShareCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * File transfer operations of the share service; NetworkService forwards each call to its
 * file-sharing handler thread.
 */
public interface QuabeFenFileMgmt {

    /**
     * Requests a transmission for the given files and receivers
     *
     * @param files    A list of files to transmit
     * @param receivers A list of receivers
     * @param callback A shareCallback which will be notified of the request status
     */
    void requestTransmission(List<TypedFile> files, ArrayList<Device> receivers, ShareCallback callback);

    /**
     * Accept an incoming Transmission Request and thereby start transmissions
     *
     * @param transfer The transfer to be accepted
     * @param units   A list of transmittables which are accepted by the user
     */
    void acceptTransmissionRequest(Transfer transfer, List<Transmittable> units);

    /**
     * Declines a transfer
     *
     * @param transfer The transfer to be declined
     */
    void declineTransmissionRequest(Transfer transfer);

    /**
     * Cancels a transmission
     *
     * @param tu The TransferUnit for which the transmission shall stop
     */
    void cancelTransmission(TransferUnit tu);

    /**
     * Cancels a transfer and all related transfer units
     *
     * @param transfer The transfer to be canceled
     */
    void cancelTransmission(Transfer transfer);

    /**
     * Cancels all outgoing transfers
     */
    void cancelOutgoingTransfers();

    /**
     * Cancels an incoming transfer
     */
    void cancelIncomingTransfer(Transfer transfer);

}
