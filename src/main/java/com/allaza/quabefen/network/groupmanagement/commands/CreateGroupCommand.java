/*
 * Makes this device host a new group when it hosts none. It takes a fresh timestamped name, drops
 * existing joins and connections, creates the group and records the status in ConnectionMapping.
 */
package com.allaza.quabefen.network.groupmanagement.commands;

import android.os.Bundle;
import android.util.Log;

import com.allaza.quabefen.data.DataManager;
import com.allaza.quabefen.network.ConnectionMapping;
import com.allaza.quabefen.network.groupmanagement.GroupManagerHandler;

import org.alljoyn.bus.Status;

public class CreateGroupCommand extends GroupManagerCommand {

    public CreateGroupCommand(GroupManagerHandler groupManagerHandler){
        super(groupManagerHandler);
    }

    @Override
    public void execute(Bundle data) {
        if(!getGroupManagerHandler().isGroupHost()) {
            String ownGroupName = DataManager.getInstance().reinitOwnTimeStampedGroupName();

            // leaveGroups only queues a message, so the joined groups are actually left after this
            // command returns, once the new group already exists.
            getGroupManagerHandler().leaveGroups();
            ConnectionMapping.getInstance().clearConnections();
            Status status = getGroupManagerHandler().getPeerGroupManager().createGroup(ownGroupName);
            ConnectionMapping.getInstance().setOwnGroup(ownGroupName, status);

            Log.d("AS_Network", "create group " + ownGroupName + " with status " + status);

            // Refresh mode is consumed here: it is cleared before disconnecting, so it triggers
            // only once.
            if (getGroupManagerHandler().isRefreshServiceMode()) {
                getGroupManagerHandler().setRefreshServiceMode(false);
                getGroupManagerHandler().disconnect();
            }
        }
    }

}
