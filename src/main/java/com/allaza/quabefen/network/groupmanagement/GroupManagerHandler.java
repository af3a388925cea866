/*
 * Coordinates this device's peer groups. initGroupManager builds an AllJoyn PeerGroupManager that
 * exports a RemoteDevice under "/FileTransfer", wires a GroupListener back to this handler, and
 * registers one command per EVENT. Public request methods such as joinGroup or addPeer only pack
 * their arguments into a Bundle and post a Message. handleMessage later looks up the command for
 * the message's event and runs it on this handler's looper thread, so commands execute one at a
 * time in posting order. Connection state shared between commands lives in the ConnectionMapping
 * singleton.
 */
package com.allaza.quabefen.network.groupmanagement;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import quabefen.allaza.at.quabefen.db.Device;

import com.allaza.quabefen.network.QuabeFenGroupMgmt;
import com.allaza.quabefen.network.Command;
import com.allaza.quabefen.network.ConnectionMapping;
import com.allaza.quabefen.network.EVENT;
import com.allaza.quabefen.network.filetransfer.FileManagerHandler;
import com.allaza.quabefen.network.groupmanagement.commands.AddPeerCommand;
import com.allaza.quabefen.network.groupmanagement.commands.CreateGroupCommand;
import com.allaza.quabefen.network.groupmanagement.commands.DestroyGroupCommand;
import com.allaza.quabefen.network.groupmanagement.commands.JoinGroupCommand;
import com.allaza.quabefen.network.groupmanagement.commands.LeaveGroupsCommand;
import com.allaza.quabefen.network.groupmanagement.commands.RemoveGroupCommand;
import com.allaza.quabefen.network.groupmanagement.commands.RemovePeerCommand;
import com.allaza.quabefen.network.groupmanagement.commands.UpdateProfileImageCommand;
import com.allaza.quabefen.network.hack.PeerGroupManagerWrapper;
import com.allaza.quabefen.network.remoteinterface.RemoteDevice;
import com.allaza.quabefen.utils.Constants;
import com.allaza.quabefen.utils.ReflectionException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alljoyn.bus.BusAttachment;
import org.alljoyn.bus.Status;
import org.alljoyn.cops.peergroupmanager.BusObjectData;
import org.alljoyn.cops.peergroupmanager.PeerGroupManager;

public class GroupManagerHandler extends Handler implements QuabeFenGroupMgmt {


    /**
     * Replaced on every initGroupManager call; commands reach it through getPeerGroupManager, so
     * they use whichever instance is current.
     */
    private PeerGroupManager groupManager;
    private GroupListener groupListener;

    /**
     * Maps each event to the command that handles it; it is empty until initGroupManager fills it,
     * so handleMessage finds no command before that.
     */
    private Map<EVENT, Command> groupCommands;

    private static final String GROUP_NAME = "GROUP_NAME";
    private static final String PEER_ID = "PEER_ID";

    /**
     * One-shot flag read by CreateGroupCommand: when set, the next group creation clears it and
     * disconnects the bus.
     */
    private boolean refreshServiceMode = false;


    /**
     * Messages sent to this handler are processed on the given looper's thread.
     */
    public GroupManagerHandler(Looper looper){
        super(looper);
        groupCommands = new HashMap<EVENT, Command>();
    }

    /**
     * The listener is created before the manager that will call it, and its back reference is set
     * right after, so its callbacks can forward to this handler. Calling this again, as
     * refreshGroupManager does, builds a fresh manager, and the put calls in initGroupCommands
     * replace the earlier command instances.
     */
    public void initGroupManager(FileManagerHandler fileManager) {
        RemoteDevice implementation = new RemoteDevice(fileManager);

        ArrayList<BusObjectData> busObjects = new ArrayList<BusObjectData>();
        busObjects.add(new BusObjectData(implementation, "/FileTransfer"));

        groupListener = new GroupListener();
        groupManager = new PeerGroupManager("QuabeFen", groupListener, busObjects);
        groupListener.setPeerGroupManager(this);
        groupManager.registerSignalHandlers(this);

        initGroupCommands();
    }

    private void initGroupCommands() {
        groupCommands.put(EVENT.JOIN_GROUP, new JoinGroupCommand(this));
        groupCommands.put(EVENT.REMOVE_GROUP, new RemoveGroupCommand(this));
        groupCommands.put(EVENT.CREATE_GROUP, new CreateGroupCommand(this));
        groupCommands.put(EVENT.DESTROY_GROUP, new DestroyGroupCommand(this));
        groupCommands.put(EVENT.LEAVE_GROUPS, new LeaveGroupsCommand(this));
        groupCommands.put(EVENT.ADD_PEER, new AddPeerCommand(this));
        groupCommands.put(EVENT.REMOVE_PEER, new RemovePeerCommand(this));
        groupCommands.put(EVENT.UPDATE_PROFILE_IMAGE, new UpdateProfileImageCommand(this));

    }


