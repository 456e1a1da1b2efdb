/*
 * Writes receipt lines into an in-memory text buffer and pads centered or right-aligned text
 * against the character width, which is halved for double-size text. Logos and cuts print nothing;
 * they are only counted or flagged. A QR code prints a "[QR]" placeholder line and records its
 * encoded data. The accessors expose these records, and toString returns the text written so far.
 */
package com.dradelor.receipt.render;

import com.dradelor.receipt.model.Align;
import com.dradelor.receipt.model.TextSize;

/** Renders a receipt to plain text. */
public final class PlainTextTarget implements RenderTarget {

    private final int width;
    private final StringBuilder out = new StringBuilder();
    private boolean cut = false;
    private int logos = 0;
    private Align lastLogoAlign = null;
    private int qrs = 0;
    private String lastQrData = null;

    public PlainTextTarget(int widthChars) { this.width = widthChars; }

    @Override
    public int width() { return width; }

    @Override
    public void line(ReceiptLine l) {
        String text = l.text;
        // Double-size text takes two columns per character, so a width of 32 gives 16 columns for
        // alignment.
        int colw = l.size == TextSize.DOUBLE ? width / 2 : width;
        if (l.align == Align.CENTER) {
            // Text longer than the column gives a negative pad and stays unpadded. With width 32
            // and 10 characters, the pad is (32 - 10) / 2 = 11.
            int pad = (colw - text.length()) / 2;
            if (pad > 0) text = repeat(' ', pad) + text;
        } else if (l.align == Align.RIGHT) {
            int pad = colw - text.length();
            if (pad > 0) text = repeat(' ', pad) + text;
        }
        out.append(text).append('\n');
    }

    @Override
    public void logo(int targetWidthDots, Align align) {
        logos++;
        lastLogoAlign = align;
    }

    @Override
    public void qr(QrMatrix matrix, int targetWidthDots, Align align) {
        qrs++;
        lastQrData = matrix.data();
        // Sent through line() so the placeholder is aligned the same way as ordinary text.
        line(new ReceiptLine("[QR]", align, TextSize.NORMAL, false));
    }

    @Override
    public void feed(int lines) {
        for (int i = 0; i < lines; i++) out.append('\n');
    }

    @Override
    public void cut() { cut = true; }

    public boolean wasCut() { return cut; }
    public int logoCount() { return logos; }
    public int qrCount() { return qrs; }
    public String lastQrData() { return lastQrData; }
    public Align lastLogoAlign() { return lastLogoAlign; }

    @Override
    public String toString() { return out.toString(); }

    private static String repeat(char c, int n) {
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) sb.append(c);
        return sb.toString();
    }
}
