package com.dradelor.printer.print;

import com.dradelor.receipt.model.Align;
import com.dradelor.receipt.model.TextSize;
import com.dradelor.receipt.render.QrMatrix;
import com.dradelor.receipt.render.ReceiptLine;
import com.dradelor.receipt.render.RenderTarget;
import com.dradelor.receipt.render.RenderTargetException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Writes a receipt as ESC/POS commands, either into an in-memory buffer or
 * straight to a stream.
 *
 * <p>Text goes out as ASCII. Anything outside it is replaced with '?' rather
 * than sent, and control characters are dropped.
 */
public class EscPosTarget implements RenderTarget {

    public interface LogoSource {

        /**
         * @param fitWidth the region the raster must fit, in dots
         *
         * @return an ESC/POS raster command, or null if the logo can't be produced
         */
        byte[] escPosRaster(int fitWidth);
    }

    private static final Charset WIRE = Charset.forName("US-ASCII");

    private final OutputStream out;
    private final ByteArrayOutputStream buffer;
    private final int paperWidth;
    private final LogoSource logoSource;

    private boolean initialised = false;

    /** Accumulate in memory, retrievable with {@link #toByteArray()}. */
    public EscPosTarget(int paperWidth) {
        this.paperWidth = paperWidth;
        this.buffer = new ByteArrayOutputStream();
        this.out = this.buffer;
        this.logoSource = null;
    }

    /** Stream straight to {@code out} as commands are issued. */
    public EscPosTarget(int paperWidth, OutputStream out, LogoSource logoSource) {
        this.paperWidth = paperWidth;
        this.out = out;
        this.buffer = null;
        this.logoSource = logoSource;
    }

    @Override
    public int width() {
        return paperWidth;
    }

    private void ensureInitialised() {
        if (initialised) return;
        // ESC @: initialise the printer.
        write(new byte[] {0x1B, 0x40});
        initialised = true;
    }

    @Override
    public void line(ReceiptLine line) {
        ensureInitialised();

        // ESC a: justify the line that follows.
        write(new byte[] {0x1B, 0x61, alignByte(line.align)});

        // GS !: character size, high nibble width and low nibble height, each
        // 0 (1x) through 7 (8x).
        write(new byte[] {0x1D, 0x21, sizeByte(line.size)});

        write(sanitise(line.text).getBytes(WIRE));

        // LF ends the line; then the size and alignment go back to normal and left.
        write(new byte[] {0x0A});
        write(new byte[] {0x1D, 0x21, 0x00});
        write(new byte[] {0x1B, 0x61, 0x00});
    }

    @Override
    public void logo(int targetWidthDots, Align align) {
        ensureInitialised();

        if (logoSource == null) return;

        byte[] raster = logoSource.escPosRaster(targetWidthDots);
        if (raster == null) return;

        // ESC a must be set first, then the raster.
        write(new byte[] {0x1B, 0x61, alignByte(align)});
        write(raster);
        write(new byte[] {0x0A});
        write(new byte[] {0x1B, 0x61, 0x00});
    }

    @Override
    public void qr(QrMatrix matrix, int fitWidth, Align align) {
        ensureInitialised();
        if (matrix == null || fitWidth <= 0) {
            return;
        }

        write(new byte[] {0x1B, 0x61, alignByte(align)});
        write(QrRaster.escPos(matrix, fitWidth));
        write(new byte[] {0x0A});
        write(new byte[] {0x1B, 0x61, 0x00});
    }

    @Override
    public void feed(int lines) {
        ensureInitialised();
        for (int i = 0; i < lines; i++) {
            write(new byte[] {0x0A});
        }
    }

    @Override
    public void cut() {
        ensureInitialised();
        // GS V 0: cut the paper.
        write(new byte[] {0x1D, 0x56, 0x00});
    }

    /** Only meaningful when the target was built over an in-memory buffer. */
    public byte[] toByteArray() {
        if (buffer == null) {
            throw new IllegalStateException("This target writes straight to a stream");
        }
        return buffer.toByteArray();
    }

    private static byte alignByte(Align align) {
        if (align == Align.CENTER) return 0x01;
        if (align == Align.RIGHT) return 0x02;
        return 0x00;
    }

    private static byte sizeByte(TextSize size) {
        return (size == TextSize.DOUBLE) ? (byte) 0x11 : (byte) 0x00;
    }

    /**
     * Strips control characters and replaces the unrepresentable with '?'.
     *
     * <p>An embedded ESC here would be read by the printer as commands, so a
     * customer or product name could otherwise reconfigure the printer
     * mid-receipt. ASCII has nothing visible at the control range, so those
     * bytes are dropped rather than replaced.
     */
    private static String sanitise(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);

            if (ch < 0x20 || ch == 0x7F) {
                continue;
            }
            if (ch > 0x7F) {
                ch = '?';
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    private void write(byte[] data) {
        try {
            out.write(data);
        } catch (IOException e) {
            throw new RenderTargetException("Failed writing to the printer", e);
        }
    }
}
