package com.dradelor.receipt.render;

import com.dradelor.receipt.model.Align;

/**
 * Where a receipt gets drawn.
 */
public interface RenderTarget {

    /** Printable width in monospace characters. */
    int width();

    /**
     * Implementations handle alignment and double size themselves.
     */
    void line(ReceiptLine line);

    /** Logo at {@code targetWidthDots} dots wide, with the given alignment. */
    void logo(int targetWidthDots, Align align);

    /** QR module grid, scaled to roughly {@code targetWidthDots} on the page, with the given alignment. */
    void qr(QrMatrix matrix, int targetWidthDots, Align align);

    /** Blank feed lines. */
    void feed(int lines);

    /**
     * Ends the receipt; calls after it are not defined here.
     */
    void cut();
}
