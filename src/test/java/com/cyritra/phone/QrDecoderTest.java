/*
 * Checks QrDecoder end to end on frames that Qr paints from ByteModeQr matrices. It covers reading
 * and splitting a pairing line, finding several symbols with their anchor points, placing finder
 * centres within a quarter pixel, and error correction on a bare module matrix.
 */
package com.cyritra.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.zxing.qrcode.encoder.ByteModeQr;

import java.util.List;

import org.junit.Test;

public class QrDecoderTest {

    @Test public void decodeReadsThePairingLineAndParsePairingSplitsIt() throws Exception {
        String line = "CYRITRA1 ABCD-2345 47820 127.0.0.1 127.0.0.2";
        String text = QrDecoder.decode(Qr.draw(Qr.frame(), line, 1, Qr.upright(90, 70, 5)), Qr.W, Qr.H, Qr.W);
        assertEquals(line, text);
        // parsePairing keeps the code as written, hyphen included, followed by the port and the
        // addresses.
        assertArrayEquals(new String[] {"ABCD-2345", "47820", "127.0.0.1", "127.0.0.2"}, QrDecoder.parsePairing(text));
        // A blank frame holds no symbol, so decode gives null.
        assertNull(QrDecoder.decode(Qr.frame(), Qr.W, Qr.H, Qr.W));
    }

    @Test public void parsePairingRejectsWhatIsNotAPairingLine() {
        assertNull(QrDecoder.parsePairing("CYRITRA2 ABCD2345 47820 127.0.0.1"));
        assertNull(QrDecoder.parsePairing("CYRITRA1 ABCU2345 47820 127.0.0.1"));
        // Port 65536 is out of range, and port 0 is refused as well.
        assertNull(QrDecoder.parsePairing("CYRITRA1 ABCD2345 65536 127.0.0.1"));
        assertNull(QrDecoder.parsePairing("CYRITRA1 ABCD2345 0 127.0.0.1"));
        assertNull(QrDecoder.parsePairing("CYRITRA1 ABCD2345 47820"));
    }

    @Test public void decodeAllFindsEachSymbolWithItsAnchors() throws Exception {
        byte[] f = Qr.draw(Qr.frame(), "1", 2, Qr.upright(40, 60, 6));
        Qr.draw(f, "2", 2, Qr.upright(400, 240, 7));
        List<QrDecoder.Mark> marks = QrDecoder.decodeAll(f, Qr.W, Qr.H, Qr.W);
        assertEquals(2, marks.size());
        for (QrDecoder.Mark m : marks) {
            boolean first = m.text.equals("1");
            double x = first ? 40 : 400, y = first ? 60 : 240, mod = first ? 6 : 7;
            // Version 2 is 4 × 2 + 17 = 25 modules a side.
            assertEquals(25, m.size);
            // three finder centres and the alignment pattern's, each where its module lies
            assertEquals(16, m.pts.length);
            for (int i = 0; i < 16; i += 4) {
                // Each point is four values: module x, module y, then pixel x and y, which must
                // equal origin + module × size within half a pixel.
                assertEquals(x + m.pts[i] * mod, m.pts[i + 2], 0.5);
                assertEquals(y + m.pts[i + 1] * mod, m.pts[i + 3], 0.5);
            }
        }
    }

    @Test public void locatePutsFinderCentresOnTheTrueCentresAtOddAndEvenModuleSizes() throws Exception {
        for (int mod = 3; mod <= 8; mod++) {
            double[] c = QrDecoder.locate(Qr.draw(Qr.frame(), "1", 2, Qr.upright(101, 77, mod)), Qr.W, Qr.H, Qr.W);
            // A finder is 7 modules wide, so its centre is 3.5 modules in, and the far finders sit
            // at 25 - 3.5 = 21.5; at module size 4 that gives (115, 91), (187, 91) and (115, 163).
            double[] want = {101 + 3.5 * mod, 77 + 3.5 * mod, 101 + 21.5 * mod, 77 + 3.5 * mod, 101 + 3.5 * mod,
                77 + 21.5 * mod};
            assertArrayEquals("module size " + mod, want, c, 0.25);
        }
    }

    @Test public void decodeMatrixCorrectsAFewErrorsAndRejectsMany() throws Exception {
        boolean[] g = ByteModeQr.encode("hello, world", 2);
        boolean[] fn = QrDecoder.functionMap(2);
        // 4 modules in a row fall in at most 2 codewords, well within what level M corrects
        for (int i = 0, flipped = 0; flipped < 4; i++) {
            if (!fn[i]) {
                g[i] = !g[i];
                flipped++;
            }
        }
        assertEquals("hello, world", QrDecoder.decodeMatrix(g, 25));
        for (int i = 0; i < g.length; i += 3) {
            // XOR with !fn[i] flips every third module that is not a function module, which is too
            // many errors to correct.
            g[i] ^= !fn[i];
        }
        assertNull(QrDecoder.decodeMatrix(g, 25));
        // 24 is not 4v + 17 for any version.
        assertNull(QrDecoder.decodeMatrix(g, 24));
    }
}
