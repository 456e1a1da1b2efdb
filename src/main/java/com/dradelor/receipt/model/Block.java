/*
 * Block is the base of every element a receipt template can hold. Each nested subclass sets its
 * public final fields once in its constructor and reports a kind string through type().
 * TemplateParser picks the subclass by matching the JSON "type" against those strings. Column is
 * not itself a Block; it is held in the column list of an ItemTable.
 */
package com.dradelor.receipt.model;

import java.util.List;

public abstract class Block {

    /**
     * For every named subclass this returns a fixed string equal to the "type" value the parser
     * matches for it; Unknown returns whatever string was read.
     */
    public abstract String type();

    /** A logo image. */
    public static final class Logo extends Block {
        /**
         * The parser defaults this to true when the key is absent.
         */
        public final boolean enabled;
        public final Align align;
        /**
         * When built by the parser this is between 1 and TemplateParser.MAX_DOTS, with a default
         * of 120.
         */
        public final int maxWidth;

        public Logo(boolean enabled, Align align, int maxWidth) {
            this.enabled = enabled;
            this.align = align;
            this.maxWidth = maxWidth;
        }

        @Override
        public String type() {
            return "logo";
        }
    }

    /** A line of text. {@code overflow} decides what happens when it is too long. */
    public static final class Text extends Block {
        /**
         * The parser supplies "" when absent and cuts longer values to MAX_TEXT_CHARS.
         */
        public final String value;
        public final Align align;
        /**
         * The parser sets DOUBLE only for "double" in any letter case; any other value, such as
         * "large", gives NORMAL.
         */
        public final TextSize size;
        public final boolean bold;
        public final Overflow overflow;

        public Text(String value, Align align, TextSize size, boolean bold, Overflow overflow) {
            this.value = value;
            this.align = align;
            this.size = size;
            this.bold = bold;
            this.overflow = overflow;
        }

        @Override
        public String type() {
            return "text";
        }
    }

    /** A rule made of a repeated character. */
    public static final class Divider extends Block {
        /**
         * Holds the first character of the JSON "char" string: "=*" gives '=', and an empty string
         * gives '-'.
         */
        public final char ch;

        public Divider(char ch) {
            this.ch = ch;
        }

        @Override
        public String type() {
            return "divider";
        }
    }

    /** A label/value pair. */
    public static final class Kv extends Block {
        public final String label;
        public final String value;
        /** Width reserved for the label. */
        public final int labelWidth;
        /**
         * Defaults to WRAP in the parser, unlike Text and Footer, which default to NONE.
         */
        public final Overflow overflow;

        /**
         * No check is done here; the parser limits labelWidth to 0..MAX_CHARS with a default of
         * 10, so a zero label width is allowed.
         */
        public Kv(String label, String value, int labelWidth, Overflow overflow) {
            this.label = label;
            this.value = value;
            this.labelWidth = labelWidth;
            this.overflow = overflow;
        }

        @Override
        public String type() {
            return "kv";
        }
    }

    /** One column of an {@link ItemTable}. */
    public static final class Column {
        public final String header;
        /**
         * The parser uses "name" when the column gives no field.
         */
        public final String field;
        /** Width in characters; may be 0 only for a {@link #flex} column. */
        public final int width;
        public final boolean flex;
        public final Align align;

        /**
         * The flex and width rule is not checked here; the parser enforces it by passing a minimum
         * width of 0 for flex columns and 1 otherwise.
         */
        public Column(String header, String field, int width, boolean flex, Align align) {
            this.header = header;
            this.field = field;
            this.width = width;
            this.flex = flex;
            this.align = align;
        }
    }

    /** A tabular item table with an optional {@link #detailRowValue} line per item. */
    public static final class ItemTable extends Block {
        /**
         * Stored as given; the parser supplies at most MAX_COLUMNS entries and an empty list when
         * the JSON has no columns array.
         */
        public final List<Column> columns;
        /** Optional detail line under each item row; {@code null} omits it. */
        public final String detailRowValue;

        @Deprecated
        public final boolean detailWhenQtyOverOne;

        public ItemTable(List<Column> columns, String detailRowValue) {
            // Passes false for the third argument.
            this(columns, detailRowValue, false);
        }

