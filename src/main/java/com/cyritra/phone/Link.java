package com.cyritra.phone;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * The session to one CYRITRA PC. Talks Proto.
 *
 * The socket, the sequence number and the send clocks are driven by one thread (the link thread). The UI calls in
 * through the synchronized setters, which only move values into fields the thread reads.
 *
 * Discovery is its own mode and needs no code and no prior address: a broadcast, and whichever PC answers is listed.
 */
public final class Link {

    public static final int IDLE = 0, CONNECTING = 1, CONNECTED = 2, NO_ANSWER = 3, LOST = 4;

    public interface Listener {
        void onStatus(int status, String detail);
        void onFound(String host, int port, String name);
        void onAck(Proto.Ack a);
    }

    private final Listener listener;
    private final SecureRandom rnd = new SecureRandom();

    private volatile boolean quit, stopping;
    private volatile Proto.ArState ar;
    private ArCloud cloud;

    private boolean eyeSeen, eyePending;
    private double[] eyeOut;

    private DatagramSocket sock;
    private Thread thread;

    // what the screen wants
    private boolean wantBye, wantDiscover;
    private byte[] pairKey;
    private String phoneName = "phone";
    private String host;
    private int port = Proto.PORT;
    private int status = IDLE;

    // where the last session was, so BYE can be sent after disconnect() has already cleared host
    private InetAddress lastHost;
    private int lastPort;

    // session state
    private String[] hosts;
    private byte[] sessionKey;
    private int seq = 1;
    private long lastSendAt, lastAckAt, helloAt;
    private int helloTries;
    private byte[] helloNonce, discoverNonce;

    private final Proto.State st = new Proto.State();
    private final int[] evId = new int[8], evCode = new int[8];
    private int nEv;
    private int nextEvId = 1;
    private long activeUntil;
    private long lastAskAt;

    public Link(Listener l) {
        this.listener = l;
    }

    public Proto.ArState arState() {
        return ar;
    }

    public synchronized void setEye(boolean seen, double[] out) {
        eyeSeen = seen;
        eyeOut = out == null ? null : out.clone();
        // The eye report goes out once, on the next tick with a session.
        eyePending = true;
    }

    public synchronized ArCloud arCloud() {
        return cloud;
    }

    public void start() {
        if (thread != null) {
            return;
        }
        quit = false;
        stopping = false;
        thread = new Thread(this::run, "cyritra-link");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        // say goodbye if a session is open, and send nothing after it
        synchronized (this) {
            stopping = true;
            if (sessionKey != null) {
                wantBye = true;
            }
        }
        // give the sender thread one tick so the BYE goes out before the socket closes
        try {
            Thread.sleep(60);
        } catch (InterruptedException ie) {
            // not worth waiting
        }
        // Closing the socket unblocks a waiting receive().
        quit = true;
        DatagramSocket s = sock;
        if (s != null) {
            s.close();
        }
        if (thread != null) {
            try {
                thread.join(1000);
            } catch (InterruptedException ie) {
                // the thread is a daemon; stop without it
            }
        }
        thread = null;
    }

    public synchronized void discover() {
        wantDiscover = true;
    }

    /**
     * Connect to one or more candidate addresses. All the candidates get the HELLO; whichever replies first wins.
     */
    public synchronized void connect(String host, int port, String code, String phoneName) {
        connectAny(new String[] {host}, port, code, phoneName);
    }

    public synchronized void connectAny(String[] hosts, int port, String code, String phoneName) {
        if (hosts == null || hosts.length == 0) {
            return;
        }
        String host = hosts[0];
        code = Proto.cleanCode(code);
        // A bad code changes only the status; the host and session stay as they were.
        if (code == null) {
            setStatus(NO_ANSWER, "The pairing code is 8 letters and digits, as CYRITRA shows it.");
            return;
        }
        this.hosts = hosts.clone();
        this.host = host;
        this.port = port > 0 ? port : Proto.PORT;
        this.pairKey = Proto.pairKey(code);
        this.phoneName = phoneName;
        // Any current session is dropped without a BYE. helloAt = 0 makes the next tick send HELLO
        // at once.
        this.sessionKey = null;
        this.helloTries = 0;
        this.helloAt = 0;
        setStatus(CONNECTING, "Connecting...");
    }

