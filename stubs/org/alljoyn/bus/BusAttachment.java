// Stand-in for AllJoyn's org.alljoyn.bus.BusAttachment (not served by any registry). One
// attachment is one peer of the bus: a server socket on the loopback address, whose port is part
// of the peer id, so peers on this machine reach each other by id. Messages are Java-serialized;
// each incoming request is served on its own thread and answered on the same connection.
package org.alljoyn.bus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

public class BusAttachment {

    /** Serves one kind of request; what it returns or throws goes back to the caller. */
    public interface Handler {
        Object handle(String fromPeerId, Object[] args) throws Exception;
    }

    /** Told when the last connection to a peer is gone. */
    public interface PeerLostListener {
        void peerLost(String peerId);
    }

    private final ServerSocket server;
    private final String uniqueName;
    private final Map<String, Handler> handlers = new ConcurrentHashMap<String, Handler>();
    private final Map<String, Link> links = new ConcurrentHashMap<String, Link>();
    private final List<Link> allLinks = new CopyOnWriteArrayList<Link>();
    private final List<PeerLostListener> peerLostListeners = new CopyOnWriteArrayList<PeerLostListener>();
    private final List<Runnable> disconnectListeners = new CopyOnWriteArrayList<Runnable>();
    private final Map<Long, Reply> pending = new ConcurrentHashMap<Long, Reply>();
    private final AtomicLong nextId = new AtomicLong();
    private volatile boolean connected = true;