    /**
     * Clears the own-group and connection records in ConnectionMapping first, then disconnects the
     * bus taken from the wrapper. If getBus throws a ReflectionException it is only logged, and
     * the mapping changes already made stay in place.
     */
    public void disconnect(){
        PeerGroupManagerWrapper gmw = new PeerGroupManagerWrapper(groupManager);

        try{
            ConnectionMapping.getInstance().destroyOwnGroup(Status.OK);
            ConnectionMapping.getInstance().clearConnections();

            BusAttachment bus = gmw.getBus();
            bus.disconnect();
        } catch(ReflectionException e) {
            Log.d("AS_Network", e.toString());
        }

    }


    /**
     * Linear scan over listJoinedGroups using equals; returns false for any name not joined.
     */
    private boolean isMemberOfGroup(String groupName) {
        for (String g : groupManager.listJoinedGroups()){
            if (g.equals(groupName)){
                return true;
            }
        }
        return false;

    }

    public PeerGroupManager getPeerGroupManager() {
        return groupManager;
    }

    /**
     * A new wrapper around the current manager is built on each call.
     */
    public PeerGroupManagerWrapper getPeerGroupManagerWrapper(){
        return new PeerGroupManagerWrapper(groupManager);
    }

    /**
     * Hosting means the manager reports at least one hosted group; a null list counts as not
     * hosting.
     */
    public boolean isGroupHost(){
        List<String> hostedGroups = groupManager.listHostedGroups();
        return hostedGroups != null && !hostedGroups.isEmpty();

    }

    private Command getCommand(EVENT event){
        return groupCommands.get(event);
    }


    @Override
    public void handleMessage(Message msg) {
        // msg.what is used as an index into EVENT.values(), so the right command is found only
        // when the event's getValue() equals its ordinal. A what outside the array throws
        // ArrayIndexOutOfBoundsException, and an event with no registered command is ignored.
        Command cmd = getCommand(EVENT.values()[msg.what]);
        if(cmd != null) {
            cmd.execute(msg.getData());
        }

    }

    @Override
    public void createGroup(){
        // Requests like this only queue a message; the group is created later, when handleMessage
        // runs the command, so the result is not known on return.
        Message msg = obtainMessage(EVENT.CREATE_GROUP.getValue());
        sendMessage(msg);
    }

    @Override
    public void destroyGroup(){
        Message msg = obtainMessage(EVENT.DESTROY_GROUP.getValue());
        sendMessage(msg);
    }

    public void leaveGroups(){
        Message msg = obtainMessage(EVENT.LEAVE_GROUPS.getValue());
        sendMessage(msg);
    }

    /**
     * The name travels under Constants.GROUP_NAME, the key that JoinGroupCommand and
     * RemoveGroupCommand read.
     */
    public void joinGroup(String groupName){
        Message msg = obtainMessage(EVENT.JOIN_GROUP.getValue());
        Bundle b = new Bundle();
        b.putString(Constants.GROUP_NAME, groupName);
        msg.setData(b);
        sendMessage(msg);
    }

    public void removeGroup(String groupName){
        Message msg = obtainMessage(EVENT.REMOVE_GROUP.getValue());
        Bundle b = new Bundle();
        b.putString(Constants.GROUP_NAME, groupName);
        msg.setData(b);
        sendMessage(msg);
    }

    /**
     * The peer id and group name travel in the bundle under this class's own keys.
     */
    public void addPeer(String peerId, String groupName){
        Message msg = obtainMessage(EVENT.ADD_PEER.getValue());
        Bundle b = new Bundle();
        b.putString(GROUP_NAME, groupName);
        b.putString(PEER_ID, peerId);
        b.putString(GROUP_NAME, groupName);
        msg.setData(b);
        sendMessage(msg);
    }

    public void removePeer(String peerId, String groupName){
        Message msg = obtainMessage(EVENT.REMOVE_PEER.getValue());
        Bundle b = new Bundle();
        b.putString(GROUP_NAME, groupName);
        b.putString(PEER_ID, peerId);
        b.putString(GROUP_NAME, groupName);
        msg.setData(b);
        sendMessage(msg);
    }

    public void updateProfileImageAsync(Device d){
        // The device is also attached as msg.obj, but the command looks it up again by the UUID in
        // the bundle.
        Message msg = obtainMessage(EVENT.UPDATE_PROFILE_IMAGE.getValue(), d);
        Bundle b = new Bundle();
        b.putString("DEVICE_UUID", d.getUuid());
        msg.setData(b);
        sendMessage(msg);
    }

    @Override
    public boolean isSendingMode() {
        return ConnectionMapping.getInstance().isSendingMode();
    }

    /**
     * Tears down the bus connection, then builds a new manager, listener and command set from
     * scratch.
     */
    public void refreshGroupManager(FileManagerHandler fileManagerHandler) {
        disconnect();
        initGroupManager(fileManagerHandler);
    }

    public boolean isRefreshServiceMode() {
        return refreshServiceMode;
    }

    public void setRefreshServiceMode(boolean mode) {
        refreshServiceMode = mode;
    }
}
