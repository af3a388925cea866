// Stand-in for AllJoyn's file transfer OfferReceivedListener (not served by any registry): decides on a file that a peer offers.
package org.alljoyn.cops.filetransfer.listener;

import org.alljoyn.cops.filetransfer.data.FileDescriptor;

public interface OfferReceivedListener {
    boolean acceptOfferedFile(FileDescriptor file, String peerId);
}
