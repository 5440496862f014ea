/*
 * Runs one receive loop whose 20 ms timeout lets it send a G every 200 ms while the phone's flags
 * ask for it. received is synchronized with events(), so a test thread can copy the event list
 * while packets arrive. A tagged HELLO starts a fresh session and resets the last event id. Every
 * other packet except DISCOVER needs the session key, and a B drops that key together with the
 * flags. An event counts once, when its 16-bit id lies ahead of the last one seen.
 */
package com.cyritra.phone;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A stand-in for the PC program, which is not had here. It is not that program: a small UDP peer on 127.0.0.1 that
 * speaks Proto's wire format to one phone at a time, with Proto's keys and tags. It prints its pairing line and what
 * it decodes, and answers: 'd' to a DISCOVER, 'W' to a HELLO whose tag checks with its code's key, 'A' to each STATE
 * (with the cursor extension while F_CURSOR is on), and while F_AR is on 'G' every 200 ms and a 'P' for each chunk a
 * 'Q' asks for, from a point cloud that it computes.
 *
 * Start: java -cp target/classes:target/test-classes com.cyritra.phone.PcStandIn [port] [code]
 */
public final class PcStandIn implements Runnable {

    public static final String NAME = "Stand-in PC";
    static final String[] EVENTS = {"?", "Frame", "Top", "Front", "Iso", "Ortho", "Esc", "Enter", "Undo",
        "Click down", "Click up", "Redo", "Place", "Surface", "Center", "Head rest"};
    // the cloud: points in shorts, and a = the matrix and offset that take them to screen units
    static final int POINTS = 600, CHUNKS = (POINTS + 149) / 150;
    static final float[] A = {0.01f, 0, 0, 0, 0.01f, 0, 0, 0, 0.01f, 960, 540, 0};
    // two markers on the notional 1920 x 1080 screen: id, x, y, module size
    static final float[][] MARKERS = {{1, 40, 40, 8}, {2, 1680, 40, 8}};

    public final String code;
    public final int port;
    private final byte[] pairKey;
    private final DatagramSocket sock;
    private final SecureRandom rnd = new SecureRandom();
    private volatile boolean quit;

    // the session, and what the phone has sent in it
    private byte[] sessionKey;
    private InetAddress phone;
    private int phonePort, seq = 1, lastEvent, placed;
    private long lastG;
    private double[] lastPlace;
    public volatile int flags, packets, byes, eyes;
    public volatile float[] tilt = new float[3], aim = new float[2], touch = new float[5];
    public volatile double[] eye;
    private final List<String> events = new ArrayList<>();

    public PcStandIn(int port, String code) throws Exception {
        this.port = port;
        this.code = Proto.cleanCode(code);
        this.pairKey = Proto.pairKey(this.code);
        sock = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
        sock.setSoTimeout(20);
    }

    public static void main(String[] args) throws Exception {
        PcStandIn pc = new PcStandIn(args.length > 0 ? Integer.parseInt(args[0]) : Proto.PORT,
            args.length > 1 ? args[1] : "ABCD2345");
        pc.run();
    }

    /** The pairing string that the PC shows as a QR. */
    public String pairing() {
        return "CYRITRA1 " + code + " " + port + " 127.0.0.1";
    }

