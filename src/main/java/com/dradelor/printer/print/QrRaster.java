package com.dradelor.printer.print;

import com.dradelor.receipt.render.QrMatrix;

import java.io.ByteArrayOutputStream;

/**
 * Converts a QR module grid to an ESC/POS raster command.
 *
 * <p>The receipt renderer decides where the QR code belongs and how large it is.
 * This class only turns that finished description into printer bytes, following
 * the same {@code GS v 0} convention used for store logos.
 */
public final class QrRaster {

    private QrRaster() {}

    /**
     * @param fitWidth the region the code must fit, in dots
     *
     * @return an ESC/POS raster command for the QR code at that size
     */
    public static byte[] escPos(QrMatrix matrix, int fitWidth) {
        int scale = matrix.scaleFor(fitWidth);
        // A quiet zone of QrMatrix.QUIET_ZONE modules on every side.
        int dots = (matrix.size() + 2 * QrMatrix.QUIET_ZONE) * scale;
        int widthBytes = (dots + 7) / 8;

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        out.write(0x1D); // GS
        out.write(0x76); // v
        out.write(0x30); // 0
        out.write(0x00); // normal density
        out.write(widthBytes & 0xFF);
        out.write((widthBytes >> 8) & 0xFF);
        out.write(dots & 0xFF);
        out.write((dots >> 8) & 0xFF);

        for (int y = 0; y < dots; y++) {
            int qrY = y / scale - QrMatrix.QUIET_ZONE;

            int currentByte = 0;
            int bitCount = 0;
            for (int x = 0; x < dots; x++) {
                int qrX = x / scale - QrMatrix.QUIET_ZONE;

                boolean dark = qrY >= 0 && qrY < matrix.size()
                        && qrX >= 0 && qrX < matrix.size()
                        && matrix.isDark(qrX, qrY);

                currentByte = (currentByte << 1) | (dark ? 1 : 0);
                bitCount++;

                if (bitCount == 8) {
                    out.write(currentByte);
                    currentByte = 0;
                    bitCount = 0;
                }
            }

            if (bitCount != 0) {
                out.write(currentByte << (8 - bitCount));
            }
        }

        return out.toByteArray();
    }

    /**
     * The printed width in dots, which can differ a little from the width asked
     * for because every module is a whole number of dots.
     */
    public static int printedWidth(QrMatrix matrix, int fitWidth) {
        return (matrix.size() + 2 * QrMatrix.QUIET_ZONE) * matrix.scaleFor(fitWidth);
    }
}
