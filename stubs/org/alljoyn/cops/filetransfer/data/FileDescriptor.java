// Stand-in for AllJoyn's file transfer FileDescriptor (not served by any registry): a file that
// the file transfer stand-in in stubs/ offers or receives.
package org.alljoyn.cops.filetransfer.data;

public class FileDescriptor {
    public String filename;
    public byte[] fileID;
    public int size;
}
