/*
 * Tears down the group this device hosts, but only in sending mode and while the manager reports a
 * hosted group. It then records the status and clears all connections.
 */
package com.allaza.quabefen.network.groupmanagement.commands;

import android.os.Bundle;
import android.util.Log;

import com.allaza.quabefen.data.DataManager;
import com.allaza.quabefen.network.ConnectionMapping;
import com.allaza.quabefen.network.groupmanagement.GroupManagerHandler;

import org.alljoyn.bus.Status;

public class DestroyGroupCommand extends GroupManagerCommand {

    public DestroyGroupCommand(GroupManagerHandler groupManagerHandler){
        super(groupManagerHandler);
    }

    @Override
    public void execute(Bundle data) {
        if(ConnectionMapping.getInstance().isSendingMode() && getGroupManagerHandler().isGroupHost()) {
            // The group name comes from DataManager rather than from the manager's hosted-group
            // list.
            String ownGroupName = DataManager.getInstance().getOwnTimestampedGroupName();
            Status status = getGroupManagerHandler().getPeerGroupManager().destroyGroup(ownGroupName);
            ConnectionMapping.getInstance().destroyOwnGroup(status);
            ConnectionMapping.getInstance().clearConnections();

            Log.d("AS_Network", "destroy group " + ownGroupName + " with status " + status);
        }
    }
}
