// Stand-in for AllJoyn's org.alljoyn.bus.BusException (not served by any registry): a remote
// call of the bus stand-in in stubs/ that failed.
package org.alljoyn.bus;

public class BusException extends Exception {

    public BusException(String message) {
        super(message);
    }

    public BusException(String message, Throwable cause) {
        super(message, cause);
    }
}
