// Stand-in for AllJoyn's PeerGroupManager (not served by any registry), for processes on one
// machine. Each manager has its own BusAttachment. A hosted group is advertised as a file in a
// discovery folder that all processes share (system property "alljoyn.discovery.dir", default
// a folder under java.io.tmpdir); each manager watches that folder for names with its prefix.
// Joining connects to the host, whose session then lists the member; members learn of each
// other, of leaving peers and of a lost host. Remote objects are reached through proxies whose
// calls the peer invokes on the bus object registered at the path.
package org.alljoyn.cops.peergroupmanager;

import org.alljoyn.bus.BusAttachment;
import org.alljoyn.bus.BusException;
import org.alljoyn.bus.BusObject;
import org.alljoyn.bus.Status;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Keeps hosted and joined groups in two maps guarded by the manager's lock, while listener calls
 * and peer notices run outside that lock. Joining asks the host over the bus for the session id
 * and the current member list, and the host then tells each earlier member about the newcomer.
 * Participant counts add 1 for the host's own view and 2 for a member's view, since the member
 * itself and the host are not in the member set.
 */
public class PeerGroupManager {

    private static final long CALL_TIMEOUT_MS = 30000;
    private static final long WATCH_INTERVAL_MS = 200;
    /**
     * Every found or lost name is reported with this fixed mask in this stub, whereas AllJoyn
     * reports the transport on which the name was actually seen.
     */
    private static final short TRANSPORT_ANY = (short) 0xFFFF;

    private final BusAttachment bus;
    private final String prefix;
    private final PeerGroupListener listener;
    private final Map<String, BusObject> busObjects = new HashMap<String, BusObject>();
    private final Map<String, Session> hostedGroups = new HashMap<String, Session>();
    private final Map<String, Session> joinedGroups = new HashMap<String, Session>();
    private final File discoveryDir;
    private volatile boolean connected = true;

    /** A group's session: its id, its host and its other members. */
    private static class Session {
        final int id;
        final String host;
        final Set<String> members = new LinkedHashSet<String>();

        Session(int id, String host) {
            this.id = id;
            this.host = host;
        }
    }

    public PeerGroupManager(String prefix, PeerGroupListener listener, ArrayList<BusObjectData> busObjects) {
        this.prefix = prefix;
        this.listener = listener;
        for (BusObjectData data : busObjects) {
            this.busObjects.put(data.objectPath, data.busObject);
        }
        discoveryDir = new File(System.getProperty("alljoyn.discovery.dir",
                new File(System.getProperty("java.io.tmpdir"), "alljoyn-discovery").getPath()));
        discoveryDir.mkdirs();
        bus = new BusAttachment();
        registerHandlers();
        bus.addPeerLostListener(new BusAttachment.PeerLostListener() {
            @Override
            public void peerLost(String peerId) {
                onPeerLost(peerId);
            }
        });
        bus.addDisconnectListener(new Runnable() {
            @Override
            public void run() {
                connected = false;
                synchronized (PeerGroupManager.this) {
                    for (String groupName : hostedGroups.keySet()) {
                        advertisement(groupName).delete();
                    }
                    hostedGroups.clear();
                    joinedGroups.clear();
                }
            }
        });
        startWatching();
    }

    /** No signal handlers are used over this bus. */
    public void registerSignalHandlers(Object signalHandlers) {
    }

