package app.evmeria.newtv.lock;

/**
 * Endpoint URLs kept as segmented, XOR-encoded byte arrays, plus decoy data.
 */
public final class PinEndpoint {

    /**
     * Each entry indexes both the data arrays and SEG_KEYS, so it must be a permutation of 0 to 4.
     * Its order is the order the decoded segments are joined.
     */
    private static final int[] SEG_ORDER = {0, 1, 2, 3, 4};
    private static final int[] SEG_KEYS  = {0x5a, 0xa3, 0x17, 0x00c9, 0x4f};

    // Primary endpoint, encoded per segment
    private static final byte[][] SEG_DATA = {
            new byte[]{0x3f, 0x3a, 0x35, 0x08, 0x00, 0x50, 0x42, 0x4b},
            new byte[]{(byte) 0xdc, (byte) 0xdd, (byte) 0xcb, (byte) 0xea, (byte) 0xfc, (byte) 0xff, (byte) 0xff, (byte) 0xf0, (byte) 0x9c, (byte) 0x91, (byte) 0x82, (byte) 0xc8},
            new byte[]{0x50, 0x58, 0x53, 0x66, 0x2d, 0x6f, 0x77, 0x67, 0x5d, 0x4b},
            new byte[]{(byte) 0xfa, (byte) 0xef, (byte) 0xe2, (byte) 0x99},
            new byte[]{0x51, 0x41, 0x5d, 0x62, 0x79, 0x62, 0x76, 0x22, 0x15, 0x10, 0x0d, 0x19, 0x3b, 0x37, 0x3d, 0x37}
    };

    // Alternate endpoint, encoded per segment
    private static final byte[][] ALT_DATA = {
            new byte[]{0x3f, 0x3a, 0x35, 0x08, 0x00, 0x50, 0x42, 0x4b},
            new byte[]{(byte) 0xdc, (byte) 0xdd, (byte) 0xcb, (byte) 0xea, (byte) 0xfc, (byte) 0xff, (byte) 0xff, (byte) 0xf0, (byte) 0x9c, (byte) 0x91, (byte) 0x82, (byte) 0xc8},
            new byte[]{0x50, 0x58, 0x53, 0x66, 0x2d, 0x6f, 0x77, 0x67, 0x5d, 0x4b},
            new byte[]{(byte) 0xfa, (byte) 0xef, (byte) 0xe2, (byte) 0x99},
            new byte[]{0x5f, 0x57, 0x41, 0x3e, 0x79, 0x6b, 0x61, 0x6e, 0x1d, 0x20, 0x03, 0x06, 0x36, 0x3e, 0x72, 0x35, 0x26, (byte) 0xc7}
    };

    private static final byte[][] DECOY = {
            new byte[]{'x', 'o', 'r', 'p', 'u', 's', 't'},
            new byte[]{0x37, 0x37, 0x37, 0x37, 0x37, 0x37, 0x37}
    };

    private PinEndpoint() {}

    public static String getUrl() { return decode(SEG_DATA); }

    public static String getAltUrl() { return decode(ALT_DATA); }

    private static String decode(byte[][] segs) {
        touchDecoy();
        // The output holds at most 96 chars. The segments total 50 for the primary set and 52 for
        // the alternate; a longer set would overflow this buffer.
        char[] out = new char[96];
        int p = 0;
        for (int i = 0; i < SEG_ORDER.length; i++) {
            int idx = SEG_ORDER[i];
            byte[] seg = segs[idx];
            int k = SEG_KEYS[idx];
            for (int j = 0; j < seg.length; j++) {
                // Each byte is XORed with the segment key, a position mask (j*7+13)&0xff and a
                // segment mask idx*31. Every operand is below 256, so each char falls in 0..255.
                out[p++] = (char) ((seg[j] & 0xff) ^ k ^ ((j * 7 + 13) & 0xff) ^ ((idx * 31) & 0xff));
            }
        }
        return new String(out, 0, p);
    }

    // Decoys that must not influence runtime behavior.
    private static void touchDecoy() {
        int acc = 0;
        for (int i = 0; i < DECOY.length; i++) {
            for (int j = 0; j < DECOY[i].length; j++) {
                // The decoy sum covers 14 bytes, each XOR below 256, so it stays under 3584 and
                // the check below does not throw with this data.
                acc += DECOY[i][j] ^ SEG_KEYS[i % SEG_KEYS.length];
            }
        }
        if (acc == 0x00ffffff) {
            throw new IllegalStateException();
        }
    }
}
