/*
 * Builds a QR module matrix with zxing's own encoder steps, but with one segment forced to byte
 * mode at level M. It picks the version, writes the mode, length and bytes, pads the stream and
 * interleaves it with error correction, then keeps the lowest-penalty mask. It lives in zxing's
 * encoder package to reach helpers there that are not public.
 */
package com.google.zxing.qrcode.encoder;

import com.google.zxing.WriterException;
import com.google.zxing.common.BitArray;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.decoder.Mode;
import com.google.zxing.qrcode.decoder.Version;

import java.nio.charset.StandardCharsets;

/**
 * Test helper: zxing's encoder held to one byte-mode segment at level M, which is all that QrDecoder reads. zxing
 * itself would take numeric or alphanumeric mode for texts such as "1" or a pairing line.
 */
public final class ByteModeQr {
    private ByteModeQr() {}

    /** The module matrix, row-major, of the smallest version from minVersion on that holds text. */
    public static boolean[] encode(String text, int minVersion) throws WriterException {
        ErrorCorrectionLevel m = ErrorCorrectionLevel.M;
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        Version v = Version.getVersionForNumber(minVersion);
        // Needs 4 mode bits, the byte-mode count field for v and 8 bits per byte: "1" at version 2
        // takes 4 + 8 + 8 = 20. Past version 40, getVersionForNumber throws.
        while (!Encoder.willFit(4 + Mode.BYTE.getCharacterCountBits(v) + 8 * data.length, v, m)) {
            v = Version.getVersionForNumber(v.getVersionNumber() + 1);
        }
        BitArray bits = new BitArray();
        Encoder.appendModeInfo(Mode.BYTE, bits);
        Encoder.appendLengthInfo(data.length, v, Mode.BYTE, bits);
        for (byte b : data) {
            bits.appendBits(b & 0xff, 8);
        }
        Version.ECBlocks ec = v.getECBlocksForLevel(m);
        int nData = v.getTotalCodewords() - ec.getTotalECCodewords();
        // Ends and pads the stream to exactly nData codewords.
        Encoder.terminateBits(nData, bits);
        BitArray all = Encoder.interleaveWithECBytes(bits, v.getTotalCodewords(), nData, ec.getNumBlocks());
        int n = v.getDimensionForVersion();
        ByteMatrix best = null;
        int bestPenalty = Integer.MAX_VALUE;
        for (int mask = 0; mask < 8; mask++) {
            ByteMatrix g = new ByteMatrix(n, n);
            MatrixUtil.buildMatrix(all, m, v, mask, g);
            // The four penalty rules are summed; on a tie the earlier mask stays, since only a
            // strictly lower sum replaces it.
            int penalty = MaskUtil.applyMaskPenaltyRule1(g) + MaskUtil.applyMaskPenaltyRule2(g)
                + MaskUtil.applyMaskPenaltyRule3(g) + MaskUtil.applyMaskPenaltyRule4(g);
            if (penalty < bestPenalty) {
                best = g;
                bestPenalty = penalty;
            }
        }
        boolean[] out = new boolean[n * n];
        for (int i = 0; i < out.length; i++) {
            // ByteMatrix.get takes the column first, then the row, so i % n is the column.
            out[i] = best.get(i % n, i / n) == 1;
        }
        return out;
    }
}
