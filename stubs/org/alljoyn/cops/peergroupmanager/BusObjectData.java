// Stand-in for AllJoyn's peer group manager BusObjectData (not served by any registry): a bus
// object and the path that peers call it at, through the bus stand-in in stubs/.
package org.alljoyn.cops.peergroupmanager;

import org.alljoyn.bus.BusObject;

public class BusObjectData {
    final BusObject busObject;
    final String objectPath;

    public BusObjectData(BusObject busObject, String objectPath) {
        this.busObject = busObject;
        this.objectPath = objectPath;
    }
}
