/*
 * Declares the AllJoyn bus interface that peers call on each other: device name, UUID and type,
 * the profile picture's change time, hash and chunked contents, the transfer handshake (request,
 * accept, decline, finish, cancel) and a heartbeat. Peers must use the same interface name for
 * their proxies to match.
 */
package com.allaza.quabefen.network.remoteinterface;

import org.alljoyn.bus.BusException;
import org.alljoyn.bus.annotation.BusInterface;
import org.alljoyn.bus.annotation.BusMethod;

@BusInterface(name = "org.alljoyn.bus.NetworkObject")
public interface NetworkObjectProxy {
    @BusMethod
    String deviceName() throws BusException;

    @BusMethod
    String deviceUUID() throws BusException;


    @BusMethod
    String deviceType() throws BusException;

    @BusMethod
    String lastProfilePictureChange() throws BusException;

    @BusMethod
    int numberOfProfileImageChunks() throws BusException;

    @BusMethod
    String profileImageChunkAtIndex(int index) throws BusException;

    /**
     * In the D-Bus style signature, three strings come before an array of structs of string,
     * uint64, int32 and string, so FileInfo must marshal as exactly those four fields in that
     * order; the reply is one boolean.
     */
    @BusMethod(replySignature = "b", signature = "sssa(stis)")
    boolean requestTransmission(String deviceUUID, String transferUnitName, String transferUnitHash, FileInfo[] files) throws BusException;

    /**
     * Two strings and then an array of strings, with a boolean reply.
     */
    @BusMethod(replySignature = "b", signature = "ssas")
    boolean acceptTransmission(String deviceUUID, String transferUnitHash, String[] filesAcceptedForSuperDrop) throws BusException;

    @BusMethod
    boolean declineTransmission(String deviceUUID, String transferUnitHash) throws BusException;

    @BusMethod
    boolean transmissionFinished(String deviceUUID, String transferUnitHash) throws BusException;

    @BusMethod
    boolean cancelTransmission(String deviceUUID, String transferUnitHash) throws BusException;

    @BusMethod
    boolean heartbeat();

    @BusMethod
    String profileImageHash();
}
