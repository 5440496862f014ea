/*
 * Exercises Proto's codec through round trips. Each test writes a body after Proto.header(body
 * length, type, sequence), seals it with Proto.finish under a key and parses it back. A wrong key,
 * nonce or tag must yield null. welcome also serves LinkTest as a PC's answer.
 */
package com.cyritra.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ProtoTest {
    static final byte[] KEY = Proto.pairKey("ABCD2345");

    /** A WELCOME from a PC named "Test" answering nonce. */
    static byte[] welcome(byte[] key, byte[] nonce) {
        // 37 is the 16-byte echoed nonce, 16 bytes of the PC's own, 1 length byte and 4 for
        // "Test".
        ByteBuffer b = Proto.header(37, 'W', 0);
        b.put(nonce).put(new byte[16]).put((byte) 4).put("Test".getBytes(StandardCharsets.UTF_8));
        return Proto.finish(b, key);
    }

    @Test public void cleanCodeFoldsWhatPeopleTypeAndRejectsTheRest() {
        assertEquals("ABCD2345", Proto.cleanCode("abcd-2345"));
        // O and o read as 0, and I, L and i read as 1; spaces and hyphens drop out, which leaves
        // eight characters.
        assertEquals("01110000", Proto.cleanCode("OILi oo Oo"));
        assertNull(Proto.cleanCode("ABCU2345"));
        assertNull(Proto.cleanCode("ABCD234"));
        assertNull(Proto.cleanCode("ABCD2345!"));
    }

    @Test public void welcomeNeedsTheCodesKeyAndTheEchoedNonce() {
        byte[] nonce = new byte[16];
        nonce[3] = 7;
        byte[] w = welcome(KEY, nonce);
        assertEquals("Test", Proto.parseWelcome(w, w.length, KEY, nonce).pcName);
        assertNull(Proto.parseWelcome(w, w.length, Proto.pairKey("ABCD2346"), nonce));
        assertNull(Proto.parseWelcome(w, w.length, KEY, new byte[16]));
    }

    @Test public void parseAckReadsTheCursorExtensionOnlyWhenSent() {
        // The header says 44, but only the 15-byte base body is written before the first finish,
        // so the cursor flag alone must not make parseAck read past it.
        ByteBuffer b = Proto.header(44, 'A', 3);
        b.putInt(9).put((byte) (Proto.ACK_ACTIVE | Proto.ACK_CURSOR)).putFloat(0.5f).putFloat(-0.25f)
            .putShort((short) 7);
        byte[] p = Proto.finish(b, KEY);
        Proto.Ack a = Proto.parseAck(p, p.length, KEY);
        assertEquals(9, a.lastSeq);
        assertEquals(7, a.lastEvent);
        assertFalse(a.hasCursor);
        assertEquals(-1, a.fromLast, 0);
        // The 29-byte extension is three doubles, a float and a byte, which brings the body to 44.
        b.putDouble(1).putDouble(2).putDouble(3).putFloat(0.75f).put((byte) 2);
        p = Proto.finish(b, KEY);
        a = Proto.parseAck(p, p.length, KEY);
        assertTrue(a.hasCursor);
        assertEquals(3, a.z, 0);
        assertEquals(0.75f, a.fromLast, 0);
        assertEquals(2, a.placed);
        p[p.length - 1] ^= 1;
        assertNull(Proto.parseAck(p, p.length, KEY));
    }

    @Test public void parseArStateCountsOnlyTheMarkersThePacketHolds() {
        // 86 is three ints (12), fifteen floats (60), the count byte (1) and one 13-byte marker;
        // the count byte says 3, but only one marker is present.
        ByteBuffer b = Proto.header(86, 'G', 1);
        b.putInt(1).putInt(4).putInt(600);
        for (int i = 0; i < 15; i++) {
            b.putFloat(i);
        }
        b.put((byte) 3).put((byte) 5).putFloat(10).putFloat(20).putFloat(8);
        byte[] p = Proto.finish(b, KEY);
        Proto.ArState s = Proto.parseArState(p, p.length, KEY);
        assertEquals(1, s.nMarkers);
        assertEquals(5, s.id[0]);
        assertEquals(8, s.mod[0], 0);
    }

    @Test public void parseChunkStoresPointsAtTheChunksSlot() {
        // 19 is version 4, chunk 4, count 2, then one point's 6 bytes of xyz and 3 of rgb.
        ByteBuffer b = Proto.header(19, 'P', 1);
        b.putInt(1).putInt(2).putShort((short) 1).putShort((short) 100).putShort((short) -200).putShort((short) 300);
        b.put((byte) 1).put((byte) 2).put((byte) 3);
        byte[] p = Proto.finish(b, KEY);
        // Room for 450 points; chunk 2's first point lands at index 2 × 150 × 3 = 900.
        short[] xyz = new short[3 * 450];
        byte[] rgb = new byte[3 * 450];
        assertArrayEquals(new long[] {1, 2, 1}, Proto.parseChunk(p, p.length, KEY, xyz, rgb));
        assertArrayEquals(new short[] {100, -200, 300}, new short[] {xyz[900], xyz[901], xyz[902]});
        assertEquals(3, rgb[902]);
        // Arrays for 300 points cannot hold chunk 2, so the parse fails.
        assertNull(Proto.parseChunk(p, p.length, KEY, new short[2 * 450], new byte[2 * 450]));
    }
}
