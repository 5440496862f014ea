/*
 * Reads QR symbols from an 8-bit grayscale frame. The frame is thresholded block by block into a
 * dark/light map, and row scans with vertical and horizontal cross-checks collect finder-pattern
 * centres. Finder triples are then ranked by how close they come to an equal-armed right angle.
 * For each triple, in rank order, the symbol size is estimated from finder spacing, a four-point
 * projective transform samples every module centre, and decodeMatrix reads format bits, unmasks,
 * de-interleaves, Reed-Solomon corrects and parses byte-mode segments. decode returns the first
 * success, decodeAll continues while excluding finders already consumed, locate stops after
 * ranking, and parsePairing separately validates a whitespace-separated pairing text.
 */
package com.cyritra.phone;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Software QR decoder. Finds three finder patterns in a grayscale image, maps
 * the symbol onto a module grid with a projective transform sampled at module
 * centres, reads the BCH format bits, removes the mask and Reed-Solomon
 * corrects the codewords per block. Versions 1-10, error correction level M,
 * byte mode only.
 */
public final class QrDecoder {
    private QrDecoder() {}

    /** Decode a single-channel 8-bit image; null when nothing is readable. */
    public static String decode(byte[] gray, int width, int height, int stride) {
        if (width < 40 || height < 40) return null;
        boolean[] dark = binarize(gray, width, height, stride);
        List<Finder> found = finders(dark, width, height);
        if (found.size() < 3) return null;
        // Triples arrive best-scored first, built from at most the 12 most-hit finders, so the
        // first triple that yields a payload wins; an empty payload string also counts as a
        // success.
        for (Finder[] triple : triples(found)) {
            String out = decodeAt(dark, width, height, triple);
            if (out != null) return out;
        }
        return null;
    }

    /** A decoded QR located in the image: its payload, the picked finder
     *  triple (TL,TR,BL image pixels), and the known module-centre anchors
     *  ([module col, module row, image x, image y] flattened) — finder centres
     *  plus alignment-pattern centres. */
    public static final class Mark {
        public String text;
        public double[] f;         // 6: TLx TLy TRx TRy BLx BLy
        public double[] pts = new double[0];       // 4n: col,row (module coords),x,y
        /**
         * Side length of the decoded symbol in modules, 17 + 4 × version.
         */
        public int size;
    }

    /** Every decodable QR in the frame. Greedy: best finder triples first,
     *  skipping any finder already used by an earlier decode. */
    public static List<Mark> decodeAll(byte[] gray, int width, int height, int stride) {
        List<Mark> out = new ArrayList<>();
        if (width < 40 || height < 40) return out;
        boolean[] dark = binarize(gray, width, height, stride);
        List<Finder> found = finders(dark, width, height);
        if (found.size() < 3) return out;
        // Finder has no equals override, and this identity-keyed set makes membership per object,
        // so each finder can serve in at most one decoded mark.
        Set<Finder> used = Collections.newSetFromMap(
                new IdentityHashMap<Finder, Boolean>());
        // A budget of 24 combines up to the 24 most-hit finders, up to 2024 triples, against 12
        // for decode.
        for (Finder[] triple : triples(found, 24)) {
            // Triples are visited in score order, so a lower-scored triple sharing any finder with
            // an earlier decoded mark is skipped even if it would also decode.
            if (used.contains(triple[0]) || used.contains(triple[1])
                    || used.contains(triple[2])) continue;
            Res r = decodeAtR(dark, width, height, triple);
            if (r == null) continue;
            Mark m = new Mark();
            m.text = r.text;
            m.size = r.size;
            m.f = new double[]{triple[0].x, triple[0].y, triple[1].x,
                    triple[1].y, triple[2].x, triple[2].y};
            // The alignment search reuses the homography that produced the successful sampling.
            m.pts = knownPoints(dark, width, height, triple, r);
            out.add(m);
            // Finders are marked used only after a successful decode; failed triples leave their
            // finders available to later triples.
            used.add(triple[0]);
            used.add(triple[1]);
            used.add(triple[2]);
        }
        return out;
    }

    /** Image centres [TLx,TLy,TRx,TRy,BLx,BLy] of the best-ranked finder
     *  triple, without decoding the payload. Null if there is no triple. */
    public static double[] locate(byte[] gray, int width, int height, int stride) {
        // Only ranking is done here: the first triple is returned in pixel-centre coordinates
        // whether or not its symbol would decode.
        boolean[] dark = binarize(gray, width, height, stride);
        List<Finder> found = finders(dark, width, height);
        if (found.size() < 3) return null;
        List<Finder[]> t = triples(found);
        // Three or more finders can still give no triple when none passes the geometric filters in
        // triples.
        if (t.isEmpty()) return null;
        Finder[] p = t.get(0);
        return new double[]{p[0].x, p[0].y, p[1].x, p[1].y, p[2].x, p[2].y};
    }

    /** Parse a "CYRITRA1 CODE PORT ..." pairing string into the fields after the
     *  tag, or null. */
    public static String[] parsePairing(String text) {
        if (text == null) return null;
        // Splitting on runs of whitespace after trimming tolerates extra spaces between fields.
        String[] p = text.trim().split("\\s+");
        // At least four tokens are required: the tag, the code, the port and one or more further
        // fields.
        if (p.length < 4 || !p[0].equals("CYRITRA1")) return null;
        // The code token is rejected when Proto.cleanCode yields null; the raw token, not a
        // cleaned form, is what gets returned.
        if (Proto.cleanCode(p[1]) == null) return null;
        try {
            int port = Integer.parseInt(p[2]);
            // Ports outside 1..65535 are refused; the parsed number is only checked, and p[2] is
            // returned as text.
            if (port <= 0 || port > 65535) return null;
        } catch (NumberFormatException e) {
            return null;
        }
        // The tag is dropped, so rest[0] is the code and rest[1] the port.
        String[] rest = new String[p.length - 1];
        System.arraycopy(p, 1, rest, 0, rest.length);
        return rest;
    }

    // --- internals ---