    /**
     * AllJoyn's BusAttachment is built with an application name and joins the bus only through
     * connect(). This stub has no such step: it already accepts peers when the constructor
     * returns.
     */
    public BusAttachment() {
        try {
            server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new IllegalStateException("bus can't listen", e);
        }
        // In AllJoyn the bus assigns the unique name. Here it is made locally from the clock and
        // the listening port, and getLink parses the number after the last dot as the port to
        // dial.
        uniqueName = ":" + Long.toHexString(System.nanoTime()) + "." + server.getLocalPort();
        Thread acceptor = new Thread("bus-accept-" + uniqueName) {
            @Override
            public void run() {
                while (connected) {
                    try {
                        startLink(server.accept(), null);
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String getUniqueName() {
        return uniqueName;
    }

    /**
     * AllJoyn has peers call methods of registered BusObjects. This stub instead has them call
     * handlers stored under a plain kind string, and call() sends to such a kind.
     */
    public void setHandler(String kind, Handler handler) {
        handlers.put(kind, handler);
    }

    public void removeHandler(String kind) {
        handlers.remove(kind);
    }

    public void addPeerLostListener(PeerLostListener listener) {
        peerLostListeners.add(listener);
    }

    public void addDisconnectListener(Runnable listener) {
        disconnectListeners.add(listener);
    }

    /**
     * Sends a request to the peer and waits for its answer.
     *
     * @throws BusException when the peer can't be reached, doesn't answer in time or failed
     */
    public Object call(String peerId, String kind, long timeoutMs, Object... args) throws BusException {
        if (!connected) {
            throw new BusException("bus is disconnected");
        }
        long id = nextId.incrementAndGet();
        Reply reply = new Reply();
        pending.put(id, reply);
        try {
            getLink(peerId).send(new Object[]{"req", id, kind, args});
            return reply.await(timeoutMs);
        } catch (IOException e) {
            throw new BusException("peer " + peerId + " not reachable", e);
        } catch (TimeoutException e) {
            throw new BusException("peer " + peerId + " did not answer " + kind, e);
        } finally {
            pending.remove(id);
        }
    }

    /** Closes the socket and every connection; the peers see this peer go. */
    public void disconnect() {
        if (!connected) {
            return;
        }
        connected = false;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Link link : allLinks) {
            link.close();
        }
        for (Runnable listener : disconnectListeners) {
            listener.run();
        }
    }

    private Link getLink(String peerId) throws IOException {
        synchronized (links) {
            Link link = links.get(peerId);
            if (link == null) {
                int port = Integer.parseInt(peerId.substring(peerId.lastIndexOf('.') + 1));
                link = startLink(new Socket(InetAddress.getLoopbackAddress(), port), peerId);
            }
            return link;
        }
    }

    private Link startLink(Socket socket, String peerId) throws IOException {
        final Link link = new Link(socket, peerId);
        allLinks.add(link);
        if (peerId != null) {
            links.put(peerId, link);
        }
        link.send(new Object[]{"hello", uniqueName});
        Thread reader = new Thread("bus-link-" + uniqueName) {
            @Override
            public void run() {
                link.readLoop();
            }
        };
        reader.setDaemon(true);
        reader.start();
        return link;
    }

    private void serve(final Link link, final long id, final String kind, final Object[] args) {
        Thread worker = new Thread("bus-call-" + kind) {
            @Override
            public void run() {
                Object result = null;
                Throwable error = null;
                Handler handler = handlers.get(kind);
                try {
                    if (handler == null) {
                        throw new BusException("no handler for " + kind + " at " + uniqueName);
                    }
                    result = handler.handle(link.peerId, args);
                } catch (Throwable t) {
                    error = t;
                }
                try {
                    link.send(new Object[]{"rep", id, result, error});
                } catch (IOException e) {
                    link.close();
                }
            }
        };
        worker.setDaemon(true);
        worker.start();
    }

    /** One connection to a peer; the first message on it names the peer. */
    private class Link {
        private final Socket socket;
        private final ObjectOutputStream out;
        private volatile String peerId;

        Link(Socket socket, String peerId) throws IOException {
            this.socket = socket;
            this.peerId = peerId;
            out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            out.flush();
        }

        synchronized void send(Object[] message) throws IOException {
            out.writeObject(message);
            out.reset();
            out.flush();
        }

        void readLoop() {
            try {
                ObjectInputStream in = new LoaderObjectInputStream(new BufferedInputStream(socket.getInputStream()));
                while (true) {
                    Object[] message = (Object[]) in.readObject();
                    if ("hello".equals(message[0])) {
                        peerId = (String) message[1];
                        synchronized (links) {
                            if (!links.containsKey(peerId)) {
                                links.put(peerId, this);
                            }
                        }
                    } else if ("req".equals(message[0])) {
                        serve(this, (Long) message[1], (String) message[2], (Object[]) message[3]);
                    } else {
                        Reply reply = pending.get(message[1]);
                        if (reply != null) {
                            reply.complete(message[2], (Throwable) message[3]);
                        }
                    }
                }
            } catch (IOException | ClassNotFoundException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            if (!allLinks.remove(this) || peerId == null) {
                return;
            }
            boolean last;
            synchronized (links) {
                links.remove(peerId, this);
                last = true;
                for (Link other : allLinks) {
                    if (peerId.equals(other.peerId)) {
                        last = false;
                    }
                }
            }
            if (last && connected) {
                for (PeerLostListener listener : new ArrayList<PeerLostListener>(peerLostListeners)) {
                    listener.peerLost(peerId);
                }
            }
        }
    }

    private static class Reply {
        private Object result;
        private Throwable error;
        private boolean done;

        synchronized void complete(Object result, Throwable error) {
            this.result = result;
            this.error = error;
            done = true;
            notifyAll();
        }

        synchronized Object await(long timeoutMs) throws BusException, TimeoutException {
            long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
            while (!done) {
                long left = TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime());
                if (left <= 0) {
                    throw new TimeoutException();
                }
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    throw new BusException("interrupted", e);
                }
            }
            if (error instanceof BusException) {
                throw (BusException) error;
            }
            if (error != null) {
                throw new BusException(error.toString(), error);
            }
            return result;
        }
    }

    /** Resolves classes through the loader of the bus, which also loaded the app's classes. */
    private static class LoaderObjectInputStream extends ObjectInputStream {
        LoaderObjectInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            try {
                return Class.forName(desc.getName(), false, BusAttachment.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                return super.resolveClass(desc);
            }
        }
    }
}
