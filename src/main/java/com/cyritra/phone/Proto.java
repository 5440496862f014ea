package com.cyritra.phone;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * VRCP/1 wire encoding. Every message is one UDP datagram of the form
 *
 *   "VRCP" | ver:u8 = 1 | type:u8 | reserved:u16 = 0 |
 *   seq:u32 LE | body | [hmac16]   (hmac present once paired)
 *
 * where hmac16 = HMAC-SHA256(key, all preceding bytes)[:16].
 */
public final class Proto {
    private Proto() {}

    public static final int PORT = 47820;
    /**
     * 4 magic + 1 version + 1 type + 2 reserved + 4 seq = 12.
     */
    public static final int HDR = 12;   // magic + ver + type + reserved + seq
    public static final int MAC = 16;   // truncated HMAC

    // Ack.flags bits
    public static final int ACK_ACTIVE = 1, ACK_AIM = 2, ACK_NOCLOUD = 4, ACK_CURSOR = 8;

    // phone -> PC event codes
    public static final int EV_FRAME = 1, EV_TOP = 2, EV_FRONT = 3, EV_ISO = 4,
            EV_ORTHO = 5, EV_ESC = 6, EV_ENTER = 7, EV_UNDO = 8,
            EV_CLICK_DOWN = 9, EV_CLICK_UP = 10, EV_REDO = 11,
            EV_PLACE = 12, EV_SURFACE = 13, EV_CENTER = 14, EV_HEAD_REST = 15;

    // State.flags bits
    public static final int F_TILT_ORBIT = 1, F_TILT_PAN = 2, F_AIM = 4, F_CURSOR = 8,
            F_ON_SURFACE = 16, F_LOOK = 32, F_AR = 64, F_HEAD = 128;

    /**
     * This alphabet of 32 symbols has no I, L, O or U. cleanCode folds the first three into
     * digits, and a U makes the code unusable.
     */
    static final String ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";

    /** Normalise what a human copied off the PC screen, or null if unusable.
     *  Alphabet fold-ins: O->0, I/L->1, drop dashes/spaces. */
    public static String cleanCode(String code) {
        if (code == null) return null;
        StringBuilder sb = new StringBuilder();
        for (char c : code.toCharArray()) {
            if (c == '-' || c == ' ') continue;
            c = Character.toUpperCase(c);
            if (c == 'O') c = '0';
            if (c == 'I' || c == 'L') c = '1';
            // Any character outside the alphabet rejects the whole code rather than being skipped.
            if (ALPHABET.indexOf(c) < 0) return null;
            sb.append(c);
        }
        // Exactly 8 symbols must remain, so empty input also yields null.
        return sb.length() == 8 ? sb.toString() : null;
    }