        @Deprecated
        public ItemTable(List<Column> columns, String detailRowValue, boolean detailWhenQtyOverOne) {
            this.columns = columns;
            // The parser stores null both when the detail value is missing and when it is empty,
            // so a parser-built non-null value is never empty.
            this.detailRowValue = detailRowValue;
            this.detailWhenQtyOverOne = detailWhenQtyOverOne;
        }

        @Override
        public String type() {
            return "itemTable";
        }
    }

    /** The totals block. */
    public static final class Totals extends Block {
        /**
         * These three defaults fill the last three labels both in the four-argument constructor
         * and in the parser when the keys are absent.
         */
        public static final String DEFAULT_ON_ACCOUNT_LABEL = "ON ACCOUNT:";
        public static final String DEFAULT_OWES_LABEL = "OWES IN ALL:";
        public static final String DEFAULT_PAID_NOW_LABEL = "PAID NOW:";

        /**
         * The parser defaults this to true.
         */
        public final boolean showChangeIfPositive;
        public final String totalLabel;
        public final String paidLabel;
        public final String changeLabel;
        public final String paidNowLabel;
        public final String onAccountLabel;
        public final String owesLabel;

        public Totals(boolean showChangeIfPositive, String totalLabel, String paidLabel, String changeLabel) {
            this(showChangeIfPositive, totalLabel, paidLabel, changeLabel,
                    DEFAULT_PAID_NOW_LABEL, DEFAULT_ON_ACCOUNT_LABEL, DEFAULT_OWES_LABEL);
        }

        public Totals(boolean showChangeIfPositive, String totalLabel, String paidLabel, String changeLabel,
                      String paidNowLabel, String onAccountLabel, String owesLabel) {
            this.showChangeIfPositive = showChangeIfPositive;
            this.totalLabel = totalLabel;
            this.paidLabel = paidLabel;
            this.changeLabel = changeLabel;
            this.paidNowLabel = paidNowLabel;
            this.onAccountLabel = onAccountLabel;
            this.owesLabel = owesLabel;
        }

        @Override
        public String type() {
            return "totals";
        }
    }

    /**
     * Holds the same value, align and overflow fields as Text, without size or bold; the parser
     * defaults it to CENTER alignment and NONE overflow.
     */
    public static final class Footer extends Block {
        public final String value;
        public final Align align;
        public final Overflow overflow;

        public Footer(String value, Align align, Overflow overflow) {
            this.value = value;
            this.align = align;
            this.overflow = overflow;
        }

        @Override
        public String type() {
            return "footer";
        }
    }

    public static final class Feed extends Block {
        /**
         * From the parser this is 0..MAX_FEED_LINES: -5 becomes 0, 50 becomes 20, and the default
         * is 1.
         */
        public final int lines;

        public Feed(int lines) {
            this.lines = lines;
        }

        @Override
        public String type() {
            return "feed";
        }
    }

    /**
     * Has no fields; only its kind is carried.
     */
    public static final class Cut extends Block {
        @Override
        public String type() {
            return "cut";
        }
    }

    /** The ZRA fiscal block: the QR code, its caption and a pending-state notice. */
    public static final class ZraFiscal extends Block {
        public final Align align;
        /**
         * Between 1 and MAX_DOTS when parsed, defaulting to 240.
         */
        public final int qrMaxWidth;
        public final String caption;
        public final String pendingHeading;
        public final String pendingText;

        public ZraFiscal(Align align, int qrMaxWidth, String caption, String pendingHeading, String pendingText) {
            this.align = align;
            this.qrMaxWidth = qrMaxWidth;
            this.caption = caption;
            this.pendingHeading = pendingHeading;
            this.pendingText = pendingText;
        }

        @Override
        public String type() {
            return "zraFiscal";
        }
    }

    /** A block type the parser does not recognise; keeps the raw type name. */
    public static final class Unknown extends Block {
        /**
         * Is "" when the JSON block had no "type" or a null one, since the parser defaults the
         * type to "".
         */
        private final String raw;

        public Unknown(String raw) {
            this.raw = raw;
        }

        @Override
        public String type() {
            return raw;
        }
    }
}