    static boolean[] binarize(byte[] gray, int w, int h, int stride) {
        // Thresholds each 8×8 block, then marks a pixel dark when it is at or below the mean of
        // the 5×5 neighbourhood of block thresholds around its block. The output is packed w wide
        // while gray is read with its own stride.
        final int B = 8;
        // Ceiling division gives partial blocks at the right and bottom edges a threshold of their
        // own.
        final int bw = (w + B - 1) / B;
        final int bh = (h + B - 1) / B;
        int[] thr = new int[bw * bh];
        for (int by = 0; by < bh; by++) {
            for (int bx = 0; bx < bw; bx++) {
                int lo = 255, hi = 0, sum = 0, n = 0;
                for (int y = by * B; y < Math.min(h, by * B + B); y++) {
                    for (int x = bx * B; x < Math.min(w, bx * B + B); x++) {
                        int v = gray[y * stride + x] & 0xff;
                        sum += v;
                        n++;
                        if (v < lo) lo = v;
                        if (v > hi) hi = v;
                    }
                }
                int t;
                // A block whose range exceeds 24 grey levels has real contrast and uses its mean;
                // e.g. values spanning 40..200 with mean 120 give threshold 120.
                if (hi - lo > 24) {
                    t = sum / n;
                } else {
                    // A flat block gets half its minimum, so a uniformly bright block stays light;
                    // when its minimum is below the weighted average of the up, left (counted
                    // twice) and up-left thresholds, that average is used instead, pulling a flat
                    // block toward dark.
                    t = lo / 2;
                    // Blocks in the first row or column lack the three earlier neighbours and keep
                    // lo / 2.
                    if (by > 0 && bx > 0) {
                        int neigh = (thr[(by - 1) * bw + bx]
                                + 2 * thr[by * bw + bx - 1]
                                + thr[(by - 1) * bw + bx - 1]) / 4;
                        if (lo < neigh) t = neigh;
                    }
                }
                thr[by * bw + bx] = t;
            }
        }
        boolean[] dark = new boolean[w * h];
        for (int by = 0; by < bh; by++) {
            for (int bx = 0; bx < bw; bx++) {
                int sum = 0;
                for (int dy = -2; dy <= 2; dy++) {
                    for (int dx = -2; dx <= 2; dx++) {
                        // Neighbour indices are clamped to the grid, so edge blocks repeat border
                        // thresholds and 25 values are always summed.
                        sum += thr[Math.max(0, Math.min(bh - 1, by + dy)) * bw
                                + Math.max(0, Math.min(bw - 1, bx + dx))];
                    }
                }
                int T = sum / 25;
                for (int y = by * B; y < Math.min(h, by * B + B); y++) {
                    for (int x = bx * B; x < Math.min(w, bx * B + B); x++) {
                        // Pixels equal to the threshold count as dark.
                        dark[y * w + x] = (gray[y * stride + x] & 0xff) <= T;
                    }
                }
            }
        }
        return dark;
    }

    /** Do five run lengths match the 1:1:3:1:1 finder-pattern ratio? */
    static boolean ratios(int[] c) {
        // A zero run fails at once, so a window still missing a run never matches.
        int total = 0;
        for (int v : c) {
            if (v == 0) return false;
            total += v;
        }
        // Fewer than 7 pixels cannot give one pixel per module.
        if (total < 7) return false;
        double unit = total / 7.0;
        // For runs 2,2,6,2,2 the unit is 2 and the tolerance 1.25, so each outer run must lie
        // within 1.25 of 2 and the centre within 3.75 of 6.
        double tol = unit / 1.6;
        return Math.abs(unit - c[0]) < tol
                && Math.abs(unit - c[1]) < tol
                && Math.abs(3 * unit - c[2]) < 3 * tol
                && Math.abs(unit - c[3]) < tol
                && Math.abs(unit - c[4]) < tol;
    }

    /** Walk the dark run through (px,py) along (dx,dy) and check the 1:1:3:1:1
     *  profile; returns the centre's offset along the line (module size in
     *  modsOut[0]), or NaN. */
    static double crossCheck(boolean[] dark, int w, int h, double fx,
                                     double fy, int dx, int dy, int maxRun,
                                     double[] modsOut) {
        // The start point is rounded to a pixel, and the returned offset is relative to that
        // rounded pixel, not to (fx, fy).
        int px = (int) Math.round(fx), py = (int) Math.round(fy);
        if (px < 0 || py < 0 || px >= w || py >= h || !dark[py * w + px]) {
            return Double.NaN;
        }
        int[] c = new int[5];
        int k = 0;
        // Walking backwards counts the start pixel into the centre run, then the light run and the
        // outer dark run; the outer loops stop once a run reaches maxRun + 1, which bounds the
        // walk through large uniform areas.
        while (inBounds(w, h, px - k * dx, py - k * dy)
                && dark[(py - k * dy) * w + px - k * dx]) {
            c[2]++;
            k++;
        }
        while (inBounds(w, h, px - k * dx, py - k * dy)
                && !dark[(py - k * dy) * w + px - k * dx] && c[1] <= maxRun) {
            c[1]++;
            k++;
        }
        while (inBounds(w, h, px - k * dx, py - k * dy)
                && dark[(py - k * dy) * w + px - k * dx] && c[0] <= maxRun) {
            c[0]++;
            k++;
        }
        // The forward walk starts one step past the start pixel so it is not counted twice.
        int k2 = 1;
        while (inBounds(w, h, px + k2 * dx, py + k2 * dy)
                && dark[(py + k2 * dy) * w + px + k2 * dx]) {
            c[2]++;
            k2++;
        }
        while (inBounds(w, h, px + k2 * dx, py + k2 * dy)
                && !dark[(py + k2 * dy) * w + px + k2 * dx] && c[3] <= maxRun) {
            c[3]++;
            k2++;
        }
        while (inBounds(w, h, px + k2 * dx, py + k2 * dy)
                && dark[(py + k2 * dy) * w + px + k2 * dx] && c[4] <= maxRun) {
            c[4]++;
            k2++;
        }
        // Runs hitting the frame edge simply end there; an empty outer run then fails the ratio
        // test.
        if (!ratios(c)) return Double.NaN;
        // The module size is the whole pattern length over 7, written into the caller's array.
        modsOut[0] = (c[0] + c[1] + c[2] + c[3] + c[4]) / 7.0;
        // Midpoint of the first and last centre-run pixel indices relative to the start pixel;
        // e.g. with the start pixel plus two more behind and two ahead, k − c0 − c1 = 3 and k2 −
        // c3 − c4 = 3, giving (−3 + 0.5 + 3 − 0.5) / 2 = 0.
        return (-(k - c[0] - c[1]) + 0.5 + ((k2 - c[3] - c[4]) - 0.5)) / 2.0;
    }

