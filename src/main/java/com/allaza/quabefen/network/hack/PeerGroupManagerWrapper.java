/*
 * Reaches into a PeerGroupManager through reflection to read its declared bus field and call its
 * declared getSessionId(String) method. One ReflectionHelper, bound to the manager at
 * construction, does both lookups, and any failure to find or invoke them surfaces as
 * ReflectionException.
 */
package com.allaza.quabefen.network.hack;

import com.allaza.quabefen.utils.ReflectionException;
import com.allaza.quabefen.utils.ReflectionHelper;

import java.lang.reflect.Method;

import org.alljoyn.bus.BusAttachment;
import org.alljoyn.cops.peergroupmanager.PeerGroupManager;

public class PeerGroupManagerWrapper {
    private PeerGroupManager peerGroupManager;
    private ReflectionHelper helper;

    public PeerGroupManagerWrapper(PeerGroupManager peerGroupManager) {
        super();
        helper = new ReflectionHelper(peerGroupManager);
        this.peerGroupManager = peerGroupManager;
    }

    public BusAttachment getBus() throws ReflectionException {
        return helper.readField("bus");
    }

    public int getSessionId(String groupName) throws ReflectionException {
        // The method is looked up again on each call, matched by name and the exact parameter type
        // String; the returned Integer is unboxed into the int result.
        Method method = helper.prepareMethod("getSessionId", String.class);
        return (Integer) helper.callMethod(method, groupName);
    }

}
