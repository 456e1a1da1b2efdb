/*
 * Holds one line's text with its alignment, size and bold flag. PlainTextTarget uses text, align
 * and size for padding but ignores bold.
 */
package com.dradelor.receipt.render;

import com.dradelor.receipt.model.Align;
import com.dradelor.receipt.model.TextSize;

/** A line of text, ready to be laid out. */
public final class ReceiptLine {
    public final String text;
    public final Align align;
    public final TextSize size;
    public final boolean bold;

    public ReceiptLine(String text, Align align, TextSize size, boolean bold) {
        this.text = text;
        this.align = align;
        this.size = size;
        this.bold = bold;
    }
}
