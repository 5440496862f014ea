/*
 * Checks that Link ignores answers that arrive outside a live session. Plain DatagramSockets on
 * loopback addresses play the PCs that the link dials. pc binds one of them, next drains it until
 * a packet of the wanted type arrives, and answer replies to the address and port the link sent
 * from. The listener ignores every callback, so the tests judge only by status() and by which
 * packets reach the sockets.
 */
package com.cyritra.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** Link against bare sockets on 127.0.0.x standing for PCs that answer only what the test sends. */
public class LinkTest {
    /**
     * Every fake PC binds this one port on its own loopback address, so only the host list given
     * to connect decides which socket a HELLO reaches.
     */
    static final int PORT = 47830;
    private final Link link = new Link(new Link.Listener() {
        @Override public void onStatus(int status, String detail) {
        }

        @Override public void onFound(String host, int port, String name) {
        }

        @Override public void onAck(Proto.Ack a) {
        }
    });

    @After public void stop() {
        link.stop();
    }

    static DatagramSocket pc(String address) throws Exception {
        // The two-second timeout turns a packet that never comes into a failing
        // SocketTimeoutException rather than a hang.
        DatagramSocket s = new DatagramSocket(PORT, InetAddress.getByName(address));
        s.setSoTimeout(2000);
        return s;
    }

    /** The next packet of this type. */
    static DatagramPacket next(DatagramSocket s, char type) throws Exception {
        while (true) {
            DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
            s.receive(p);
            if (Proto.type(p.getData(), p.getLength()) == type) {
                return p;
            }
        }
    }

    static void answer(DatagramSocket s, DatagramPacket to, byte[] pkt) throws Exception {
        s.send(new DatagramPacket(pkt, pkt.length, to.getSocketAddress()));
    }

    @Test public void rejectedCodeLeavesTheCandidateHostsAlone() throws Exception {
        try (DatagramSocket one = pc("127.0.0.1"); DatagramSocket three = pc("127.0.0.3")) {
            link.start();
            link.connectAny(new String[] {"127.0.0.1"}, PORT, "ABCD2345", "t");
            next(one, 'H');
            link.connectAny(new String[] {"127.0.0.2", "127.0.0.3"}, PORT, "ABCU2345", "t");
            next(one, 'H');
            three.setSoTimeout(300);
            try {
                next(three, 'H');
                fail("a HELLO went to a host of the rejected call");
            } catch (SocketTimeoutException expected) {
                // only 127.0.0.1 is asked
            }
        }
    }

    @Test public void afterDisconnectNeitherALateWelcomeNorAnAckBringsTheSessionBack() throws Exception {
        byte[] key = Proto.pairKey("ABCD2345");
        try (DatagramSocket pc = pc("127.0.0.1")) {
            link.start();
            link.connect("127.0.0.1", PORT, "ABCD2345", "t");
            DatagramPacket hello = next(pc, 'H');
            link.disconnect();
            // The WELCOME echoes the HELLO's nonce, the 16 bytes after the header, so it matches
            // that HELLO; only the disconnect before it should keep it from opening a session.
            answer(pc, hello, ProtoTest.welcome(key, Arrays.copyOfRange(hello.getData(), Proto.HDR, Proto.HDR + 16)));
            Thread.sleep(200);
            assertEquals(Link.IDLE, link.status());

            link.connect("127.0.0.1", PORT, "ABCD2345", "t");
            hello = next(pc, 'H');
            byte[] nonce = Arrays.copyOfRange(hello.getData(), Proto.HDR, Proto.HDR + 16);
            byte[] w = ProtoTest.welcome(key, nonce);
            answer(pc, hello, w);
            byte[] session = Proto.parseWelcome(w, w.length, key, nonce).sessionKey;
            next(pc, 'S');
            // The 15-byte body is lastSeq 4, flags 1, two floats 8 and the event short 2.
            ByteBuffer ack = Proto.header(15, 'A', 1).putInt(1).put((byte) 1).putFloat(0).putFloat(0)
                .putShort((short) 0);
            // the ACK reaches the link thread while Disconnect runs, before its next tick
            synchronized (link) {
                // Java monitors are reentrant, so the disconnect() below runs even if it locks the
                // link, while link-thread code that locks the link waits until this block ends.
                answer(pc, hello, Proto.finish(ack, session));
                Thread.sleep(50);
                link.disconnect();
            }
            next(pc, 'B');
            Thread.sleep(100);
            assertEquals(Link.IDLE, link.status());
        }
    }
}
