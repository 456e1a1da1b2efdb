/*
 * Turns a receipt template JSON string into a ReceiptTemplate. parse checks total length, the
 * presence of a blocks array and the block count, then hands each object element to parseBlock.
 * parseBlock dispatches on the "type" string and reads fields through small helpers that apply
 * defaults, text caps and numeric bounds; parseItemTable handles columns and the detail row. Any
 * Gson conversion error raised while building blocks is rewrapped as TemplateParseException, and
 * the class holds no state.
 */
package com.dradelor.receipt.parse;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dradelor.receipt.model.Align;
import com.dradelor.receipt.model.Block;
import com.dradelor.receipt.model.Overflow;
import com.dradelor.receipt.model.ReceiptTemplate;
import com.dradelor.receipt.model.TextSize;

import java.util.ArrayList;
import java.util.List;

/**
 * Stateless parser for the receipt template JSON. Missing fields fall back to their defaults;
 * malformed or over-limit templates fail with a {@link TemplateParseException}.
 */
public final class TemplateParser {

    // Defensive caps: reject over-limit templates rather than render them.
    public static final int MAX_TEMPLATE_CHARS = 512 * 1024;
    /**
     * Counts every array element, including non-object ones that parse later skips.
     */
    public static final int MAX_BLOCKS = 2000;
    public static final int MAX_COLUMNS = 16;
    // Longest text value any single field keeps.
    public static final int MAX_TEXT_CHARS = 2000;
    public static final int MAX_FEED_LINES = 20;
    // Cap for character widths (kv label width, column width).
    public static final int MAX_CHARS = 128;
    // Cap for dot widths (logo and QR widths).
    public static final int MAX_DOTS = 1024;

    private TemplateParser() {
    }

    /**
     * Parses {@code json} into a {@link ReceiptTemplate}. Throws a {@link TemplateParseException} if the
     * template is malformed, oversized (more than {@value #MAX_TEMPLATE_CHARS} characters), has more
     * than {@value #MAX_BLOCKS} blocks or more than {@value #MAX_COLUMNS} columns, or has a bad field value.
     * Blocks of an unrecognised type become {@link Block.Unknown}.
     */
    public static ReceiptTemplate parse(String json) {
        // The length check runs only on non-null input, so a null json goes straight to the parse
        // step.
        if (json != null && json.length() > MAX_TEMPLATE_CHARS) {
            throw new TemplateParseException("Template is too big");
        }
        JsonObject root;
        try {
            // getAsJsonObject fails when the root is an array or a primitive, so input such as
            // "[]" is also reported as malformed.
            root = JsonParser.parseString(json).getAsJsonObject();
        } catch (Exception e) {
            throw new TemplateParseException("Template JSON is malformed", e);
        }
        // A "blocks" key holding something other than an array, for example {"blocks":{}}, fails
        // here.
        if (!root.has("blocks") || !root.get("blocks").isJsonArray()) {
            throw new TemplateParseException("Template has no 'blocks' array");
        }
        // Checked before any block is built, so an oversized array is rejected without reading its
        // elements.
        if (root.getAsJsonArray("blocks").size() > MAX_BLOCKS) {
            throw new TemplateParseException("Template has too many blocks");
        }
        try {
            // Defaults to 1; a non-numeric value throws inside this try and is rewrapped as a bad
            // field value.
            int version = num(root, "templateFormatVersion", 1);
            List<Block> blocks = new ArrayList<>();
            for (JsonElement el : root.getAsJsonArray("blocks")) {
                // Elements that are not objects, such as numbers or nulls, are skipped silently
                // rather than turned into Unknown blocks.
                if (el.isJsonObject()) {
                    blocks.add(parseBlock(el.getAsJsonObject()));
                }
            }
            return new ReceiptTemplate(version, blocks);
        } catch (TemplateParseException e) {
            // Rethrown unchanged so specific messages such as "too many columns" are not replaced
            // by the generic one below.
            throw e;
        } catch (RuntimeException e) {
            // A field of the wrong JSON kind fails with this parser's own exception.
            throw new TemplateParseException("Template has a bad field value", e);
        }
    }

