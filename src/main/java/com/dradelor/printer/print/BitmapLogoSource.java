package com.dradelor.printer.print;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;

/**
 * Converts a downloaded store logo to ESC/POS raster commands.
 *
 * <p>Resizes the bitmap to fit {@code maxWidth} dots, converts to monochrome,
 * then emits the {@code GS v 0} command. Without a bitmap the method returns
 * null and the printer prints without the logo.
 */
public class BitmapLogoSource implements EscPosTarget.LogoSource {

    private final Bitmap bitmap;

    public BitmapLogoSource(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public byte[] escPosRaster(int maxWidth) {
        if (bitmap == null) return null;
        Bitmap scaled = resizeBitmapForPrinter(bitmap, maxWidth);
        return bitmapToEscPosRaster(scaled);
    }

    // ─── Resize ─────────────────────────────────────────────────────────

    private static Bitmap resizeBitmapForPrinter(Bitmap src, int maxWidth) {
        int origW = src.getWidth();
        int origH = src.getHeight();

        if (origW <= maxWidth) {
            return src;
        }

        float scale = (float) maxWidth / origW;

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        return Bitmap.createBitmap(src, 0, 0, origW, origH, matrix, false);
    }

    // ─── ESC/POS Raster ─────────────────────────────────────────────────

    /**
     * Converts a bitmap to the GS v 0 command standard for thermal printers.
     *
     * <p>Pixel values are thresholded to 1-bit and packed 8 dots per byte.
     * The data size is (widthBytes × height), where widthBytes is
     * ceil(width/8).
     */
    private static byte[] bitmapToEscPosRaster(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int widthBytes = (width + 7) / 8;

        // Command: GS v 0 m xL xH yL yH [data]
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Header
        out.write(0x1D);        // GS
        out.write(0x76);        // v
        out.write(0x30);        // 0
        out.write(0x00);        // m = normal density
        out.write(widthBytes & 0xFF);           // xL
        out.write((widthBytes >> 8) & 0xFF);    // xH
        out.write(height & 0xFF);               // yL
        out.write((height >> 8) & 0xFF);        // yH

        // Bitmap data — line by line, MSB first
        for (int y = 0; y < height; y++) {
            int bitPos = 0;
            int currentByte = 0;

            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                // Luminance threshold: an opaque pixel below 128 = dark dot; transparent stays white
                int luminance = (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3;
                boolean dark = Color.alpha(pixel) >= 128 && luminance < 128;

                currentByte <<= 1;
                if (dark) {
                    currentByte |= 1;
                }
                bitPos++;

                if (bitPos == 8) {
                    out.write(currentByte);
                    bitPos = 0;
                    currentByte = 0;
                }
            }

            // Pad remaining bits in the row
            if (bitPos != 0) {
                currentByte <<= (8 - bitPos);
                out.write(currentByte);
            }
        }

        return out.toByteArray();
    }
}
