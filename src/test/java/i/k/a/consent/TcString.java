/*
 * Builds TCF v2 consent strings for tests. add, ids, bitField and range append fixed-width
 * big-endian fields to a buffer of '0'/'1' characters. next packs that buffer into bytes and
 * closes it as one base64url segment. build closes the last segment and joins all segments with
 * dots. core writes the fields before the vendor section, so a typical chain is core, then
 * bitField or range, then build.
 */
package i.k.a.consent;

import java.util.Base64;
import java.util.StringJoiner;

/** Builds a TCF v2 string bit by bit, as the public format lays it out. */
public final class TcString {
    private final StringJoiner segments = new StringJoiner(".");
    private final StringBuilder bits = new StringBuilder();

    /** Core segment up to the vendor section: CMP 7 version 3, policy 2, non-standard stacks, "DE",
     *  special feature 1, purposes 1-4 and 7, purpose interest 2. */
    public static TcString core(int version) {
        return new TcString().add(version, 6).add(0, 36 + 36).add(7, 12).add(3, 12).add(0, 6 + 12 + 12)
                .add(2, 6).add(1, 1).add(1, 1).ids(12, 1).ids(24, 1, 2, 3, 4, 7).ids(24, 2).add(0, 1)
                .add(3, 6).add(4, 6);
    }

    public TcString add(int value, int length) {
        for (int i = length - 1; i >= 0; i--) {
            // Writes the top bit first; positions 31 and above are always written as 0. So add(7,
            // 12) gives 000000000111, and add(0, 72) writes 72 zeros.
            bits.append(i < 31 && (value >> i & 1) == 1 ? '1' : '0');
        }
        return this;
    }

    /** length bits, bit n-1 set for each 1-based id n */
    public TcString ids(int length, int... ids) {
        char[] c = "0".repeat(length).toCharArray();
        // An id of 0, or one above length, throws ArrayIndexOutOfBoundsException; a repeated id
        // just sets the same bit again.
        for (int id : ids) c[id - 1] = '1';
        bits.append(c);
        return this;
    }

    /** max vendor id and bit-field encoding */
    public TcString bitField(int max, int... ids) {
        return add(max, 16).add(0, 1).ids(max, ids);
    }

    /** max vendor id and range encoding; each entry is {id} or {start, end} */
    public TcString range(int max, int[]... entries) {
        add(max, 16).add(1, 1).add(entries.length, 12);
        for (int[] e : entries) {
            // The first bit is 0 for {id} and 1 for {start, end}; for example {5, 8} writes 1,
            // then 5 and 8 in 16 bits each.
            add(e.length - 1, 1).add(e[0], 16);
            if (e.length == 2) add(e[1], 16);
        }
        return this;
    }

    /** ends the current segment */
    public TcString next() {
        while (bits.length() % 8 != 0) bits.append('0');
        // After the zero padding the length is a multiple of 8; core's 213 bits alone would become
        // 216, that is 27 bytes. With nothing added since the last segment, the new segment is
        // empty.
        byte[] bytes = new byte[bits.length() / 8];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(bits.substring(8 * i, 8 * i + 8), 2);
        segments.add(Base64.getUrlEncoder().withoutPadding().encodeToString(bytes));
        bits.setLength(0);
        return this;
    }

    public String build() {
        return next().segments.toString();
    }
}