    /**
     * Candidate finder centre with hit-weighted running averages of position and module size; hits
     * counts merged row detections and starts at 1.
     */
    static final class Finder {
        double x, y, mod;
        int hits = 1;

        Finder(double x, double y, double mod) {
            this.x = x;
            this.y = y;
            this.mod = mod;
        }
    }

    /**
     * Scans every row with a five-run state machine (even states dark runs, odd states light);
     * each row match that passes a vertical then a horizontal cross-check is merged into a nearby
     * candidate or added as a new one. Only candidates with two or more detections are returned,
     * moved to pixel-centre coordinates.
     */
    static List<Finder> finders(boolean[] dark, int w, int h) {
        List<Finder> cents = new ArrayList<>();
        // crossCheck writes its module size here; only the horizontal call's value is read, since
        // it overwrites the vertical one.
        double[] scratch = new double[1];
        for (int y = 0; y < h; y++) {
            int[] c = new int[5];
            int state = 0;
            // x runs to w inclusive and that extra position reads as light, so a pattern ending at
            // the right edge still closes its last run.
            for (int x = 0; x <= w; x++) {
                boolean d = x < w && dark[y * w + x];
                if (d) {
                    // A dark pixel ending a light run (odd state) opens the next dark run.
                    if ((state & 1) == 1) state++;
                    if (state > 4) state = 4;
                    c[state]++;
                } else if ((state & 1) == 0) {
                    if (state == 4) {
                        if (ratios(c)) {
                            // x is the first light pixel after the window, so cx is the middle of
                            // the centre run in pixel-edge terms; e.g. runs 2,2,6,2,2 ending
                            // before x = 20 give cx = 20 − 2 − 2 − 3 = 13.
                            double cx = x - c[4] - c[3] - c[2] / 2.0;
                            int total = c[0] + c[1] + c[2] + c[3] + c[4];
                            double cy = y;
                            // Outer runs are capped at twice the centre-run width; the vertical
                            // check recentres cy, and the horizontal check then runs along the
                            // recentred row.
                            double vy = crossCheck(dark, w, h, cx, cy, 0, 1,
                                    c[2] * 2, scratch);
                            if (!Double.isNaN(vy)) {
                                cy += vy;
                                double vx = crossCheck(dark, w, h, cx, cy, 1, 0,
                                        c[2] * 2, scratch);
                                if (!Double.isNaN(vx)) {
                                    // vx is measured from the rounded pixel that crossCheck walked from.
                                    cx = Math.round(cx) + vx;
                                    // Module size averages the horizontal cross-check estimate
                                    // with the row-scan estimate.
                                    double mod = (scratch[0] + total / 7.0) / 2.0;
                                    boolean merged = false;
                                    for (Finder f : cents) {
                                        // Merging needs the centre within one module on both axes
                                        // and module sizes within half the candidate's (at least 1
                                        // px), so successive rows through one finder collapse into
                                        // a single candidate.
                                        if (Math.abs(f.x - cx) <= mod
                                                && Math.abs(f.y - cy) <= mod
                                                && Math.abs(f.mod - mod)
                                                <= Math.max(1.0, f.mod * 0.5)) {
                                            // Hit-weighted means give each merged detection equal
                                            // weight.
                                            f.x = (f.x * f.hits + cx) / (f.hits + 1);
                                            f.y = (f.y * f.hits + cy) / (f.hits + 1);
                                            f.mod = (f.mod * f.hits + mod) / (f.hits + 1);
                                            f.hits++;
                                            merged = true;
                                            break;
                                        }
                                    }
                                    if (!merged) cents.add(new Finder(cx, cy, mod));
                                }
                            }
                        }
                        // Slides the window by two runs: the last dark, light and dark runs become
                        // runs 0 to 2 and the current light pixel starts run 3, so overlapping
                        // patterns are still tested.
                        c[0] = c[2];
                        c[1] = c[3];
                        c[2] = c[4];
                        c[4] = 0;
                        c[3] = 1;
                        state = 3;
                    } else {
                        // At row start a light pixel moves to state 1 with run 0 still empty;
                        // ratios rejects any window holding a zero run.
                        c[++state]++;
                    }
                } else {
                    c[state]++;
                }
            }
        }
        List<Finder> out = new ArrayList<>();
        for (Finder f : cents) {
            // A candidate needs at least two merged detections to be kept.
            if (f.hits >= 2) {
                // Positions so far are pixel indices; +0.5 moves them to pixel-centre coordinates,
                // which the sampling step floors back to indices.
                f.x += 0.5;
                f.y += 0.5;
                out.add(f);
            }
        }
        return out;
    }

    /**
     * Default budget of 12 finders, at most 220 triples.
     */
    static List<Finder[]> triples(List<Finder> fs) { return triples(fs, 12); }

