// Stand-in for AllJoyn's org.alljoyn.bus.BusObject (not served by any registry): marks an object
// whose methods peers call through the bus stand-in in stubs/.
package org.alljoyn.bus;

public interface BusObject {
}
