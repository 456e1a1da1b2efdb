/*
 * Exercises the receipt pipeline from template JSON to plain text. TemplateParser builds a
 * ReceiptTemplate, and LayoutEngine renders it with ReceiptData onto a 32-column PlainTextTarget,
 * whose text and counters are compared with exact strings. Other tests cover parser refusals,
 * defaults and caps, Placeholders on their own, and QrMatrix encoding. Every sale shares one store
 * and two items totalling 25.5, so only the amount paid, the amount owed, the customer and the
 * fiscal data vary.
 */
package com.dradelor.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dradelor.receipt.data.ReceiptData;
import com.dradelor.receipt.model.Align;
import com.dradelor.receipt.model.Block;
import com.dradelor.receipt.model.Overflow;
import com.dradelor.receipt.model.ReceiptTemplate;
import com.dradelor.receipt.parse.TemplateParseException;
import com.dradelor.receipt.parse.TemplateParser;
import com.dradelor.receipt.render.LayoutEngine;
import com.dradelor.receipt.render.PlainTextTarget;
import com.dradelor.receipt.render.Placeholders;
import com.dradelor.receipt.render.QrMatrix;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class ReceiptEngineTest {
    /**
     * Money formatting puts the fifth value, K, before amounts, so 25.5 prints as K25.50.
     */
    private static final ReceiptData.Store STORE =
            new ReceiptData.Store("Corner Shop", "Groceries", "12 Cairo Rd", "ZM", "K", "1001", "www.shop.example");

    /**
     * The items are 2 x 10 = 20 and 1 x 5.5 = 5.5, so the sale total is 25.5, and paying 30 leaves
     * 4.5 change. A null fiscal makes zraFiscal blocks print nothing.
     */
    private static ReceiptData data(double paid, Double owes, String customer, ReceiptData.Fiscal fiscal) {
        return new ReceiptData(STORE, new ReceiptData.Sale("S-1", "2026-12-01T14:05:00", "CASH", paid, "Ann",
                Arrays.asList(new ReceiptData.Item("Bread", 2, 10, 0, 20),
                        new ReceiptData.Item("Cooking oil in a very large bottle", 1, 5.5, 0, 5.5)),
                owes, customer), fiscal);
    }

    /**
     * Wraps the blocks in a bare template, so the format version takes its default; passing the
     * target lets a test read its counters afterwards.
     */
    private static String render(String blocks, ReceiptData data, PlainTextTarget target) {
        LayoutEngine.render(TemplateParser.parse("{\"blocks\": [" + blocks + "]}"), data, target);
        return target.toString();
    }

    private static String render(String blocks, ReceiptData data) {
        return render(blocks, data, new PlainTextTarget(32));
    }

    /**
     * Passes only if parsing throws TemplateParseException with exactly this message.
     */
    private static void refused(String json, String message) {
        try {
            TemplateParser.parse(json);
            fail("accepted " + json);
        } catch (TemplateParseException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void parserRefusesMalformedAndOverLimitTemplates() {
        refused("[]", "Template JSON is malformed");
        refused(null, "Template JSON is malformed");
        refused("{\"blocks\": {}}", "Template has no 'blocks' array");
        // The value alone is MAX_TEMPLATE_CHARS long, so the whole text is over the limit, and
        // this is reported instead of the missing blocks array.
        refused("{\"x\":\"" + "a".repeat(TemplateParser.MAX_TEMPLATE_CHARS) + "\"}", "Template is too big");
        // MAX_BLOCKS + 1 entries are refused even though none is a block object.
        refused("{\"blocks\": [" + "1,".repeat(TemplateParser.MAX_BLOCKS) + "1]}", "Template has too many blocks");
        refused("{\"blocks\": [{\"type\":\"itemTable\",\"columns\":[" + "{\"width\":1},".repeat(16) + "{\"width\":1}]}]}",
                "Template has too many columns");
        // A column with neither width nor flex counts as a zero width.
        refused("{\"blocks\": [{\"type\":\"itemTable\",\"columns\":[{\"field\":\"qty\"}]}]}",
                "Template has a zero or negative width");
        // A logo maxWidth of 0 is refused, while an oversized one is capped, as the next test
        // shows.
        refused("{\"blocks\": [{\"type\":\"logo\",\"maxWidth\":0}]}", "Template has a zero or negative width");
        refused("{\"blocks\": [{\"type\":\"feed\",\"lines\":\"many\"}]}", "Template has a bad field value");
    }

    @Test
    public void parserFillsDefaultsAndCaps() {
        // Missing fields take defaults, and out-of-range values are clamped rather than refused.
        // maxWidth 5000 drops to MAX_DOTS, feed -3 rises to 0 and feed 99 drops to MAX_FEED_LINES.
        // 2500 characters are cut to MAX_TEXT_CHARS, and the unknown align "middle" becomes LEFT.
        ReceiptTemplate t = TemplateParser.parse("{\"blocks\": [{\"type\":\"kv\"}, {\"type\":\"totals\"},"
                + "{\"type\":\"logo\",\"maxWidth\":5000}, {\"type\":\"feed\",\"lines\":-3}, {\"type\":\"feed\",\"lines\":99},"
                + "{\"type\":\"text\",\"value\":\"" + "x".repeat(2500) + "\",\"align\":\"middle\"}, 7, {\"type\":\"qrcode\"}]}");
        assertEquals(1, t.templateFormatVersion);
        Block.Kv kv = (Block.Kv) t.blocks.get(0);
        assertEquals(10, kv.labelWidth);
        assertEquals(Overflow.WRAP, kv.overflow);
        Block.Totals totals = (Block.Totals) t.blocks.get(1);
        assertTrue(totals.showChangeIfPositive);
        assertEquals("TOTAL:", totals.totalLabel);
        assertEquals("OWES IN ALL:", totals.owesLabel);
        assertEquals(TemplateParser.MAX_DOTS, ((Block.Logo) t.blocks.get(2)).maxWidth);
        assertEquals(0, ((Block.Feed) t.blocks.get(3)).lines);
        assertEquals(TemplateParser.MAX_FEED_LINES, ((Block.Feed) t.blocks.get(4)).lines);
        Block.Text text = (Block.Text) t.blocks.get(5);
        assertEquals(TemplateParser.MAX_TEXT_CHARS, text.value.length());
        assertEquals(Align.LEFT, text.align);
        // Eight entries go in and seven come out, because the bare number 7 is dropped; the qrcode
        // block keeps its type.
        assertEquals(7, t.blocks.size());
        assertEquals("qrcode", t.blocks.get(6).type());
    }

    @Test
    public void placeholdersResolveScopesAndFilters() {
        ReceiptData d = data(30, null, null, null);
        // money adds the currency and two decimals, date gives a 12-hour form, and truncate:8
        // keeps 5 characters plus "..." for 8 in all. change is paid minus total, 30 - 25.5 = 4.5,
        // and item.name with no item in scope resolves to empty.
        assertEquals("CORNER SHOP / S-1 / 25.5 / K25.50 / Dec 01, 2026 02:05 PM / Corne... / 4.5 / ",
                Placeholders.resolve("{{store.name|upper}} / {{sale.id}} / {{sale.total}} / {{sale.total|money}}"
                        + " / {{sale.createdAt|date}} / {{store.name|truncate:8}} / {{sale.change}} / {{item.name}}", d, null));
        assertEquals("Bread x2 = 20", Placeholders.resolve("{{item.name}} x{{item.qty}} = {{item.total}}", d, d.sale.items.get(0)));
        // An unknown key resolves to empty, a placeholder with inner spaces stays literal, and $1
        // is left untouched.
        assertEquals(" {{ store.name }} $1", Placeholders.resolve("{{store.nothing}} {{ store.name }} $1", d, null));
    }

    @Test
    public void textKvAndDividerFitTheWidth() {
        String out = render("{\"type\":\"text\",\"value\":\"{{store.name}}\",\"align\":\"center\",\"size\":\"double\"},"
                + "{\"type\":\"divider\",\"char\":\"=\"},"
                + "{\"type\":\"kv\",\"label\":\"Address\",\"value\":\"{{store.address}}, Lusaka, Zambia, Africa\",\"labelWidth\":8},"
                + "{\"type\":\"kv\",\"label\":\"Store\",\"value\":\"{{store.description}} and much more besides\",\"overflow\":\"truncate\"},"
                + "{\"type\":\"footer\",\"value\":\"Thanks\\nAgain\"}", data(30, null, null, null));
        // Double size halves the width to 16, so the 11-character name gets (16 - 11) / 2 = 2
        // leading spaces. "Address" is padded to 8, and ": " leaves 22 columns, so the wrapped
        // value continues 10 spaces in. The default label width of 10 leaves 20 columns, so
        // truncation keeps 17 characters plus "...". Each footer line is centred on its own: (32 -
        // 6) / 2 = 13 spaces.
        assertEquals("  Corner Shop\n" + "=".repeat(32) + "\n"
                + "Address : 12 Cairo Rd, Lusaka,\n          Zambia, Africa\n"
                + "Store     : Groceries and muc...\n"
                + "             Thanks\n             Again\n", out);
    }

    @Test
    public void itemTableWrapsNamesBetweenRules() {
        String out = render("{\"type\":\"itemTable\",\"columns\":[{\"header\":\"Item\",\"field\":\"name\",\"flex\":true},"
                + "{\"header\":\"Qty\",\"field\":\"qty\",\"width\":3,\"align\":\"right\"},"
                + "{\"header\":\"Total\",\"field\":\"total\",\"width\":8,\"align\":\"right\"}],"
                + "\"detailRow\":{\"value\":\"  @ {{item.price|money}}\"}}", data(30, null, null, null));
        // The flex column gets 32 - 3 - 8 - 2 one-space gaps = 19 columns, so the long name wraps
        // after "in a". Its detail row follows the wrapped name, and the dashed rule goes between
        // items, not after the last one.
        assertEquals("Item                Qty    Total\n"
                + "Bread                 2   K20.00\n  @ K10.00\n" + "-".repeat(32) + "\n"
                + "Cooking oil in a      1    K5.50\nvery large bottle\n  @ K5.50\n", out);
    }

    @Test
    public void totalsShowChangeOrWhatIsOwed() {
        String totals = "{\"type\":\"totals\"}";
        // Amounts are right-aligned to column 32. Paying 30 shows CHANGE 30 - 25.5 = 4.50, and the
        // owes value of 99 is not printed.
        assertEquals("TOTAL:                    K25.50\nPAID:                     K30.00\nCHANGE:                    K4.50\n",
                render(totals, data(30, 99.0, null, null)));
        // Exact payment prints no CHANGE line at all.
        assertEquals("TOTAL:                    K25.50\nPAID:                     K25.50\n",
                render(totals, data(25.5, null, null, null)));
        // Underpaying renames PAID to PAID NOW and puts 25.5 - 20 = 5.50 ON ACCOUNT. The owes
        // value prints as OWES IN ALL only when it is given.
        assertEquals("TOTAL:                    K25.50\nPAID NOW:                 K20.00\n"
                        + "ON ACCOUNT:                K5.50\nOWES IN ALL:              K45.00\n",
                render(totals, data(20, 45.0, null, null)));
        assertFalse(render(totals, data(20, null, null, null)).contains("OWES"));
    }

    @Test
    public void customerLineGoesAfterTheSaleLineOrBeforeTheTable() {
        // The name " Mr\nBanda " prints trimmed, with its newline turned into a space. With a kv
        // labelled Sale, the customer line goes right after it; otherwise it goes just before the
        // totals.
        String afterSale = render("{\"type\":\"kv\",\"label\":\"Sale\",\"value\":\"{{sale.id}}\",\"labelWidth\":6},"
                + "{\"type\":\"text\",\"value\":\"--\"}, {\"type\":\"totals\"}", data(30, null, " Mr\nBanda ", null));
        assertTrue(afterSale, afterSale.startsWith("Sale  : S-1\nCustomer: Mr Banda\n--\n"));
        String beforeTotals = render("{\"type\":\"text\",\"value\":\"--\"}, {\"type\":\"totals\"}", data(30, null, "Mr Banda", null));
        assertTrue(beforeTotals, beforeTotals.startsWith("--\nCustomer : Mr Banda\nTOTAL:"));
        // With neither a Sale kv nor a totals block, no customer line prints, and a blank name
        // prints none either.
        assertEquals("--\n", render("{\"type\":\"text\",\"value\":\"--\"}", data(30, null, "Mr Banda", null)));
        assertEquals("--\n", render("{\"type\":\"text\",\"value\":\"--\"}, {\"type\":\"totals\"}",
                data(30, null, "  ", null)).substring(0, 3));
    }

    @Test
    public void fiscalBlockPrintsFieldsAndQrOfTheLink() {
        // The timestamp 20261201140500 prints as 2026-12-01 14:05:00, and the signature "{{sig}}"
        // prints as "sig}}" rather than being resolved.
        ReceiptData.Fiscal done = new ReceiptData.Fiscal("https://v.example/r/1", true, null, "INV-1", "SDC-7",
                null, "20261201140500", null, "{{sig}}");
        PlainTextTarget target = new PlainTextTarget(32);
        String out = render("{\"type\":\"zraFiscal\"}, {\"type\":\"feed\",\"lines\":2}, {\"type\":\"cut\"}, {\"type\":\"logo\"}",
                data(30, null, null, done), target);
        // A full-width rule and a centred heading open the block. The QR appears as a centred [QR]
        // marker, and feed 2 adds two empty lines; cut and logo add no text but are counted.
        assertEquals("-".repeat(32) + "\n          TAX INVOICE\nInvoice  : INV-1\nSDC ID   : SDC-7\n"
                + "Date     : 2026-12-01 14:05:00\nSignature: sig}}\n              [QR]\n"
                + "    Scan to verify with ZRA\n\n\n", out);
        assertEquals(1, target.qrCount());
        assertEquals("https://v.example/r/1", target.lastQrData());
        assertTrue(target.wasCut());
        assertEquals(1, target.logoCount());

        // With the second value false, the block shows a pending notice instead.
        ReceiptData.Fiscal pending = new ReceiptData.Fiscal("https://v.example/r/2", false, null, null, null, null, null, null, null);
        assertTrue(render("{\"type\":\"zraFiscal\"}", data(30, null, null, pending)).contains("FISCAL RECEIPT PENDING\n"));
        assertEquals("", render("{\"type\":\"zraFiscal\"}", data(30, null, null, null)));
    }

    @Test
    public void qrMatrixEncodesAndRefusesEmptyInput() {
        // A 21-character URL gives a 25-module matrix. (0,0) and (6,6) are dark corners of the
        // top-left finder pattern, and (7,7) lies in the light separator beside it.
        QrMatrix qr = QrMatrix.encode("https://v.example/r/1");
        assertEquals(25, qr.size());
        assertTrue(qr.isDark(0, 0) && qr.isDark(6, 6) && !qr.isDark(7, 7));
        // A width too narrow for even one dot per module still gives scale 1, never 0.
        assertEquals(11, qr.scaleFor(384));
        assertEquals(1, qr.scaleFor(10));
        for (String empty : Arrays.asList("", null)) {
            try {
                QrMatrix.encode(empty);
                fail();
            } catch (IllegalArgumentException expected) { }
        }
        // Text too long for any matrix size is refused like empty input.
        try {
            QrMatrix.encode("x".repeat(5000));
            fail();
        } catch (IllegalArgumentException expected) { }
        assertEquals(Collections.emptyList(), TemplateParser.parse("{\"blocks\":[]}").blocks);
    }
}
