package com.dradelor.printer.template;

import com.dradelor.receipt.data.ReceiptData;
import com.dradelor.receipt.model.ReceiptTemplate;
import com.dradelor.receipt.parse.TemplateParser;
import com.dradelor.receipt.render.LayoutEngine;
import com.dradelor.receipt.render.PlainTextTarget;

/**
 * Layout pre-validation for the receipt renderer. A remote template is only accepted if it parses AND
 * lays out against the given data at the target width without throwing, so a bad template can be
 * replaced by the bundled one before printing starts. Pure + injectable so it can be tested off-device.
 */
public final class ReceiptLayout {
    private ReceiptLayout() {}

    /** The bundled-template source. */
    public interface Bundled { String json(); }

    /** Parsed+laid-out template, tagged with whether the bundled fallback was used. */
    public static final class Checked {
        public final ReceiptTemplate template;
        public final boolean fellBack;
        Checked(ReceiptTemplate t, boolean f) { template = t; fellBack = f; }
    }

    /**
     * Parse + layout-validate {@code remoteJson} at {@code widthChars}. On success return it. On failure,
     * if {@code canFallBack} fall back to the bundled template and lay THAT out instead (fellBack);
     * otherwise, or if the bundled template fails too, return null.
     */
    public static Checked check(String remoteJson, boolean canFallBack, Bundled bundled, ReceiptData data, int widthChars) {
        ReceiptTemplate t = layOut(remoteJson, data, widthChars);
        if (t != null) return new Checked(t, false);
        if (!canFallBack) return null;
        ReceiptTemplate b = layOut(bundled.json(), data, widthChars);
        return b == null ? null : new Checked(b, true);
    }

    /** Parse the JSON template and lay it out against {@code data} at {@code widthChars}, rendering to a throwaway capture. Returns null on ANY parse/layout failure. */
    private static ReceiptTemplate layOut(String json, ReceiptData data, int widthChars) {
        try {
            ReceiptTemplate t = TemplateParser.parse(json);
            LayoutEngine.render(t, data, new PlainTextTarget(widthChars));
            return t;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
