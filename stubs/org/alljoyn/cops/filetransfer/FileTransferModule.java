// Stand-in for AllJoyn's FileTransferModule (not served by any registry). A module serves one
// session of a BusAttachment of the bus stand-in in stubs/. An offer carries the file's name, id
// and size to the peer's module of the same session, whose OfferReceivedListener decides; on yes
// the bytes stream in chunks, both sides' ProgressDescriptors advance, and the file is saved under
// its name in the public download folder, after which the receiver's FileCompletedListener is
// told. A cancel on either side stops the stream, tells the other side and drops the part file.
// The system property "alljoyn.filetransfer.chunkDelayMs" slows the stream down, as a slow link
// would (default: as fast as the loopback allows).
package org.alljoyn.cops.filetransfer;

import android.os.Environment;

import org.alljoyn.bus.BusAttachment;
import org.alljoyn.bus.BusException;
import org.alljoyn.bus.Status;
import org.alljoyn.cops.filetransfer.data.FileDescriptor;
import org.alljoyn.cops.filetransfer.data.ProgressDescriptor;
import org.alljoyn.cops.filetransfer.listener.FileCompletedListener;
import org.alljoyn.cops.filetransfer.listener.OfferReceivedListener;
import org.alljoyn.cops.filetransfer.listener.UnannouncedFileRequestListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;

public class FileTransferModule {

    private static final int CHUNK_SIZE = 64 * 1024;
    private static final long CHUNK_TIMEOUT_MS = 30000;

    private final BusAttachment bus;
    private final String offerKind;
    private final String dataKind;
    private final String cancelKind;
    private OfferReceivedListener offerReceivedListener;
    private FileCompletedListener fileCompletedListener;

    private final List<FileDescriptor> offeredFiles = new CopyOnWriteArrayList<FileDescriptor>();
    private final List<ProgressDescriptor> sendingProgress = new CopyOnWriteArrayList<ProgressDescriptor>();
    private final List<ProgressDescriptor> receiveProgress = new CopyOnWriteArrayList<ProgressDescriptor>();
    private final Map<String, Receiving> receiving = new ConcurrentHashMap<String, Receiving>();

    /** A file being received: its descriptor, part file and progress. */
    private static class Receiving {
        String name;
        String sender;
        File part;
        OutputStream out;
        ProgressDescriptor progress;
    }

    public FileTransferModule(BusAttachment bus, int sessionId) {
        this.bus = bus;
        offerKind = "ft.offer." + sessionId;
        dataKind = "ft.data." + sessionId;
        cancelKind = "ft.cancel." + sessionId;
        bus.setHandler(offerKind, new BusAttachment.Handler() {
            @Override
            public Object handle(String sender, Object[] args) throws Exception {
                return onOffer(sender, (String) args[0], (byte[]) args[1], (Integer) args[2]);
            }
        });
        bus.setHandler(dataKind, new BusAttachment.Handler() {
            @Override
            public Object handle(String sender, Object[] args) throws Exception {
                return onData((byte[]) args[0], (byte[]) args[1]);
            }
        });
        bus.setHandler(cancelKind, new BusAttachment.Handler() {
            @Override
            public Object handle(String sender, Object[] args) {
                byte[] fileId = (byte[]) args[0];
                ProgressDescriptor sent = find(sendingProgress, fileId);
                if (sent != null) {
                    sent.state = ProgressDescriptor.State.CANCELLED;
                }
                dropReceiving(fileId);
                return null;
            }
        });
    }

    public void setOfferReceivedListener(OfferReceivedListener listener) {
        offerReceivedListener = listener;
    }

    public void setFileCompletedListener(FileCompletedListener listener) {
        fileCompletedListener = listener;
    }

    /** Every request of this app's peers goes through an offer, so this listener is never asked. */
    public void setUnannouncedFileRequestListener(UnannouncedFileRequestListener listener) {
    }

    /** Stops serving the session; running sends and receives are cancelled. */
    public void uninitialize() {
        bus.removeHandler(offerKind);
        bus.removeHandler(dataKind);
        bus.removeHandler(cancelKind);
        for (ProgressDescriptor p : sendingProgress) {
            cancelSendingFile(p.fileID);
        }
        for (ProgressDescriptor p : receiveProgress) {
            cancelReceivingFile(p.fileID);
        }
    }

    public List<FileDescriptor> getOfferedLocalFiles() {
        return new ArrayList<FileDescriptor>(offeredFiles);
    }

    public List<ProgressDescriptor> getSendingProgressList() {
        return new ArrayList<ProgressDescriptor>(sendingProgress);
    }

    public List<ProgressDescriptor> getReceiveProgressList() {
        return new ArrayList<ProgressDescriptor>(receiveProgress);
    }

    /**
     * Offers the file to the peer and, once it accepts, streams it in the background.
     *
     * @return 0 when the peer accepted, else the error code of the refusal or timeout
     */
    public int offerFileToPeer(final String peerId, String path, int timeoutMs) {
        final File file = new File(path);
        if (!file.isFile()) {
            return Status.FAIL.getErrorCode();
        }
        final FileDescriptor fd = descriptor(file.getName(), newFileId(), (int) file.length());
        offeredFiles.add(fd);
        try {
            if (!Boolean.TRUE.equals(bus.call(peerId, offerKind, timeoutMs, fd.filename, fd.fileID, fd.size))) {
                return Status.REJECTED.getErrorCode();
            }
        } catch (BusException e) {
            return (e.getCause() instanceof TimeoutException ? Status.TIMEOUT : Status.FAIL).getErrorCode();
        }
        final ProgressDescriptor progress = new ProgressDescriptor();
        progress.fileID = fd.fileID;
        sendingProgress.add(progress);
        new Thread("ft-send-" + fd.filename) {
            @Override
            public void run() {
                stream(peerId, file, progress);
            }
        }.start();
        return Status.OK.getErrorCode();
    }