    public synchronized void disconnect() {
        if (sessionKey != null) {
            wantBye = true;
        }
        // Stops HELLO and state traffic; the BYE goes to lastHost.
        host = null;
        setStatus(IDLE, "Not connected");
    }

    public synchronized int status() {
        return status;
    }

    public synchronized String host() {
        return host;
    }

    public synchronized void setFlags(int f) {
        st.flags = f;
        poke();
    }

    public synchronized int flags() {
        return st.flags;
    }

    public synchronized void setTilt(float[] t) {
        System.arraycopy(t, 0, st.tilt, 0, 3);
    }

    public synchronized void setAim(float[] a) {
        System.arraycopy(a, 0, st.aim, 0, 2);
    }

    /** Add to the touch channel with this index. */
    public synchronized void addTouch(int finger, float v) {
        // finger must index st.touch. Values add up; nothing here resets them.
        st.touch[finger] += v;
        poke();
    }

    /** Queue a one-shot event; it goes out with the next state packet. */
    public synchronized void event(int code) {
        if (sessionKey == null) {
            return;
        }
        // Full at 8. Queued events go out again in every state packet until newer ones push them
        // out or the session ends.
        if (nEv == evId.length) {
            // keep the newest, drop the oldest
            System.arraycopy(evId, 1, evId, 0, evId.length - 1);
            System.arraycopy(evCode, 1, evCode, 0, evCode.length - 1);
            nEv--;
        }
        evId[nEv] = nextEvId;
        evCode[nEv] = code;
        nEv++;
        // Ids wrap at 16 bits and skip 0: 65535 is followed by 1.
        nextEvId = (nextEvId + 1) & 0xFFFF;
        if (nextEvId == 0) {
            nextEvId = 1;
        }
        poke();
        lastSendAt = 0; // do not wait a full 60 Hz period to get a click over
    }

    private void poke() {
        // Keeps state packets at 60 Hz for 500 ms after the last input.
        activeUntil = System.currentTimeMillis() + 500;
    }

    /**
     * Callers hold the Link lock, so the listener runs with it held.
     */
    private void setStatus(int s, String d) {
        status = s;
        listener.onStatus(s, d);
    }

    // ---- the one thread ----

