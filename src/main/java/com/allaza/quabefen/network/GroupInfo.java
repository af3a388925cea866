/*
 * A mutable record of one group: its name, a peer id (null for the own group created by
 * ConnectionMapping), and the AllJoyn Status of the last operation on it. Equality and hashCode
 * use only the group name, so instances with the same name but a different peer or status are
 * equal. Calling setGroupName on an instance already in a hash-based collection changes its hash.
 */
package com.allaza.quabefen.network;

import org.alljoyn.bus.Status;

public class GroupInfo {

    private Status status;
    private String peerId;
    private String groupName;

    public GroupInfo(String groupName, String peerId, Status status) {
        this.peerId = peerId;
        this.status = status;
        this.groupName = groupName;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getPeerId() {
        return peerId;
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String name) {
        this.groupName = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GroupInfo groupInfo = (GroupInfo) o;

        return groupName.equals(groupInfo.groupName);
    }

    @Override
    public int hashCode() {
        return groupName.hashCode();
    }
}
