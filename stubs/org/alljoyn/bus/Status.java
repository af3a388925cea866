// Stand-in for AllJoyn's org.alljoyn.bus.Status (not served by any registry): the results the
// bus stand-in in stubs/ returns.
package org.alljoyn.bus;

public enum Status {
    OK(0),
    FAIL(1),
    TIMEOUT(2),
    REJECTED(3),
    NO_SUCH_GROUP(4),
    ALREADY_EXISTS(5);

    private final int errorCode;

    Status(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