    private void run() {
        byte[] buf = new byte[1500];
        try {
            sock = new DatagramSocket();
            sock.setBroadcast(true);
            // The 8 ms timeout makes tick() run at least that often, which the 16 ms state period
            // relies on.
            sock.setSoTimeout(8);
        } catch (Exception e) {
            listener.onStatus(NO_ANSWER, "No network: " + e.getMessage());
            return;
        }
        while (!quit) {
            try {
                tick();
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    sock.receive(p);
                } catch (SocketTimeoutException to) {
                    continue;
                }
                // p's data is buf itself and is reused by the next receive; received() finishes
                // with it before then.
                received(p.getData(), p.getLength(), p.getAddress());
            } catch (Exception e) {
                // stop() closes the socket to break out of receive(); the exception that follows
                // ends the loop.
                if (quit) {
                    break;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ie) {
                    // keep going
                }
            }
        }
        try {
            sock.close();
        } catch (Exception e) {
            // already closed
        }
    }

    private void send(byte[] pkt, InetAddress to, int port) throws Exception {
        sock.send(new DatagramPacket(pkt, pkt.length, to, port));
    }

    private void tick() throws Exception {
        long now = System.currentTimeMillis();
        byte[] pkt = null;
        InetAddress to = null;
        int port;
        synchronized (this) {
            port = this.port;
            if (wantDiscover) {
                wantDiscover = false;
                discoverNonce = new byte[8];
                rnd.nextBytes(discoverNonce);
                // Discovery always uses port 47820, whatever port is set. Each request replaces
                // the nonce, so only the newest one is kept for checking replies.
                send(Proto.discover(discoverNonce), InetAddress.getByName(
                        System.getProperty("com.cyritra.phone.discover", "255.255.255.255")), Proto.PORT);
            }
            // BYE: to the host if we still have one, otherwise to where the session was, because disconnect()
            // clears host before this tick
            if (wantBye && sessionKey != null && host != null) {
                pkt = Proto.bye(sessionKey, seq++);
                to = InetAddress.getByName(host);
            } else if (wantBye && sessionKey != null && lastHost != null) {
                pkt = Proto.bye(sessionKey, seq++);
                to = lastHost;
                port = lastPort;
            }
            if (wantBye) {
                wantBye = false;
                sessionKey = null;
                nEv = 0;
            }

            // A tick that built a BYE sends nothing else, and nothing follows the BYE that stop() asks for.
            if (pkt == null && host != null && !stopping) {
                try {
                    to = InetAddress.getByName(host);
                } catch (UnknownHostException e) {
                    // left null: the HELLOs to a name that does not resolve go nowhere and count as unanswered
                }
                if (sessionKey == null) {
                    // HELLO goes out every 700 ms. After 6 tries the status becomes NO_ANSWER and
                    // the next round waits until 3000 ms after the last HELLO.
                    if (now - helloAt > 700) {
                        if (helloTries >= 6) {
                            if (status != NO_ANSWER) {
                                setStatus(NO_ANSWER, "No answer. Check the PC's address, the pairing code, "
                                    + "that Phone link is on in CYRITRA, and that both are on the same Wi-Fi.");
                            }
                            if (now - helloAt > 3000) {
                                helloTries = 0; // keep knocking, slowly
                            } else {
                                return;
                            }
                        }
                        // A fresh nonce for each HELLO. Only the newest is kept to check a WELCOME
                        // against.
                        helloNonce = new byte[16];
                        rnd.nextBytes(helloNonce);
                        pkt = Proto.hello(pairKey, helloNonce, phoneName);
                        helloAt = now;
                        helloTries++;
                        // every candidate gets it; only one will come back
                        if (hosts != null && hosts.length > 1) {
                            for (int i = 1; i < hosts.length; i++) {
                                try {
                                    send(pkt, InetAddress.getByName(hosts[i]), port);
                                } catch (Exception e) {
                                    // this route is down; the others carry it
                                }
                            }
                        }
                    }
                } else {
                    // 60 Hz while something is happening, 5 Hz to keep the session warm otherwise
                    long period = (now >= activeUntil && st.flags == 0) ? 200 : 16;
                    if (now - lastSendAt >= period) {
                        pkt = Proto.state(sessionKey, seq++, st, evId, evCode, nEv);
                        lastSendAt = now;
                    }
                    if (eyePending) {
                        eyePending = false;
                        try {
                            send(Proto.eye(sessionKey, seq++, eyeSeen && eyeOut != null, eyeOut), to, port);
                        } catch (Exception e) {
                            // a lost eye report is replaced by the next one
                        }
                    }
                    // if the cloud is wanted, request the chunks that are missing
                    if ((st.flags & Proto.F_AR) != 0 && cloud != null && !cloud.complete()
                        && now - lastAskAt >= 40) {
                        // At most 48 chunk ids per request and one request per 40 ms. A chunk
                        // asked for within the last 500 ms is skipped.
                        int[] ids = new int[48];
                        int n = 0;
                        for (int i = 0; i < cloud.chunks && n < ids.length; i++) {
                            if (!cloud.have[i] && now - cloud.asked[i] > 500) {
                                ids[n] = i;
                                cloud.asked[i] = now;
                                n++;
                            }
                        }
                        if (n > 0) {
                            try {
                                send(Proto.request(sessionKey, seq++, cloud.version, ids, n), to, port);
                            } catch (Exception e) {
                                // next lap
                            }
                        }
                        lastAskAt = now;
                    }
                    // heard nothing for 3 s: the link is bad, say so
                    if (now - lastAckAt > 3000 && status == CONNECTED) {
                        setStatus(LOST, "CYRITRA stopped answering...");
                    }
                    // After 6 s of silence the session is dropped. helloAt is old by then, so the
                    // next tick starts HELLO again and the status stays LOST until a WELCOME.
                    if (now - lastAckAt > 6000) {
                        sessionKey = null;
                        helloTries = 0;
                        nEv = 0;
                    }
                }
                // Recorded on every tick with a host, so a later BYE goes to the last address
                // used.
                lastHost = to;
                lastPort = port;
            }
        }
        if (pkt != null && to != null) {
            send(pkt, to, port);
        }
    }

    private void received(byte[] p, int len, InetAddress from) {
        char t = Proto.type(p, len);
        synchronized (this) {
            if (t == 'd' && discoverNonce != null) {
                Proto.Found f = Proto.parseFound(p, len, discoverNonce);
                if (f != null) {
                    listener.onFound(from.getHostAddress(), f.port, f.name);
                }
            } else if (t == 'W' && sessionKey == null && host != null && helloNonce != null && pairKey != null) {
                Proto.Welcome w = Proto.parseWelcome(p, len, pairKey, helloNonce);
                if (w != null) {
                    // Switches to whichever address answered; later HELLOs go only there.
                    host = from.getHostAddress();
                    hosts = new String[] {host};
                    sessionKey = w.sessionKey;
                    seq = 1;
                    nEv = 0;
                    nextEvId = 1;
                    lastAckAt = System.currentTimeMillis();
                    setStatus(CONNECTED, "Connected to " + w.pcName);
                }
            } else if (t == 'G' && sessionKey != null) {
                Proto.ArState s = Proto.parseArState(p, len, sessionKey);
                if (s != null) {
                    lastAckAt = System.currentTimeMillis();
                    // A new version or chunk count throws away every chunk received so far.
                    if (cloud == null || cloud.version != s.version || cloud.chunks != s.chunks) {
                        cloud = new ArCloud(s.version, s.chunks);
                    }
                    ar = s;
                }
            } else if (t == 'P' && sessionKey != null && cloud != null) {
                // check have[] first: only a chunk we did not have can raise the count
                long[] h = Proto.parseChunk(p, len, sessionKey, null, null);
                if (h != null && h[0] == cloud.version && h[1] >= 0 && h[1] < cloud.chunks && !cloud.have[(int) h[1]]) {
                    if (Proto.parseChunk(p, len, sessionKey, cloud.xyz, cloud.rgb) != null) {
                        cloud.have[(int) h[1]] = true;
                        cloud.received++;
                        cloud.changes++;
                    }
                }
            } else if (t == 'A' && sessionKey != null && host != null) {
                Proto.Ack a = Proto.parseAck(p, len, sessionKey);
                if (a != null) {
                    lastAckAt = System.currentTimeMillis();
                    if (status != CONNECTED) {
                        setStatus(CONNECTED, "Connected");
                    }
                    listener.onAck(a);
                }
            }
        }
    }

    /** The AR point cloud from the PC, received in chunks. */
    public static final class ArCloud {

        public final long version;
        public final int chunks;
        public final short[] xyz;
        public final byte[] rgb;
        /**
         * Volatile so other threads can read these without the Link lock.
         */
        public volatile int received;   // chunks we have
        public volatile int changes;    // bumped on every new chunk
        final boolean[] have;
        final long[] asked;

        ArCloud(long version, int chunks) {
            this.version = version;
            this.chunks = chunks;
            // Both arrays hold 450 values per chunk.
            int n = chunks * 450;
            xyz = new short[n];
            // Entries not yet received read as -32768.
            Arrays.fill(xyz, Short.MIN_VALUE);
            rgb = new byte[n];
            have = new boolean[chunks];
            asked = new long[chunks];
        }

        public boolean complete() {
            // A cloud of 0 chunks is complete from the start.
            return received >= chunks;
        }
    }
}