    private void stream(String peerId, File file, ProgressDescriptor progress) {
        long chunkDelayMs = Long.getLong("alljoyn.filetransfer.chunkDelayMs", 0);
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[CHUNK_SIZE];
            int count;
            while (progress.state == ProgressDescriptor.State.IN_PROGRESS) {
                count = in.read(buffer);
                byte[] chunk = count < 0 ? new byte[0] : Arrays.copyOf(buffer, count);
                // an empty chunk ends the file
                if (!Boolean.TRUE.equals(bus.call(peerId, dataKind, CHUNK_TIMEOUT_MS, progress.fileID, chunk))) {
                    progress.state = ProgressDescriptor.State.CANCELLED;
                } else if (count < 0) {
                    progress.state = ProgressDescriptor.State.DONE;
                } else {
                    progress.bytesTransferred += count;
                    Thread.sleep(chunkDelayMs);
                }
            }
        } catch (IOException | BusException | InterruptedException e) {
            progress.state = ProgressDescriptor.State.CANCELLED;
        }
        if (progress.state == ProgressDescriptor.State.CANCELLED) {
            try {
                bus.call(peerId, cancelKind, CHUNK_TIMEOUT_MS, progress.fileID);
            } catch (BusException ignored) {
            }
        }
    }

    /** @return 0 when a file of this id was being sent */
    public int cancelSendingFile(final byte[] fileId) {
        ProgressDescriptor progress = find(sendingProgress, fileId);
        if (progress == null) {
            return Status.FAIL.getErrorCode();
        }
        if (progress.state == ProgressDescriptor.State.IN_PROGRESS) {
            progress.state = ProgressDescriptor.State.CANCELLED;
        }
        return Status.OK.getErrorCode();
    }

    /** @return 0 when a file of this id was being received; the sender is told */
    public int cancelReceivingFile(final byte[] fileId) {
        final Receiving r = dropReceiving(fileId);
        if (r == null) {
            return Status.FAIL.getErrorCode();
        }
        new Thread("ft-cancel") {
            @Override
            public void run() {
                try {
                    bus.call(r.sender, cancelKind, CHUNK_TIMEOUT_MS, fileId);
                } catch (BusException ignored) {
                }
            }
        }.start();
        return Status.OK.getErrorCode();
    }

    private boolean onOffer(String sender, String name, byte[] fileId, int size) throws IOException {
        OfferReceivedListener listener = offerReceivedListener;
        if (listener == null || !listener.acceptOfferedFile(descriptor(name, fileId, size), sender)) {
            return false;
        }
        Receiving r = new Receiving();
        r.name = name;
        r.sender = sender;
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        r.part = new File(downloads, name + ".part");
        r.out = new FileOutputStream(r.part);
        r.progress = new ProgressDescriptor();
        r.progress.fileID = fileId;
        receiving.put(key(fileId), r);
        receiveProgress.add(r.progress);
        return true;
    }

    /** @return false when the file is no longer received, which stops the sender */
    private boolean onData(byte[] fileId, byte[] chunk) throws IOException {
        Receiving r = receiving.get(key(fileId));
        if (r == null) {
            return false;
        }
        synchronized (r) {
            if (chunk.length > 0) {
                r.out.write(chunk);
                r.progress.bytesTransferred += chunk.length;
                return true;
            }
            r.out.close();
            receiving.remove(key(fileId));
            File target = new File(r.part.getParentFile(), r.name);
            target.delete();
            boolean saved = r.part.renameTo(target);
            r.progress.state = ProgressDescriptor.State.DONE;
            FileCompletedListener listener = fileCompletedListener;
            if (listener != null) {
                listener.fileCompleted(r.name, saved ? Status.OK.getErrorCode() : Status.FAIL.getErrorCode());
            }
            return true;
        }
    }

    private Receiving dropReceiving(byte[] fileId) {
        Receiving r = receiving.remove(key(fileId));
        if (r != null) {
            synchronized (r) {
                r.progress.state = ProgressDescriptor.State.CANCELLED;
                try {
                    r.out.close();
                } catch (IOException ignored) {
                }
                r.part.delete();
            }
        }
        return r;
    }

    private static FileDescriptor descriptor(String name, byte[] fileId, int size) {
        FileDescriptor fd = new FileDescriptor();
        fd.filename = name;
        fd.fileID = fileId;
        fd.size = size;
        return fd;
    }

    private static ProgressDescriptor find(List<ProgressDescriptor> list, byte[] fileId) {
        for (ProgressDescriptor p : list) {
            if (Arrays.equals(p.fileID, fileId)) {
                return p;
            }
        }
        return null;
    }

    private static String key(byte[] fileId) {
        return new String(fileId, StandardCharsets.ISO_8859_1);
    }

    private static byte[] newFileId() {
        UUID id = UUID.randomUUID();
        return ByteBuffer.allocate(16).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits()).array();
    }
}