    public static byte[] sha256(byte[] b) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(b);
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    public static byte[] hmac(byte[] key, byte[] data, int off, int len) {
        try {
            Mac m = Mac.getInstance("HmacSHA256");
            m.init(new SecretKeySpec(key, "HmacSHA256"));
            m.update(data, off, len);
            return m.doFinal();
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** The pairing key derived from the pairing code. */
    public static byte[] pairKey(String code8) {
        // Pass the code already normalised by cleanCode, because any other spelling derives a
        // different key.
        return sha256(("CYRITRA phone link 1\n" + code8)
                .getBytes(StandardCharsets.UTF_8));
    }

    // --- low-level helpers ---

    static ByteBuffer header(int bodyMax, char type, int seq) {
        // Room is reserved for the largest body plus the tag. finish keeps only the bytes actually
        // written.
        ByteBuffer b = ByteBuffer.allocate(HDR + bodyMax + MAC)
                .order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 'V').put((byte) 'R').put((byte) 'C').put((byte) 'P');
        b.put((byte) 1).put((byte) type).putShort((short) 0).putInt(seq);
        return b;
    }

    static byte[] finish(ByteBuffer b, byte[] key) {
        // The tag covers every byte written so far, header included.
        int cut = b.position();
        byte[] pkt = Arrays.copyOf(b.array(),
                cut + (key != null ? MAC : 0));
        if (key != null) {
            byte[] tag = hmac(key, pkt, 0, cut);
            System.arraycopy(tag, 0, pkt, cut, MAC);
        }
        return pkt;
    }

    public static boolean macOk(byte[] pkt, int len, byte[] key) {
        if (len < HDR + MAC) return false;
        int cut = len - MAC;
        byte[] tag = hmac(key, pkt, 0, cut);
        int diff = 0;
        // All 16 bytes are always compared, with no early exit on the first mismatch.
        for (int i = 0; i < MAC; i++) diff |= tag[i] ^ pkt[cut + i];
        return diff == 0;
    }

    public static char type(byte[] pkt, int len) {
        // Returns 0 for anything that is not VRCP version 1, and no packet type uses 0.
        if (len < HDR || pkt[0] != 'V' || pkt[1] != 'R' || pkt[2] != 'C'
                || pkt[3] != 'P' || pkt[4] != 1) return 0;
        return (char) (pkt[5] & 0xff);
    }

    static byte[] utf8(String s, int max) {
        byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
        // Null becomes an empty array, and anything longer is cut to max bytes.
        return b.length > max ? Arrays.copyOf(b, max) : b;
    }

    // --- discovery ---

    public static byte[] discover(byte[] id) {
        ByteBuffer b = header(8, 'D', 0);
        b.put(id, 0, 8);
        return finish(b, null);
    }

    public static final class Found {
        public String name;
        public int port;
    }

    public static Found parseFound(byte[] p, int len, byte[] id) {
        // Reply body: echoed id 8 | port u16 | name length u8 | name. That gives the 11-byte
        // minimum.
        if (type(p, len) != 'd' || len < HDR + 11) return null;
        // A reply must echo this phone's 8-byte id, so replies meant for other ids are dropped.
        for (int i = 0; i < 8; i++) if (p[HDR + i] != id[i]) return null;
        ByteBuffer b = ByteBuffer.wrap(p, 0, len).order(ByteOrder.LITTLE_ENDIAN);
        Found f = new Found();
        f.port = b.getShort(HDR + 8) & 0xffff;
        int nl = p[HDR + 10] & 0xff;
        if (HDR + 11 + nl > len) return null;
        f.name = new String(p, HDR + 11, nl, StandardCharsets.UTF_8);
        return f;
    }

    // --- handshake ---

    public static byte[] hello(byte[] pairKey, byte[] nonce, String name) {
        byte[] nm = utf8(name, 60);
        ByteBuffer b = header(17 + nm.length, 'H', 0);
        b.put(nonce, 0, 16).put((byte) nm.length).put(nm);
        return finish(b, pairKey);
    }

    public static final class Welcome {
        public byte[] sessionKey;
        public String pcName;
    }

    /** Null unless the tag verifies against {@code pairKey}, the echoed nonce
     *  matches, and the bytes are well-formed — wrong code dies here. */
    public static Welcome parseWelcome(byte[] p, int len, byte[] pairKey, byte[] nonce) {
        // Body: nonce 16 | 16 more bytes | name length u8 at 32 | name at 33. So 33 + 16 tag = 49
        // is the minimum, and the name must fit before the tag.
        if (type(p, len) != 'W' || len < HDR + 49 || !macOk(p, len, pairKey)) return null;
        for (int i = 0; i < 16; i++) if (p[HDR + i] != nonce[i]) return null;
        int nl = p[HDR + 32] & 0xff;
        if (HDR + 49 + nl > len) return null;
        // Session key = HMAC(pairKey, "session" + the 32 body bytes after the header).
        byte[] km = new byte[7 + 32];
        System.arraycopy("session".getBytes(StandardCharsets.US_ASCII), 0, km, 0, 7);
        System.arraycopy(p, HDR, km, 7, 32);
        Welcome w = new Welcome();
        w.sessionKey = hmac(pairKey, km, 0, km.length);
        w.pcName = new String(p, HDR + 33, nl, StandardCharsets.UTF_8);
        return w;
    }

    // --- state (phone -> PC; unreliable) ---

    public static final class State {
        public int flags;
        public final float[] tilt = new float[3];   // rotation vector, radians
        public final float[] aim = new float[2];    // yaw, pitch
        public final float[] touch = new float[5];  // dx1 dy1 dx2 dy2 lnspan
    }

    /** nEvents is sent as a single byte; ids must fit u16. */
    public static byte[] state(byte[] key, int seq, State s, int[] ids, int[] codes,
                               int nEvents) {
        // 4 flags + 12 tilt + 8 aim + 20 touch = 44 fixed bytes, then one count byte, then 3 bytes
        // per event. Ids keep their low 16 bits and codes their low 8.
        ByteBuffer b = header(32 + 12 + 1 + nEvents * 3, 'S', seq);
        b.putInt(s.flags);
        for (float v : s.tilt) b.putFloat(v);
        for (float v : s.aim) b.putFloat(v);
        for (float v : s.touch) b.putFloat(v);
        b.put((byte) nEvents);
        for (int i = 0; i < nEvents; i++)
            b.putShort((short) ids[i]).put((byte) codes[i]);
        return finish(b, key);
    }

    public static byte[] bye(byte[] key, int seq) {
        return finish(header(0, 'B', seq), key);
    }

    // --- AR ---

    public static final class ArState {
        public long version;
        public int chunks;
        public int points;
        public final float[] a = new float[12];
        public float viewW;
        public float cx, cy;
        public int nMarkers;
        public final int[] id = new int[8];
        public final float[] mx = new float[8];
        public final float[] my = new float[8];
        public final float[] mod = new float[8];
    }

    public static ArState parseArState(byte[] p, int len, byte[] key) {
        // 12 header ints + 48 matrix + 12 view floats + 1 count = 73 bytes, plus the 16-byte tag =
        // 89.
        if (type(p, len) != 'G' || len < HDR + 89 || !macOk(p, len, key)) return null;
        // The buffer ends before the tag, so marker reads can never consume it.
        ByteBuffer b = ByteBuffer.wrap(p, 0, len - MAC).order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) b).position(HDR);
        ArState s = new ArState();
        s.version = b.getInt() & 0xffffffffL;
        s.chunks = b.getInt();
        s.points = b.getInt();
        for (int i = 0; i < 12; i++) s.a[i] = b.getFloat();
        s.viewW = b.getFloat();
        s.cx = b.getFloat();
        s.cy = b.getFloat();
        // The count is capped at the array size of 8. If the packet holds fewer markers, nMarkers
        // is lowered to the count actually read.
        s.nMarkers = Math.min(b.get() & 0xff, 8);
        // Each marker is id:u8 + three floats; stop early on a short packet.
        int i = 0;
        for (; i < s.nMarkers && b.remaining() >= 13; i++) {
            s.id[i] = b.get() & 0xff;
            s.mx[i] = b.getFloat();
            s.my[i] = b.getFloat();
            s.mod[i] = b.getFloat();
        }
        s.nMarkers = i;
        return s;
    }

    public static byte[] eye(byte[] key, int seq, boolean on, double[] pos) {
        // When off, zeros are sent and pos is not read.
        ByteBuffer b = header(13, 'E', seq);
        b.put((byte) (on ? 1 : 0));
        for (int i = 0; i < 3; i++) b.putFloat(on ? (float) pos[i] : 0f);
        return finish(b, key);
    }

    public static byte[] request(byte[] key, int seq, long version, int[] chunkIds, int nChunks) {
        // Only the low 32 bits of version and the low 8 bits of nChunks go on the wire.
        ByteBuffer b = header(5 + nChunks * 4, 'Q', seq);
        b.putInt((int) version).put((byte) nChunks);
        for (int i = 0; i < nChunks; i++) b.putInt(chunkIds[i]);
        return finish(b, key);
    }

    /** Returns {version, chunk, count}, or null. With {@code xyz} non-null the
     *  points (3 shorts + 3 color bytes each) are stored at the chunk's slot,
     *  150 points per chunk. */
    public static long[] parseChunk(byte[] p, int len, byte[] key, short[] xyz, byte[] rgb) {
        // A chunk header is version u32 + chunk u32 + count u16 = 10 bytes.
        if (type(p, len) != 'P' || len < HDR + 10 + MAC || !macOk(p, len, key)) return null;
        ByteBuffer b = ByteBuffer.wrap(p, 0, len - MAC).order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) b).position(HDR);
        long version = b.getInt() & 0xffffffffL;
        int chunk = b.getInt();
        int n = b.getShort() & 0xffff;
        // Each point takes 9 bytes (three shorts and three colour bytes), with at most 150 per
        // chunk.
        if (n > 150 || b.remaining() < n * 9) return null;
        long[] head = {version, chunk, n};
        // With no xyz only the header is returned. When xyz is given, rgb is indexed the same way
        // and must be as long.
        if (xyz == null) return head;
        int base = chunk * 150;
        if ((base + n) * 3 > xyz.length) return null;
        for (int i = 0; i < n; i++) {
            // Chunk 2, point 0 lands at point slot 300, which is array index 900.
            int o = (base + i) * 3;
            xyz[o] = b.getShort();
            xyz[o + 1] = b.getShort();
            xyz[o + 2] = b.getShort();
            rgb[o] = b.get();
            rgb[o + 1] = b.get();
            rgb[o + 2] = b.get();
        }
        return head;
    }

    // --- PC -> phone ---

    public static final class Ack {
        public long lastSeq;
        public int flags;
        public float aimX, aimY;
        public int lastEvent;
        public boolean hasCursor;
        // Cursor extension, present only on longer acks:
        public double x, y, z;     // cursor point
        public float fromLast = -1.0F; // distance from the last placement, -1 = none
        public int placed;
    }

    /** Null unless the type, length and tag check out. */
    public static Ack parseAck(byte[] p, int len, byte[] key) {
        // Base body: lastSeq u32 | flags u8 | aimX f32 | aimY f32 | lastEvent u16 = 15 bytes, plus
        // the 16-byte tag = 31.
        if (type(p, len) != 'A' || len < HDR + 31 || !macOk(p, len, key)) return null;
        ByteBuffer b = ByteBuffer.wrap(p, 0, len).order(ByteOrder.LITTLE_ENDIAN);
        Ack a = new Ack();
        a.lastSeq = b.getInt(HDR) & 0xffffffffL;
        a.flags = p[HDR + 4] & 0xff;
        a.aimX = b.getFloat(HDR + 5);
        a.aimY = b.getFloat(HDR + 9);
        a.lastEvent = b.getShort(HDR + 13) & 0xffff;
        // The extension adds three doubles, a float and a byte (29 bytes), for 60 in all. Shorter
        // acks leave hasCursor false and fromLast at -1.
        if (len >= HDR + 60) {             // the cursor extension
            a.hasCursor = true;
            a.x = b.getDouble(HDR + 15);
            a.y = b.getDouble(HDR + 23);
            a.z = b.getDouble(HDR + 31);
            a.fromLast = b.getFloat(HDR + 39);
            a.placed = p[HDR + 43] & 0xff;
        }
        return a;
    }
}