    /**
     * Candidates are the budget most-hit finders; each triple is put in TL, TR, BL order, filtered
     * on module-size agreement, arm length and squareness, and kept in ascending score order.
     */
    static List<Finder[]> triples(List<Finder> fs, int budget) {
        // Sorts the caller's list in place, most hits first.
        fs.sort((p, q) -> q.hits - p.hits);
        int n = Math.min(fs.size(), budget);
        List<Finder[]> best = new ArrayList<>();
        List<Double> bscore = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                for (int k = j + 1; k < n; k++) {
                    Finder[] t = order(fs.get(i), fs.get(j), fs.get(k));
                    double mod = (t[0].mod + t[1].mod + t[2].mod) / 3.0;
                    // Each finder's module size must be within 40% of the triple's mean.
                    if (Math.abs(t[0].mod - mod) > 0.4 * mod
                            || Math.abs(t[1].mod - mod) > 0.4 * mod
                            || Math.abs(t[2].mod - mod) > 0.4 * mod) continue;
                    double ux = t[1].x - t[0].x, uy = t[1].y - t[0].y;
                    double vx = t[2].x - t[0].x, vy = t[2].y - t[0].y;
                    double du = Math.hypot(ux, uy), dv = Math.hypot(vx, vy);
                    // Both arms must span at least 10 modules; version 1 finder centres are
                    // already 14 modules apart.
                    if (du < 10 * mod || dv < 10 * mod) continue;
                    double cos = (ux * vx + uy * vy) / (du * dv);
                    double reg = Math.abs(du - dv) / Math.max(du, dv);
                    // |cos| ≤ 0.35 admits roughly 69.5° to 110.5° at the corner and arm lengths
                    // may differ by up to 30%; e.g. arms of 100 and 90 px at a right angle score 0
                    // + 0.1 = 0.1.
                    if (Math.abs(cos) > 0.35 || reg > 0.3) continue;
                    double score = Math.abs(cos) + reg;
                    int pos = 0;
                    while (pos < bscore.size() && bscore.get(pos) <= score) pos++;
                    // The insertion point lies after every equal or lower score, so ties keep
                    // generation order.
                    bscore.add(pos, score);
                    best.add(pos, t);
                }
            }
        }
        return best;
    }

    /**
     * Takes the finder opposite the longest side as top-left, the right-angle corner, and uses the
     * cross-product sign to separate the others: with y downward, TL (0,0), p1 (10,0), p2 (0,10)
     * give cross 100 > 0, so p1 is TR and p2 BL.
     */
    static Finder[] order(Finder a, Finder b, Finder c) {
        double ab = dist(a, b), bc = dist(b, c), ac = dist(a, c);
        Finder tl, p1, p2;
        if (bc >= ab && bc >= ac) {
            tl = a;
            p1 = b;
            p2 = c;
        } else if (ac >= ab && ac >= bc) {
            tl = b;
            p1 = a;
            p2 = c;
        } else {
            tl = c;
            p1 = a;
            p2 = b;
        }
        double cross = (p1.x - tl.x) * (p2.y - tl.y) - (p1.y - tl.y) * (p2.x - tl.x);
        return cross > 0 ? new Finder[]{tl, p1, p2} : new Finder[]{tl, p2, p1};
    }

    static double dist(Finder a, Finder b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }

    /**
     * Successful decode: payload, symbol size in modules, and the module-to-image homography that
     * sampled it.
     */
    static final class Res {
        String text;
        int size;
        double[] homography;
    }

    /** Known module anchors under a decoded mark: finder centres (module
     *  3.5/n-3.5) plus every alignment pattern, each located by searching
     *  around the position the sampling transform predicts for the best match
     *  of the alignment kernel. Per module: [col, row, x, y]. */
    static double[] knownPoints(boolean[] dark, int w, int h,
                                        Finder[] t, Res r) {
        // Symbol size back to version, e.g. n = 45 gives version 7.
        int n = r.size, version = (n - 17) / 4;
        // Searches ±1.5 modules in eighth-module steps, 25 × 25 positions per pattern.
        double K = 0.125, R = 1.5;
        List<double[]> pts = new ArrayList<>();
        // Finder centres sit 3.5 modules in from the symbol edges.
        pts.add(new double[]{3.5, 3.5, t[0].x, t[0].y});
        pts.add(new double[]{n - 3.5, 3.5, t[1].x, t[1].y});
        pts.add(new double[]{3.5, n - 3.5, t[2].x, t[2].y});
        int[] al = alignPositions(version);
        int na = al.length;
        for (int c = 0; c < na; c++) {
            for (int rw = 0; rw < na; rw++) {
                // These three grid positions coincide with finder patterns; version 1 adds nothing
                // because its alignment list is empty.
                if ((c == 0 && rw == 0) || (c == 0 && rw == na - 1)
                        || (c == na - 1 && rw == 0)) continue;
                // +0.5 moves from module index to module centre, matching the sampling convention.
                double mc = al[c] + 0.5, mr = al[rw] + 0.5;
                double[] c0 = apply(r.homography, mc, mr);
                // One-module steps along columns and rows measured at this point, so the kernel
                // follows local perspective.
                double[] cu = apply(r.homography, mc + 1, mr);
                double[] cv = apply(r.homography, mc, mr + 1);
                double ox = c0[0], oy = c0[1];
                double ux = cu[0] - ox, uy = cu[1] - oy;
                double vx = cv[0] - ox, vy = cv[1] - oy;
                // A position needs at least 22 of 25 matching kernel samples to count; the
                // centroid is taken over positions sharing the top score, and with none the
                // pattern adds no anchor.
                int best = 22;
                double sxs = 0, sys = 0;
                int cnt = 0;
                for (double v = -R; v <= R + 1e-9; v += K) {
                    for (double u = -R; u <= R + 1e-9; u += K) {
                        double px = ox + u * ux + v * vx, py = oy + u * uy + v * vy;
                        int con = 0;
                        for (int ky = -2; ky <= 2; ky++) {
                            for (int kx = -2; kx <= 2; kx++) {
                                // The kernel expects dark on rings 0 and 2 and light on ring 1;
                                // off-frame samples never match.
                                int ring = Math.max(Math.abs(kx), Math.abs(ky));
                                int ix = (int) Math.floor(px + kx * ux + ky * vx);
                                int iy = (int) Math.floor(py + kx * uy + ky * vy);
                                if (inBounds(w, h, ix, iy)
                                        && dark[iy * w + ix] == (ring != 1)) con++;
                            }
                        }
                        if (con > best) { best = con; sxs = 0; sys = 0; cnt = 0; }
                        if (con == best) { sxs += px; sys += py; cnt++; }
                    }
                }
                // centroid of the best-scoring positions
                if (cnt > 0) pts.add(new double[]{mc, mr, sxs / cnt, sys / cnt});
            }
        }
        double[] flat = new double[pts.size() * 4];
        for (int i = 0; i < pts.size(); i++) System.arraycopy(pts.get(i), 0, flat, i * 4, 4);
        return flat;
    }

    static String decodeAt(boolean[] dark, int w, int h, Finder[] t) {
        Res r = decodeAtR(dark, w, h, t);
        return r == null ? null : r.text;
    }

    /**
     * Estimates symbol size from finder spacing, then tries that size and sizes one version above
     * and below until one samples fully inside the frame and decodes.
     */
    static Res decodeAtR(boolean[] dark, int w, int h, Finder[] t) {
        double m1 = (t[0].mod + t[1].mod) / 2, m2 = (t[0].mod + t[2].mod) / 2;
        // Finder centres lie n − 7 modules apart, so n is the mean arm length in modules plus 7;
        // e.g. arms of 140 and 142 px at 5 px per module give round(28.2) + 7 = 35.
        int raw = (int) Math.round((dist(t[0], t[1]) / m1 + dist(t[0], t[2]) / m2) / 2) + 7;
        // snap to a valid symbol size (17 + 4v)
        switch (raw & 3) {
            // Valid sizes are 1 mod 4; remainder 0 rounds up by 1, remainder 2 down by 1,
            // remainder 3 up by 2, so 35 becomes 37.
            case 0: raw += 1; break;
            case 2: raw -= 1; break;
            case 3: raw += 2; break;
            default: break;
        }
        // The estimated size is tried first, then one version larger, then one smaller; sizes
        // outside versions 1–10 are skipped.
        for (int c : new int[]{0, 4, -4}) {
            int n = raw + c, version = (n - 17) / 4;
            if (version < 1 || version > 10) continue;
            double[] hmat = transform(dark, w, h, t, n);
            boolean[] grid = new boolean[n * n];
            boolean ok = true;
            for (int y = 0; y < n; y++) {
                for (int x = 0; x < n; x++) {
                    // Each module is read at its centre (x + 0.5, y + 0.5) through the homography
                    // and floored to a pixel.
                    double[] p = apply(hmat, x + 0.5, y + 0.5);
                    int px = (int) Math.floor(p[0]), py = (int) Math.floor(p[1]);
                    // Any module centre landing off-frame abandons this size.
                    if (!inBounds(w, h, px, py)) { ok = false; break; }
                    grid[y * n + x] = dark[py * w + px];
                }
                if (!ok) break;
            }
            if (ok) {
                String text = decodeMatrix(grid, n);
                if (text != null) {
                    Res res = new Res();
                    res.text = text;
                    res.size = n;
                    res.homography = hmat;
                    return res;
                }
            }
        }
        return null;
    }

    /**
     * Builds the module-to-image homography for size n from the three finder centres and a fourth
     * anchor near the lower-right alignment pattern.
     */
    static double[] transform(boolean[] dark, int w, int h, Finder[] t, int n) {
        double spanU = n - 6.5;
        // Per-module steps along the top and left edges, since finder centres are n − 7 modules
        // apart.
        double ux = (t[1].x - t[0].x) / (n - 7), uy = (t[1].y - t[0].y) / (n - 7);
        double vx = (t[2].x - t[0].x) / (n - 7), vy = (t[2].y - t[0].y) / (n - 7);
        // Extrapolates the parallelogram corner to module centre (n − 6.5, n − 6.5), n − 10
        // modules from TL on both axes, where the lower-right alignment pattern sits from version
        // 2.
        double fou = t[0].x + (spanU - 3.5) * (ux + vx), fov = t[0].y + (spanU - 3.5) * (uy + vy);
        double[] fc = null;
        // Version 1 (n = 21) has no alignment pattern, so the prediction itself is used.
        if (n >= 25) {
            // Search around the predicted alignment pattern for the best match
            // of the dark centre / light ring / dark ring kernel, and use the
            // centroid of the best-scoring positions.
            double K = 0.25, R = 4.0;
            // With K = 0.25 and R = 4 there are 33 × 33 positions over ±4 modules; a position
            // needs at least 21 of 25 matching samples to count.
            int best = 21;
            double sxs = 0, sys = 0;
            int cnt = 0;
            for (double v = -R; v <= R + 1e-9; v += K) {
                for (double u = -R; u <= R + 1e-9; u += K) {
                    double px = fou + u * ux + v * vx, py = fov + u * uy + v * vy;
                    int con = 0;
                    for (int ky = -2; ky <= 2; ky++) {
                        for (int kx = -2; kx <= 2; kx++) {
                            int ring = Math.max(Math.abs(kx), Math.abs(ky));
                            int ix = (int) Math.floor(px + kx * ux + ky * vx);
                            int iy = (int) Math.floor(py + kx * uy + ky * vy);
                            if (inBounds(w, h, ix, iy)
                                    && dark[iy * w + ix] == (ring != 1)) con++;
                        }
                    }
                    if (con > best) { best = con; sxs = 0; sys = 0; cnt = 0; }
                    if (con == best) { sxs += px; sys += py; cnt++; }
                }
            }
            // With no qualifying position the predicted point is used instead.
            if (cnt > 0) fc = new double[]{sxs / cnt, sys / cnt};
        }
        return homography(
                new double[][]{{3.5, 3.5}, {n - 3.5, 3.5}, {3.5, n - 3.5},
                        {n - 6.5, n - 6.5}},
                new double[][]{{t[0].x, t[0].y}, {t[1].x, t[1].y}, {t[2].x, t[2].y},
                        fc != null ? fc : new double[]{fou, fov}});
    }

    /**
     * Solves the eight-unknown linear system for a 3×3 projective matrix with h[8] = 1 from four
     * point pairs, by Gauss-Jordan elimination with partial pivoting; a vanishing pivot, e.g.
     * three collinear points, returns the identity.
     */
    static double[] homography(double[][] src, double[][] dst) {
        double[][] A = new double[8][9];
        for (int i = 0; i < 4; i++) {
            double sx = src[i][0], sy = src[i][1], tx = dst[i][0], ty = dst[i][1];
            // Each pair gives two rows from tx · (h6·sx + h7·sy + 1) = h0·sx + h1·sy + h2 and
            // likewise for ty; column 8 holds the right-hand side.
            A[2 * i] = new double[]{sx, sy, 1, 0, 0, 0, -tx * sx, -tx * sy, tx};
            A[2 * i + 1] = new double[]{0, 0, 0, sx, sy, 1, -ty * sx, -ty * sy, ty};
        }
        for (int c = 0; c < 8; c++) {
            int piv = c;
            for (int r = c + 1; r < 8; r++) if (Math.abs(A[r][c]) > Math.abs(A[piv][c])) piv = r;
            double[] tmp = A[c];
            A[c] = A[piv];
            A[piv] = tmp;
            if (Math.abs(A[c][c]) < 1e-12) return new double[]{1, 0, 0, 0, 1, 0, 0, 0, 1};
            for (int r = 0; r < 8; r++) {
                if (r != c) {
                    double f = A[r][c] / A[c][c];
                    for (int k = c; k < 9; k++) A[r][k] -= f * A[c][k];
                }
            }
        }
        double[] hh = new double[9];
        // After full elimination each row keeps one nonzero coefficient, so its right-hand side
        // over the pivot is the unknown.
        for (int i = 0; i < 8; i++) hh[i] = A[i][8] / A[i][i];
        hh[8] = 1;
        return hh;
    }

    /**
     * Maps module coordinates to image pixels with perspective division by the third row.
     */
    static double[] apply(double[] hh, double x, double y) {
        double wz = hh[6] * x + hh[7] * y + hh[8];
        return new double[]{(hh[0] * x + hh[1] * y + hh[2]) / wz,
                (hh[3] * x + hh[4] * y + hh[5]) / wz};
    }

    // --- version tables (versions 1..10) ---

    static final int[] ECC_M = {0, 10, 16, 26, 18, 24, 16, 18, 22, 22, 26};
    /**
     * Indexed by version, index 0 unused: ECC_M is error-correction codewords per block and
     * BLOCKS_M the block count at level M; e.g. version 9 has 5 blocks of 22 parity codewords.
     */
    static final int[] BLOCKS_M = {0, 1, 1, 1, 2, 2, 4, 4, 4, 5, 5};

    /**
     * Counts data-carrying modules: the base polynomial leaves out finders, separators, timing,
     * format areas and the dark module; e.g. v = 1 gives 208 (26 codewords) and v = 2 gives 384 −
     * 25 = 359 (44 codewords).
     */
    static int rawModules(int v) {
        int r = (16 * v + 128) * v + 64;
        if (v >= 2) {
            int na = v / 7 + 2;
            // Removes alignment patterns and their overlap with timing, then the two
            // version-information areas (36 modules) from version 7 on.
            r -= (25 * na - 10) * na - 55;
            if (v >= 7) r -= 36;
        }
        return r;
    }

    /**
     * Alignment centre coordinates along one axis, shared by rows and columns: the first is 6, the
     * last n − 7, and the rest step back by an even spacing; e.g. v = 7: na = 3, step = (35 / 4) ×
     * 2 = 16, giving 6, 22, 38.
     */
    static int[] alignPositions(int v) {
        if (v == 1) return new int[0];
        int na = v / 7 + 2;
        int step = ((v * 4 + na * 2 + 1) / (2 * na - 2)) * 2;
        int[] p = new int[na];
        p[0] = 6;
        for (int i = na - 1, pos = v * 4 + 10; i >= 1; i--, pos -= step) p[i] = pos;
        return p;
    }

    /**
     * Marks modules that hold no data: timing row and column 6, the finder-and-format corners (9×9
     * top-left, 9 rows by 8 columns top-right, 8 rows by 9 columns bottom-left), alignment
     * patterns and, from version 7, both 6×3 version blocks.
     */
    static boolean[] functionMap(int v) {
        int n = 17 + 4 * v;
        boolean[] f = new boolean[n * n];
        for (int k = 0; k < n; k++) {
            f[6 * n + k] = true;
            f[k * n + 6] = true;
        }
        for (int y = 0; y < 9; y++) for (int x = 0; x < 9; x++) f[y * n + x] = true;
        for (int y = 0; y < 9; y++) for (int x = n - 8; x < n; x++) f[y * n + x] = true;
        for (int y = n - 8; y < n; y++) for (int x = 0; x < 9; x++) f[y * n + x] = true;
        int[] al = alignPositions(v);
        int na = al.length;
        for (int c = 0; c < na; c++) {
            for (int r = 0; r < na; r++) {
                if ((c == 0 && r == 0) || (c == 0 && r == na - 1)
                        || (c == na - 1 && r == 0)) continue;
                for (int dy = -2; dy <= 2; dy++)
                    for (int dx = -2; dx <= 2; dx++)
                        f[(al[r] + dy) * n + al[c] + dx] = true;
            }
        }
        if (v >= 7) {
            for (int i = 0; i < 18; i++) {
                // a covers columns n − 11 .. n − 9 and b rows 0..5 for the top-right block;
                // swapping them marks the bottom-left one.
                int a = n - 11 + i % 3, b = i / 3;
                f[b * n + a] = true;
                f[a * n + b] = true;
            }
        }
        return f;
    }

    /**
     * Mask condition for the module at column x, row y; true means the bit is flipped, so XOR
     * restores it. Values above 6 fall to pattern 7.
     */
    static boolean maskBit(int mask, int x, int y) {
        switch (mask) {
            case 0: return (x + y) % 2 == 0;
            case 1: return y % 2 == 0;
            case 2: return x % 3 == 0;
            case 3: return (x + y) % 3 == 0;
            case 4: return ((x / 3) + (y / 2)) % 2 == 0;
            case 5: return (x * y) % 2 + (x * y) % 3 == 0;
            case 6: return ((x * y) % 2 + (x * y) % 3) % 2 == 0;
            default: return ((x + y) % 2 + (x * y) % 3) % 2 == 0;
        }
    }

    /** Decode a (17+4v)² boolean module matrix; null if unreadable. */
    public static String decodeMatrix(boolean[] g, int n) {
        // n must equal 17 + 4v for v in 1..10; e.g. 23 gives version 1 by integer division but
        // fails the equality.
        int version = (n - 17) / 4;
        if (version < 1 || version > 10 || n != 17 + 4 * version) return null;
        int f1 = 0;
        // First format copy: column 8 down rows 0–5, 7, 8, then row 8 leftward through columns 7,
        // 5..0, skipping the timing line at index 6.
        for (int k = 0; k <= 5; k++) f1 |= bit(g, n, 8, k) << k;
        f1 |= bit(g, n, 8, 7) << 6;
        f1 |= bit(g, n, 8, 8) << 7;
        f1 |= bit(g, n, 7, 8) << 8;
        for (int k = 9; k < 15; k++) f1 |= bit(g, n, 14 - k, 8) << k;
        int f2 = 0;
        // Second copy: row 8 from the right edge leftward for bits 0–7, then column 8 over rows n
        // − 7 .. n − 1 for bits 8–14.
        for (int k = 0; k < 8; k++) f2 |= bit(g, n, n - 1 - k, 8) << k;
        for (int k = 8; k < 15; k++) f2 |= bit(g, n, 8, n - 15 + k) << k;
        int data = -1, bestD = 99;
        // Tries all 32 five-bit format values and keeps the one whose coded pattern is nearest in
        // Hamming distance to either copy; the lowest value wins ties.
        for (int cand = 0; cand < 32; cand++) {
            int patt = formatPattern(cand);
            int d = Math.min(Integer.bitCount(patt ^ f1), Integer.bitCount(patt ^ f2));
            if (d < bestD) {
                bestD = d;
                data = cand;
            }
        }
        // More than 3 differing bits against both copies counts as unreadable.
        if (bestD > 3 || (data >> 3) != 0) return null;  // only EC level M
        int mask = data & 7;
        boolean[] fn = functionMap(version);
        // Codewords are data modules over 8; leftover remainder bits are never read.
        int raw = rawModules(version), total = raw / 8;
        byte[] cw = new byte[total];
        // Reads two-column strips from the right edge, alternating upward and downward, right
        // column before left within each row.
        int bi = 0, col = n - 1;
        while (col >= 1) {
            // Column 6 is the vertical timing line, so the strip that would start there shifts to
            // columns 5 and 4.
            if (col == 6) col = 5;
            for (int i = 0; i < n; i++) {
                for (int side = 0; side < 2; side++) {
                    int cx = col - side;
                    // ((col + 1) & 2) == 0 selects upward travel; for n = 21 the strip at column
                    // 20 goes up from the bottom and the one at column 18 goes down.
                    int cy = ((col + 1) & 2) == 0 ? n - 1 - i : i;
                    // Function modules are skipped, and modules past the last codeword bit are
                    // ignored.
                    if (fn[cy * n + cx] || bi >= total * 8) continue;
                    boolean bt = g[cy * n + cx] ^ maskBit(mask, cx, cy);
                    // Bits fill each codeword most significant first.
                    if (bt) cw[bi >> 3] |= 0x80 >> (bi & 7);
                    bi++;
                }
            }
            col -= 2;
        }
        int blocks = BLOCKS_M[version], ecc = ECC_M[version];
        // Short blocks come first: g2 of them hold g1 codewords, the rest g1 + 1; e.g. version 9
        // has 292 codewords in 5 blocks, so g1 = 58 with 3 short and 2 long blocks.
        int g2 = blocks - total % blocks, g1 = total / blocks, g1len = g1 + 1;
        int[][] block = new int[blocks][g1len];
        int pos = 0;
        // Codewords are interleaved column by column across blocks; at data index g1 − ecc only
        // long blocks hold a codeword, so short blocks skip that slot and the parity columns line
        // up.
        for (int i = 0; i <= g1; i++) {
            for (int j = 0; j < blocks; j++) {
                if (i == g1 - ecc && j < g2) continue;
                block[j][i] = cw[pos++] & 0xff;
            }
        }
        ByteList out = new ByteList();
        for (int j = 0; j < blocks; j++) {
            // Each block is rebuilt in order without the unused slot of short blocks.
            int[] b = new int[j < g2 ? g1 : g1len];
            int p = 0;
            for (int i = 0; i <= g1; i++) {
                if (j < g2 && i == g1 - ecc) continue;
                b[p++] = block[j][i];
            }
            // A block that cannot be repaired rejects the whole symbol; otherwise its data
            // codewords are appended and parity dropped.
            if (!ReedSolomon.correct(b, ecc)) return null;
            for (int i = 0; i < b.length - ecc; i++) out.add(b[i]);
        }
        int[] data8 = out.toArray();
        StringBuilder sb = new StringBuilder();
        byte[] buf = new byte[data8.length];
        int p = 0;
        // Parses while a 4-bit mode fits: 0 ends the stream, 4 (byte mode) is read, any other mode
        // rejects; a stream opening with the terminator yields an empty string.
        while (p + 4 <= data8.length * 8) {
            int mode = bits(data8, p, 4);
            p += 4;
            if (mode == 0) break;
            if (mode != 4) return null;
            // Character count uses 8 bits up to version 9 and 16 at version 10.
            int cb = version <= 9 ? 8 : 16;
            if (p + cb > data8.length * 8) return null;
            int count = bits(data8, p, cb);
            p += cb;
            // A count running past the data bits rejects the symbol; a passing count never exceeds
            // the data codewords, so buf always has room.
            if (p + count * 8 > data8.length * 8) return null;
            for (int i = 0; i < count; i++) {
                buf[i] = (byte) bits(data8, p, 8);
                p += 8;
            }
            // Each segment's bytes are decoded as UTF-8 and appended.
            sb.append(new String(buf, 0, count, StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    static int bit(boolean[] g, int n, int x, int y) {
        return g[y * n + x] ? 1 : 0;
    }

    /**
     * Reads n bits most significant first from bit offset at across the byte values; e.g. data
     * {0xA5}, at 0, n 4 gives 0b1010 = 10.
     */
    static int bits(int[] data, int at, int n) {
        int v = 0;
        for (int i = 0; i < n; i++, at++) {
            v = (v << 1) | ((data[at >> 3] >> (7 - (at & 7))) & 1);
        }
        return v;
    }

    /**
     * BCH-encodes a 5-bit format value: ten shift-and-reduce steps leave the 10-bit remainder of
     * data × x^10 modulo 0x537, appended below the data before the fixed mask is XORed in.
     */
    static int formatPattern(int data) {
        int rem = data;
        for (int i = 0; i < 10; i++) rem = (rem << 1) ^ ((rem >> 9) * 0x537);
        return ((data << 10) | rem) ^ 0x5412;
    }

    static boolean inBounds(int w, int h, int x, int y) {
        return x >= 0 && y >= 0 && x < w && y < h;
    }

    /**
     * Growable list of byte values; capacity doubles from 64 when full.
     */
    static final class ByteList {
        int[] data = new int[64];
        int count;

        void add(int v) {
            if (count == data.length) data = Arrays.copyOf(data, count * 2);
            data[count++] = v;
        }

        int[] toArray() {
            return Arrays.copyOf(data, count);
        }
    }

    /** GF(256) Reed-Solomon error correction (Berlekamp-Massey, Chien search,
     *  Forney). Corrections are applied in place. */
    static final class ReedSolomon {
        /**
         * EXP holds powers of 2 in GF(256) under field polynomial 0x11D, repeated to 512 entries
         * so a sum of two logs (at most 508) needs no reduction; LOG inverts it, with LOG[0]
         * unused.
         */
        static final int[] EXP = new int[512];
        static final int[] LOG = new int[256];

        static {
            int x = 1;
            for (int i = 0; i < 255; i++) {
                EXP[i] = x;
                LOG[x] = i;
                x <<= 1;
                if (x >= 256) x ^= 0x11D;
            }
            for (int i = 255; i < 512; i++) EXP[i] = EXP[i - 255];
        }

        static int mul(int a, int b) {
            return a == 0 || b == 0 ? 0 : EXP[LOG[a] + LOG[b]];
        }

        /**
         * Subtracts logs modulo 255; b must be nonzero.
         */
        static int div(int a, int b) {
            return a == 0 ? 0 : EXP[(LOG[a] + 255 - LOG[b]) % 255];
        }

        /** Correct {@code c} in place using its {@code ecc} parity symbols.
         *  True when the block is valid afterwards. */
        static boolean correct(int[] c, int ecc) {
            int len = c.length;
            int[] synd = new int[ecc];
            boolean any = false;
            // Syndrome i is the block evaluated at α^i by Horner's rule with c[0] as the
            // highest-degree coefficient; all zero means no detectable error.
            for (int i = 0; i < ecc; i++) {
                int s = 0;
                for (int x : c) s = mul(s, EXP[i]) ^ x;
                synd[i] = s;
                if (s != 0) any = true;
            }
            if (!any) return true;
            // Berlekamp-Massey: error locator polynomial
            int[] loc = new int[ecc + 1], oldLoc = new int[ecc + 1];
            loc[0] = 1;
            oldLoc[0] = 1;
            int deg = 0, oldDelta = 1, shift = 1;
            // delta is the discrepancy between syndrome i and the current locator's prediction;
            // when nonzero, a scaled, shifted copy of the previous locator corrects it, and the
            // degree grows only when 2·deg ≤ i.
            for (int i = 0; i < ecc; i++) {
                int delta = synd[i];
                for (int j = 1; j <= deg; j++) delta ^= mul(loc[j], synd[i - j]);
                if (delta != 0) {
                    // The locator before correction becomes the new previous locator if the degree
                    // changes.
                    int[] t = loc.clone();
                    int factor = div(delta, oldDelta);
                    for (int j = 0; j + shift <= ecc; j++) {
                        loc[j + shift] ^= mul(factor, oldLoc[j]);
                    }
                    if (2 * deg <= i) {
                        oldLoc = t;
                        oldDelta = delta;
                        deg = i + 1 - deg;
                        shift = 1;
                    } else {
                        shift++;
                    }
                } else {
                    shift++;
                }
            }
            // More than ecc / 2 errors cannot be located; e.g. ecc = 22 allows at most 11.
            if (2 * deg > ecc) return false;
            // omega = synd[0..] * loc mod x^ecc
            int[] omega = new int[ecc];
            for (int i = 0; i < ecc; i++) {
                for (int j = 0; j <= Math.min(i, deg); j++) {
                    omega[i] ^= mul(loc[j], synd[i - j]);
                }
            }
            int found = 0;
            // Chien search: position pos has locator X = α^(len − 1 − pos) because c[0] is the top
            // coefficient, and it is in error when the locator vanishes at X⁻¹.
            for (int pos = 0; pos < len; pos++) {
                int xi = EXP[(len - 1 - pos) % 255];
                int xiInv = EXP[(255 - (len - 1 - pos) % 255) % 255];
                int lVal = 0, power = 1;
                for (int j = 0; j <= deg; j++) {
                    lVal ^= mul(loc[j], power);
                    power = mul(power, xiInv);
                }
                if (lVal == 0) {
                    // Forney: the error value is X · Ω(X⁻¹) / Λ'(X⁻¹), matching syndromes that
                    // start at α^0.
                    int rVal = 0, power2 = 1;
                    for (int i = 0; i < ecc; i++) {
                        rVal ^= mul(omega[i], power2);
                        power2 = mul(power2, xiInv);
                    }
                    // formal derivative of loc
                    int drv = 0, power3 = 1;
                    // In characteristic 2 only odd terms survive differentiation, so term j
                    // contributes loc[j] · (X⁻¹)^(j−1), stepping by X⁻².
                    for (int j = 1; j <= deg; j += 2) {
                        drv ^= mul(loc[j], power3);
                        power3 = mul(power3, mul(xiInv, xiInv));
                    }
                    if (drv == 0) return false;
                    c[pos] ^= mul(xi, div(rVal, drv));
                    found++;
                }
            }
            // Fewer roots inside the block than the locator's degree means the errors cannot be
            // placed, so the block is rejected.
            if (found != deg) return false;
            // Syndromes are recomputed after the fix, so a correction that does not yield a
            // codeword still fails.
            for (int i = 0; i < ecc; i++) {
                int s = 0;
                for (int x : c) s = mul(s, EXP[i]) ^ x;
                if (s != 0) return false;
            }
            return true;
        }
    }
}
