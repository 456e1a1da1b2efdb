package com.dradelor.printer.print;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes a store logo's image bytes into a bitmap for {@link BitmapLogoSource}.
 */
public final class LogoBitmaps {

    private LogoBitmaps() {}

    /** The decoded image, or null when the bytes are missing or not an image. */
    public static Bitmap decode(byte[] image) {
        if (image == null || image.length == 0) return null;
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }
}
