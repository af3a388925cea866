// Stand-in for AllJoyn's file transfer ProgressDescriptor (not served by any registry): how far
// the file transfer stand-in in stubs/ has sent or received a file.
package org.alljoyn.cops.filetransfer.data;

public class ProgressDescriptor {

    public enum State {
        IN_PROGRESS,
        DONE,
        CANCELLED
    }

    public byte[] fileID;
    public volatile int bytesTransferred;
    public volatile State state = State.IN_PROGRESS;
}
