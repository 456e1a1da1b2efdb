/*
 * Parsed template holding its format version and its blocks, exposed through a read-only list
 * view.
 */
package com.dradelor.receipt.model;

import java.util.Collections;
import java.util.List;

public final class ReceiptTemplate {
    public final int templateFormatVersion;
    public final List<Block> blocks;

    public ReceiptTemplate(int templateFormatVersion, List<Block> blocks) {
        this.templateFormatVersion = templateFormatVersion;
        this.blocks = Collections.unmodifiableList(blocks);
    }
}