    public synchronized Status createGroup(String groupName) {
        if (hostedGroups.containsKey(groupName) || advertisement(groupName).exists()) {
            return Status.ALREADY_EXISTS;
        }
        try {
            Files.write(advertisement(groupName).toPath(), bus.getUniqueName().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return Status.FAIL;
        }
        // The host picks the session id at random, from 1 to Integer.MAX_VALUE - 1, so it never
        // equals the 0 that getSessionId returns for an unknown group. In AllJoyn, by contrast,
        // the router assigns the session id when a joiner is accepted.
        hostedGroups.put(groupName, new Session(new Random().nextInt(Integer.MAX_VALUE - 1) + 1, bus.getUniqueName()));
        return Status.OK;
    }

    public Status destroyGroup(String groupName) {
        Session session;
        synchronized (this) {
            session = hostedGroups.remove(groupName);
            if (session == null) {
                return Status.NO_SUCH_GROUP;
            }
            advertisement(groupName).delete();
        }
        for (String member : session.members) {
            tell(member, "pgm.lost", groupName);
        }
        return Status.OK;
    }

    public Status joinGroup(String groupName) {
        synchronized (this) {
            if (joinedGroups.containsKey(groupName) || hostedGroups.containsKey(groupName)) {
                return Status.ALREADY_EXISTS;
            }
        }
        String host;
        Object[] reply;
        try {
            host = new String(Files.readAllBytes(advertisement(groupName).toPath()), StandardCharsets.UTF_8);
            reply = (Object[]) bus.call(host, "pgm.join", CALL_TIMEOUT_MS, groupName);
        } catch (IOException | BusException e) {
            return Status.NO_SUCH_GROUP;
        }
        Session session = new Session((Integer) reply[0], host);
        session.members.addAll(Arrays.asList((String[]) reply[1]));
        synchronized (this) {
            joinedGroups.put(groupName, session);
        }
        int participants = session.members.size() + 2;
        listener.peerAdded(host, groupName, participants);
        for (String member : session.members) {
            listener.peerAdded(member, groupName, participants);
        }
        return Status.OK;
    }

    public Status leaveGroup(String groupName) {
        Session session;
        synchronized (this) {
            session = joinedGroups.remove(groupName);
        }
        if (session == null) {
            return Status.NO_SUCH_GROUP;
        }
        tell(session.host, "pgm.leave", groupName);
        return Status.OK;
    }

    public synchronized ArrayList<String> listHostedGroups() {
        return new ArrayList<String>(hostedGroups.keySet());
    }

    public synchronized ArrayList<String> listJoinedGroups() {
        return new ArrayList<String>(joinedGroups.keySet());
    }

    public synchronized String getGroupHostPeerId(String groupName) {
        Session session = session(groupName);
        return session == null ? null : session.host;
    }

    /** Reached by reflection from the app's PeerGroupManagerWrapper. */
    private synchronized int getSessionId(String groupName) {
        Session session = session(groupName);
        return session == null ? 0 : session.id;
    }

    /** The session of a hosted or joined group, or null. */
    private Session session(String groupName) {
        return hostedGroups.containsKey(groupName) ? hostedGroups.get(groupName) : joinedGroups.get(groupName);
    }

    /**
     * @return a proxy whose calls run on the bus object at the path of the peer; a call that fails
     * there or can't reach the peer throws BusException
     */
    @SuppressWarnings("unchecked")
    public <T> T getRemoteObjectInterface(final String peerId, String groupName, final String objectPath, Class<T> iface) {
        return (T) Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                }
                return bus.call(peerId, "pgm.call", CALL_TIMEOUT_MS, objectPath, method.getName(),
                        args == null ? new Object[0] : args);
            }
        });
    }

    private void registerHandlers() {
        bus.setHandler("pgm.call", new BusAttachment.Handler() {
            @Override
            public Object handle(String from, Object[] args) throws Exception {
                BusObject target = busObjects.get(args[0]);
                Object[] callArgs = (Object[]) args[2];
                if (target != null) {
                    for (Method m : target.getClass().getMethods()) {
                        if (m.getName().equals(args[1]) && m.getParameterTypes().length == callArgs.length) {
                            try {
                                return m.invoke(target, callArgs);
                            } catch (InvocationTargetException e) {
                                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                            }
                        }
                    }
                }
                throw new BusException("no method " + args[1] + " at " + args[0]);
            }
        });
        bus.setHandler("pgm.join", new BusAttachment.Handler() {
            @Override
            public Object handle(String joiner, Object[] args) throws Exception {
                String groupName = (String) args[0];
                Session session;
                String[] others;
                synchronized (PeerGroupManager.this) {
                    session = hostedGroups.get(groupName);
                    if (session == null) {
                        throw new BusException("no group " + groupName);
                    }
                    others = session.members.toArray(new String[0]);
                    session.members.add(joiner);
                }
                listener.peerAdded(joiner, groupName, session.members.size() + 1);
                for (String member : others) {
                    tell(member, "pgm.added", groupName, joiner);
                }
                return new Object[]{session.id, others};
            }
        });
        bus.setHandler("pgm.leave", new BusAttachment.Handler() {
            @Override
            public Object handle(String from, Object[] args) {
                removeMember((String) args[0], from);
                return null;
            }
        });
        bus.setHandler("pgm.added", new BusAttachment.Handler() {
            @Override
            public Object handle(String from, Object[] args) {
                Session session;
                synchronized (PeerGroupManager.this) {
                    session = joinedGroups.get(args[0]);
                    if (session == null || !session.members.add((String) args[1])) {
                        return null;
                    }
                }
                listener.peerAdded((String) args[1], (String) args[0], session.members.size() + 2);
                return null;
            }
        });
        bus.setHandler("pgm.removed", new BusAttachment.Handler() {
            @Override
            public Object handle(String from, Object[] args) {
                memberLeft((String) args[0], (String) args[1]);
                return null;
            }
        });
        bus.setHandler("pgm.lost", new BusAttachment.Handler() {
            @Override
            public Object handle(String from, Object[] args) {
                groupLost((String) args[0]);
                return null;
            }
        });
    }

    /** A member left a hosted group: the host and the other members are told. */
    private void removeMember(String groupName, String member) {
        Session session;
        synchronized (this) {
            session = hostedGroups.get(groupName);
            if (session == null || !session.members.remove(member)) {
                return;
            }
        }
        listener.peerRemoved(member, groupName, session.members.size() + 1);
        for (String other : session.members) {
            tell(other, "pgm.removed", groupName, member);
        }
    }

    private void groupLost(String groupName) {
        synchronized (this) {
            if (joinedGroups.remove(groupName) == null) {
                return;
            }
        }
        listener.groupLost(groupName);
    }

    /** The connection to a peer is gone: it leaves the hosted groups, and a lost host its group. */
    private void onPeerLost(String peerId) {
        List<String> hosted;
        List<String> lostGroups = new ArrayList<String>();
        List<String> leftGroups = new ArrayList<String>();
        synchronized (this) {
            hosted = new ArrayList<String>(hostedGroups.keySet());
            for (Map.Entry<String, Session> joined : joinedGroups.entrySet()) {
                if (joined.getValue().host.equals(peerId)) {
                    lostGroups.add(joined.getKey());
                } else if (joined.getValue().members.contains(peerId)) {
                    leftGroups.add(joined.getKey());
                }
            }
        }
        for (String groupName : hosted) {
            removeMember(groupName, peerId);
        }
        for (String groupName : lostGroups) {
            groupLost(groupName);
        }
        for (String groupName : leftGroups) {
            memberLeft(groupName, peerId);
        }
    }

    /** Another member left a joined group. */
    private void memberLeft(String groupName, String member) {
        Session session;
        synchronized (this) {
            session = joinedGroups.get(groupName);
            if (session == null || !session.members.remove(member)) {
                return;
            }
        }
        listener.peerRemoved(member, groupName, session.members.size() + 2);
    }

    /** Sends a notice without waiting for it. */
    private void tell(final String peerId, final String kind, final Object... args) {
        new Thread("pgm-" + kind) {
            @Override
            public void run() {
                try {
                    bus.call(peerId, kind, CALL_TIMEOUT_MS, args);
                } catch (BusException ignored) {
                }
            }
        }.start();
    }

    private File advertisement(String groupName) {
        return new File(discoveryDir, prefix + "." + groupName);
    }

    /** Reports advertised names with this prefix that appear or vanish, until the bus disconnects. */
    private void startWatching() {
        Thread watcher = new Thread("pgm-discovery") {
            @Override
            public void run() {
                Set<String> known = new HashSet<String>();
                // the first look comes after one interval, once the caller has set up its listener
                while (pause() && connected) {
                    Set<String> now = new HashSet<String>();
                    String[] names = discoveryDir.list();
                    for (String name : names == null ? new String[0] : names) {
                        if (name.startsWith(prefix + ".")) {
                            now.add(name.substring(prefix.length() + 1));
                        }
                    }
                    synchronized (PeerGroupManager.this) {
                        now.removeAll(hostedGroups.keySet());
                    }
                    for (String groupName : now) {
                        if (known.add(groupName)) {
                            listener.foundAdvertisedName(groupName, TRANSPORT_ANY);
                        }
                    }
                    for (String groupName : new ArrayList<String>(known)) {
                        if (!now.contains(groupName)) {
                            known.remove(groupName);
                            listener.lostAdvertisedName(groupName, TRANSPORT_ANY);
                        }
                    }
                }
            }

            private boolean pause() {
                try {
                    Thread.sleep(WATCH_INTERVAL_MS);
                    return true;
                } catch (InterruptedException e) {
                    return false;
                }
            }
        };
        watcher.setDaemon(true);
        watcher.start();
    }
}
