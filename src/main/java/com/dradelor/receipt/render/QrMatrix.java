package com.dradelor.receipt.render;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

/**
 * A QR code held as a boolean grid. Modules only; the caller draws the quiet zone.
 */
public final class QrMatrix {

    /** QR specification mandates a 4-module quiet zone around the code. */
    public static final int QUIET_ZONE = 4;

    private final String data;
    private final int size;
    private final boolean[] dark;

    private QrMatrix(String data, int size, boolean[] dark) {
        this.data = data;
        this.size = size;
        this.dark = dark;
    }

    /** Encode {@code data} at medium error correction. Throws on empty input. */
    public static QrMatrix encode(String data) {
        // Null and empty input are both rejected before reaching the encoder.
        if (data == null || data.isEmpty()) {
            throw new IllegalArgumentException("A QR code needs something to encode");
        }
        try {
            ByteMatrix m = Encoder.encode(data, ErrorCorrectionLevel.M).getMatrix();
            int n = m.getWidth();
            // Row-major grid, index y * n + x; the encoder's matrix is always square.
            boolean[] dark = new boolean[n * n];
            for (int y = 0; y < n; y++) {
                for (int x = 0; x < n; x++) {
                    // Only cells equal to 1 count as dark.
                    dark[y * n + x] = m.get(x, y) == 1;
                }
            }
            return new QrMatrix(data, n, dark);
        } catch (WriterException e) {
            // Encoder failures, such as data too long, surface as IllegalArgumentException like
            // empty input.
            throw new IllegalArgumentException("Cannot encode as a QR code: " + e.getMessage(), e);
        }
    }

    public int size() { return size; }

    /**
     * No bounds check beyond the array's own; x past size wraps into the next row instead of
     * throwing.
     */
    public boolean isDark(int x, int y) { return dark[y * size + x]; }

    public String data() { return data; }

    /**
     * Integer module scale that fits the code plus its quiet zone inside
     * {@code targetWidthDots}, at least 1.
     */
    public int scaleFor(int targetWidthDots) {
        // Size 25 plus 8 quiet modules in 384 dots gives 11. A floor of 1 means small targets can
        // overflow.
        return Math.max(1, targetWidthDots / (size + 2 * QUIET_ZONE));
    }
}