    public PcStandIn start() {
        Thread t = new Thread(this, "stand-in-pc");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void close() {
        quit = true;
        sock.close();
    }

    public synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    @Override public void run() {
        System.out.println(NAME + " on 127.0.0.1:" + port + ", pairing: " + pairing());
        byte[] buf = new byte[1500];
        while (!quit) {
            try {
                if ((flags & Proto.F_AR) != 0 && sessionKey != null && System.currentTimeMillis() - lastG >= 200) {
                    lastG = System.currentTimeMillis();
                    send(arState());
                }
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    sock.receive(p);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                packets++;
                received(Arrays.copyOf(p.getData(), p.getLength()), p.getAddress(), p.getPort());
            } catch (Exception e) {
                if (!quit) {
                    System.out.println(NAME + ": " + e);
                }
            }
        }
    }

    private void send(byte[] pkt) throws Exception {
        sock.send(new DatagramPacket(pkt, pkt.length, phone, phonePort));
    }

    private synchronized void received(byte[] p, InetAddress from, int fromPort) throws Exception {
        int len = p.length;
        char t = Proto.type(p, len);
        ByteBuffer b = ByteBuffer.wrap(p, 0, len).order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) b).position(Proto.HDR);
        if (t == 'D' && len >= Proto.HDR + 8) {
            // 'd': the phone's id echoed, the port, the name
            byte[] nm = Proto.utf8(NAME, 60);
            ByteBuffer r = Proto.header(11 + nm.length, 'd', 0);
            r.put(p, Proto.HDR, 8).putShort((short) port).put((byte) nm.length).put(nm);
            byte[] out = Proto.finish(r, null);
            sock.send(new DatagramPacket(out, out.length, from, fromPort));
            System.out.println("DISCOVER from " + from.getHostAddress());
        } else if (t == 'H' && len >= Proto.HDR + 17 + Proto.MAC && Proto.macOk(p, len, pairKey)) {
            byte[] nonce = Arrays.copyOfRange(p, Proto.HDR, Proto.HDR + 16);
            String phoneName = new String(p, Proto.HDR + 17, p[Proto.HDR + 16] & 0xff, StandardCharsets.UTF_8);
            byte[] mine = new byte[16];
            rnd.nextBytes(mine);
            byte[] nm = Proto.utf8(NAME, 60);
            ByteBuffer r = Proto.header(33 + nm.length, 'W', 0);
            r.put(nonce).put(mine).put((byte) nm.length).put(nm);
            byte[] out = Proto.finish(r, pairKey);
            // the session key is the one that the phone derives from this WELCOME
            sessionKey = Proto.parseWelcome(out, out.length, pairKey, nonce).sessionKey;
            phone = from;
            phonePort = fromPort;
            lastEvent = 0;
            send(out);
            System.out.println("HELLO from " + phoneName + ", WELCOME sent");
        } else if (sessionKey == null || !Proto.macOk(p, len, sessionKey)) {
            return;
        } else if (t == 'S' && len >= Proto.HDR + 45 + Proto.MAC) {
            state(b, p);
        } else if (t == 'E' && len >= Proto.HDR + 13 + Proto.MAC) {
            boolean on = b.get() != 0;
            eye = on ? new double[] {b.getFloat(), b.getFloat(), b.getFloat()} : null;
            eyes++;
            System.out.println("EYE " + (on ? Arrays.toString(eye) : "not seen"));
        } else if (t == 'Q' && len >= Proto.HDR + 5 + Proto.MAC) {
            long version = b.getInt() & 0xffffffffL;
            int n = b.get() & 0xff;
            for (int i = 0; i < n && b.remaining() >= 4 + Proto.MAC; i++) {
                int chunk = b.getInt();
                if (version == 1 && chunk >= 0 && chunk < CHUNKS) {
                    send(chunk(chunk));
                }
            }
        } else if (t == 'B') {
            sessionKey = null;
            flags = 0;
            byes++;
            System.out.println("BYE");
        }
    }

    private void state(ByteBuffer b, byte[] p) throws Exception {
        int lastSeq = b.getInt(8);
        int f = b.getInt();
        float[] ti = new float[3], ai = new float[2], to = new float[5];
        for (int i = 0; i < 3; i++) ti[i] = b.getFloat();
        for (int i = 0; i < 2; i++) ai[i] = b.getFloat();
        for (int i = 0; i < 5; i++) to[i] = b.getFloat();
        if (f != flags || !Arrays.equals(ti, tilt) || !Arrays.equals(ai, aim) || !Arrays.equals(to, touch)) {
            System.out.println("STATE flags " + f + " tilt " + Arrays.toString(ti) + " aim " + Arrays.toString(ai)
                + " touch " + Arrays.toString(to));
        }
        flags = f;
        tilt = ti;
        aim = ai;
        touch = to;
        double[] cursor = {2 * Math.cos(ai[1]) * Math.sin(ai[0]), 2 * Math.cos(ai[1]) * Math.cos(ai[0]),
            2 * Math.sin(ai[1])};
        int n = b.get() & 0xff;
        for (int i = 0; i < n && b.remaining() >= 3 + Proto.MAC; i++) {
            int id = b.getShort() & 0xffff, ev = b.get() & 0xff;
            // events come again in every state until pushed out: only ids after the newest seen are new
            int ahead = (id - lastEvent) & 0xffff;
            if (ahead == 0 || ahead >= 0x8000) {
                continue;
            }
            lastEvent = id;
            String name = ev < EVENTS.length ? EVENTS[ev] : "event " + ev;
            events.add(name);
            System.out.println("EVENT " + name);
            if (ev == Proto.EV_PLACE) {
                lastPlace = cursor;
                placed++;
            }
        }
        boolean withCursor = (f & Proto.F_CURSOR) != 0;
        ByteBuffer r = Proto.header(withCursor ? 44 : 15, 'A', seq++);
        r.putInt(lastSeq).put((byte) (Proto.ACK_ACTIVE | ((f & Proto.F_AIM) != 0 ? Proto.ACK_AIM : 0)
            | (withCursor ? Proto.ACK_CURSOR : 0)));
        r.putFloat(ai[0]).putFloat(ai[1]).putShort((short) lastEvent);
        if (withCursor) {
            r.putDouble(cursor[0]).putDouble(cursor[1]).putDouble(cursor[2]);
            r.putFloat(lastPlace == null ? -1 : (float) Math.hypot(cursor[0] - lastPlace[0],
                Math.hypot(cursor[1] - lastPlace[1], cursor[2] - lastPlace[2])));
            r.put((byte) placed);
        }
        send(Proto.finish(r, sessionKey));
    }

    private byte[] arState() {
        ByteBuffer r = Proto.header(73 + MARKERS.length * 13, 'G', seq++);
        r.putInt(1).putInt(CHUNKS).putInt(POINTS);
        for (float v : A) r.putFloat(v);
        r.putFloat(1920).putFloat(960).putFloat(540).put((byte) MARKERS.length);
        for (float[] m : MARKERS) r.put((byte) m[0]).putFloat(m[1]).putFloat(m[2]).putFloat(m[3]);
        return Proto.finish(r, sessionKey);
    }

    /** Chunk k of the cloud: a ring of coloured points around the screen's centre, reaching out of the screen. */
    private byte[] chunk(int k) {
        int n = Math.min(150, POINTS - k * 150);
        ByteBuffer r = Proto.header(10 + n * 9, 'P', seq++);
        r.putInt(1).putInt(k).putShort((short) n);
        for (int i = k * 150; i < k * 150 + n; i++) {
            double a = 2 * Math.PI * i / POINTS;
            r.putShort((short) (20000 * Math.cos(a))).putShort((short) (20000 * Math.sin(a)))
                .putShort((short) (-5000 * (1 + Math.sin(3 * a))));
            r.put((byte) (128 + 127 * Math.cos(a))).put((byte) (128 + 127 * Math.sin(a))).put((byte) 200);
        }
        return Proto.finish(r, sessionKey);
    }
}