    private static Block parseBlock(JsonObject block) {
        // A missing or null type yields "", which matches no branch and ends as Unknown("").
        String type = str(block, "type", "");
        if ("logo".equals(type)) {
            // After capping, maxWidth must be at least 1: 5000 becomes 1024, while 0 or -3 throws.
            return new Block.Logo(bool(block, "enabled", true), align(block, "align", Align.CENTER),
                    width(block, "maxWidth", 120, MAX_DOTS, 1));
        } else if ("text".equals(type)) {
            return new Block.Text(str(block, "value", ""), align(block, "align", Align.LEFT),
                    "double".equalsIgnoreCase(str(block, "size", "normal")) ? TextSize.DOUBLE : TextSize.NORMAL,
                    bool(block, "bold", false), overflow(block, Overflow.NONE));
        } else if ("divider".equals(type)) {
            String c = str(block, "char", "-");
            return new Block.Divider(c.isEmpty() ? '-' : c.charAt(0));
        } else if ("kv".equals(type)) {
            return new Block.Kv(str(block, "label", ""), str(block, "value", ""),
                    width(block, "labelWidth", 10, MAX_CHARS, 0), overflow(block, Overflow.WRAP));
        } else if ("itemTable".equals(type)) {
            return parseItemTable(block);
        } else if ("totals".equals(type)) {
            return new Block.Totals(bool(block, "showChangeIfPositive", true),
                    str(block, "totalLabel", "TOTAL:"), str(block, "paidLabel", "PAID:"),
                    str(block, "changeLabel", "CHANGE:"),
                    str(block, "paidNowLabel", Block.Totals.DEFAULT_PAID_NOW_LABEL),
                    str(block, "onAccountLabel", Block.Totals.DEFAULT_ON_ACCOUNT_LABEL),
                    str(block, "owesLabel", Block.Totals.DEFAULT_OWES_LABEL));
        } else if ("footer".equals(type)) {
            return new Block.Footer(str(block, "value", ""), align(block, "align", Align.CENTER),
                    overflow(block, Overflow.NONE));
        } else if ("feed".equals(type)) {
            // capped limits only the top, so Math.max lifts negative counts to 0.
            return new Block.Feed(Math.max(0, capped(block, "lines", 1, MAX_FEED_LINES)));
        } else if ("cut".equals(type)) {
            return new Block.Cut();
        } else if ("zraFiscal".equals(type)) {
            return new Block.ZraFiscal(align(block, "align", Align.CENTER),
                    width(block, "qrMaxWidth", 240, MAX_DOTS, 1),
                    str(block, "caption", "Scan to verify with ZRA"),
                    str(block, "pendingHeading", "FISCAL RECEIPT PENDING"),
                    str(block, "pendingText", "Scan the code to check this receipt with ZRA."));
        } else {
            // Only the type name survives; every other field of the block is dropped.
            return new Block.Unknown(type);
        }
    }

    private static Block parseItemTable(JsonObject block) {
        List<Block.Column> columns = new ArrayList<>();
        // A missing or non-array "columns" gives an empty column list, not an error.
        if (block.has("columns") && block.get("columns").isJsonArray()) {
            // The count is checked before any column is read.
            if (block.getAsJsonArray("columns").size() > MAX_COLUMNS) {
                throw new TemplateParseException("Template has too many columns");
            }
            for (JsonElement el : block.getAsJsonArray("columns")) {
                // Unlike blocks, a non-object column is not skipped: getAsJsonObject throws, and
                // parse reports it as a bad field value.
                JsonObject c = el.getAsJsonObject();
                // flex is read first because it sets the minimum width; since width defaults to 0,
                // a non-flex column that omits width is rejected.
                boolean flex = bool(c, "flex", false);
                // Only a flex column may have a zero width.
                columns.add(new Block.Column(str(c, "header", ""), str(c, "field", "name"),
                        width(c, "width", 0, MAX_CHARS, flex ? 0 : 1),
                        flex, align(c, "align", Align.LEFT)));
            }
        }
        String detailRow = null;
        if (block.has("detailRow") && block.get("detailRow").isJsonObject()) {
            JsonObject dr = block.getAsJsonObject("detailRow");
            // A null default tells absence apart, and an empty string is then treated the same as
            // absent.
            String value = str(dr, "value", null);
            if (value != null && !value.isEmpty()) {
                detailRow = value;
            }
        }
        return new Block.ItemTable(columns, detailRow);
    }

    private static String str(JsonObject obj, String key, String def) {
        // A JSON null counts as missing; a number or boolean is returned as its text, e.g. 12
        // gives "12", while a nested object throws.
        String value = obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : def;
        // Cap every text value.
        if (value != null && value.length() > MAX_TEXT_CHARS) {
            // Keeps only the first MAX_TEXT_CHARS characters, so a 2500-character value is cut to
            // 2000.
            return value.substring(0, MAX_TEXT_CHARS);
        }
        return value;
    }

    private static int num(JsonObject obj, String key, int def) {
        // A JSON null falls back to def like a missing key.
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsInt() : def;
    }

    /** Reads a number and caps it to {@code max}. */
    private static int capped(JsonObject obj, String key, int def, int max) {
        // Only the upper bound is applied; low and negative values pass through for the caller to
        // handle.
        return Math.min(num(obj, key, def), max);
    }

    /** Like {@link #capped}, but rejects values below {@code min}. */
    private static int width(JsonObject obj, String key, int def, int max, int min) {
        int value = capped(obj, key, def, max);
        // With min 1, a width of 0 throws; with min 0, only negatives throw, though the message
        // names both cases.
        if (value < min) {
            throw new TemplateParseException("Template has a zero or negative width");
        }
        return value;
    }

    private static boolean bool(JsonObject obj, String key, boolean def) {
        // A non-boolean primitive is parsed from its text, so "yes" or 1 reads as false.
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsBoolean() : def;
    }

    private static Overflow overflow(JsonObject block, Overflow def) {
        // Matching ignores case, so "Wrap" gives WRAP; anything unmatched, such as "clip" or a
        // missing key, returns the per-block default.
        String v = str(block, "overflow", "");
        if ("truncate".equalsIgnoreCase(v)) {
            return Overflow.TRUNCATE;
        }
        if ("wrap".equalsIgnoreCase(v)) {
            return Overflow.WRAP;
        }
        if ("none".equalsIgnoreCase(v)) {
            return Overflow.NONE;
        }
        return def;
    }

    private static Align align(JsonObject block, String key, Align def) {
        // Uses the same fallback as overflow: an unmatched value such as "middle" returns def.
        String v = str(block, key, "");
        if ("center".equalsIgnoreCase(v)) {
            return Align.CENTER;
        }
        if ("right".equalsIgnoreCase(v)) {
            return Align.RIGHT;
        }
        if ("left".equalsIgnoreCase(v)) {
            return Align.LEFT;
        }
        return def;
    }
}
