/*
 * Unit tests that pin the app's rules to exact outputs without starting an activity. They cover
 * which callers are refused, which Bluetooth permission is asked for at each API level, the
 * per-store template and logo caches, and which store ids are accepted. They also cover when a
 * template falls back to the bundled one, how sale JSON maps onto receipt data, and the exact
 * ESC/POS bytes for a text line and for a QR image. Each test builds small inputs in place and
 * needs no shared state.
 */
package com.dradelor.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dradelor.printer.entities.Sale;
import com.dradelor.printer.net.TemplateClient;
import com.dradelor.printer.print.BluetoothPermissions;
import com.dradelor.printer.print.EscPosTarget;
import com.dradelor.printer.print.QrRaster;
import com.dradelor.printer.security.CallerVerifier;
import com.dradelor.printer.security.CallerVerifier.Verdict;
import com.dradelor.printer.security.StoreIds;
import com.dradelor.printer.template.LogoCache;
import com.dradelor.printer.template.PrintTemplate;
import com.dradelor.printer.template.ReceiptLayout;
import com.dradelor.printer.template.TemplateCache;
import com.dradelor.receipt.data.ReceiptData;
import com.dradelor.receipt.model.Align;
import com.dradelor.receipt.model.TextSize;
import com.dradelor.receipt.render.QrMatrix;
import com.dradelor.receipt.render.ReceiptLine;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class AppRulesTest {
    private static final String PIN = "365ba97cc0e5041116b3766bd40dd8b6f63725bbce96e63791731fb3bc2ac945";

    @Test
    public void callerVerdictsAndRefusalFollowTheRules() {
        // The regex puts a colon after every pair of characters except the last, because the
        // lookahead (?!$) blocks a trailing colon; "ab12" becomes "AB:12".
        String colons = PIN.toUpperCase().replaceAll("(..)(?!$)", "$1:");
        // A missing calling package is reported before the package or certificate is looked at,
        // even when the certificate matches.
        assertEquals(Verdict.NO_CALLING_PACKAGE, CallerVerifier.verdict(null, colons));
        assertEquals(Verdict.PACKAGE_NOT_ALLOWED, CallerVerifier.verdict("com.other", colons));
        // For an allowed package, a short digest and a null digest both give CERT_MISMATCH rather
        // than an error.
        assertEquals(Verdict.CERT_MISMATCH, CallerVerifier.verdict("com.dradelor.zm", "AB:CD"));
        assertEquals(Verdict.CERT_MISMATCH, CallerVerifier.verdict("com.dradelor.zm", null));
        // The upper-case colon form matches the plain lowercase pin, so the comparison ignores
        // case and colons.
        assertEquals(Verdict.ALLOWED, CallerVerifier.verdict("com.dradelor.zm", colons));

        List<String> pins = CallerVerifier.pinnedCerts();
        // The one-argument form uses this build's own settings, where enforcement is off, so even
        // a mismatch is not refused.
        assertFalse("enforcement is off in this build", CallerVerifier.shouldRefuse(Verdict.CERT_MISMATCH));
        // With enforcement on and the real pins, a mismatch is refused. The next lines show that
        // an allowed verdict, a true last flag, a pin list holding only "abc", or an empty pin
        // list each turn refusal off.
        assertTrue(CallerVerifier.shouldRefuse(Verdict.CERT_MISMATCH, true, pins, false));
        assertFalse(CallerVerifier.shouldRefuse(Verdict.ALLOWED, true, pins, false));
        assertFalse(CallerVerifier.shouldRefuse(Verdict.CERT_MISMATCH, true, pins, true));
        assertFalse(CallerVerifier.shouldRefuse(Verdict.CERT_MISMATCH, true, Arrays.asList("abc"), false));
        assertFalse(CallerVerifier.shouldRefuse(Verdict.CERT_MISMATCH, true, Collections.emptyList(), false));
        // Entries are split on commas, trimmed, lowercased and stripped of colons, and empty ones
        // are dropped: " AB:", "" and " c:D " give ["ab", "cd"].
        assertEquals(Arrays.asList("ab", "cd"), CallerVerifier.parsePins(" AB:,, c:D "));
    }

    @Test
    public void bluetoothConnectIsAskedFromAndroid12() {
        // Below API 31 nothing is asked at run time; from 31 on, exactly BLUETOOTH_CONNECT is
        // asked.
        assertEquals(0, BluetoothPermissions.runtimeFor(30).length);
        assertArrayEquals(new String[] {"android.permission.BLUETOOTH_CONNECT"}, BluetoothPermissions.runtimeFor(31));
    }

    @Test
    public void cachesKeepPerStoreFilesAndRefuseUnsafeIds() throws Exception {
        File dir = Files.createTempDirectory("cache").toFile();
        TemplateCache templates = new TemplateCache(dir);
        // The etag is kept exactly as given, quotes included.
        templates.save("a", "{\"blocks\":[]}", "\"e1\"");
        // A not-found mark is a negative entry: load returns null for it, and only it counts as a
        // fresh negative entry.
        templates.markNotFound("b");
        assertEquals("\"e1\"", templates.load("a").etag);
        assertNull(templates.load("b"));
        assertTrue(templates.isNegativeCacheFresh("b"));
        assertFalse(templates.isNegativeCacheFresh("a"));
        // A store id with "../" is refused on save and on load, so nothing is written or read
        // outside the directory.
        templates.save("../a", "{}", null);
        assertNull(templates.load("../a"));

        LogoCache logos = new LogoCache(dir);
        logos.save("a", "http://h/logo", new byte[] {1, 2});
        assertArrayEquals(new byte[] {1, 2}, logos.load("a"));
        assertEquals("http://h/logo", logos.urlFor("a"));
        assertNull(logos.load("c"));
        assertNull(logos.urlFor("../a"));
        // Counts every file that the template and logo saves for "a" and the not-found mark for
        // "b" left in the shared directory.
        assertEquals(4, dir.list().length);

        assertTrue(StoreIds.isSafe("Store_1-x"));
        // The refused cases are null, the empty string, a slash, "..", a dot and a 65-character
        // id.
        for (String bad : Arrays.asList(null, "", "a/b", "..", "a.b", "x".repeat(65))) assertFalse(bad, StoreIds.isSafe(bad));
    }

    @Test
    public void onlyAStoreTemplateFallsBackToTheBundledOne() {
        ReceiptData data = SaleMapper.toReceiptData(new Sale("S", "st", null, null, null, "5", null, null, null,
                null, null, "Shop", null, "K", null, null, null, Collections.emptyList()));
        // The bad template differs only by a logo block with maxWidth 0, which is enough to make
        // layout fail.
        String good = "{\"blocks\":[{\"type\":\"text\",\"value\":\"ok\"}]}";
        String bad = "{\"blocks\":[{\"type\":\"logo\",\"maxWidth\":0}]}";
        // Laid out at 32 columns: a good template never falls back, and a bad store template (flag
        // true) falls back to the supplied good one.
        assertFalse(ReceiptLayout.check(good, true, () -> bad, data, 32).fellBack);
        assertTrue(ReceiptLayout.check(bad, true, () -> good, data, 32).fellBack);
        // A bad template with the flag false gets no fallback. A bad fallback also gives null, so
        // no layout is returned.
        assertNull(ReceiptLayout.check(bad, false, () -> good, data, 32));
        assertNull(ReceiptLayout.check(bad, true, () -> bad, data, 32));

        TemplateClient.Result store = new TemplateClient.Result(TemplateClient.Status.OK, "store", null, "logo");
        // A non-blank caller template wins over the store result; a blank one ("  ") uses the
        // supplier's store template.
        assertEquals("caller", PrintTemplate.choose("caller", () -> store).template);
        assertEquals("store", PrintTemplate.choose("  ", () -> store).template);
    }

    @Test
    public void saleJsonCarriesEveryFieldToTheReceipt() throws Exception {
        // The input has a padded amount, a non-numeric item total, a padded link, a null mrcNo and
        // a second item named only by productName.
        Sale sale = SaleJson.parse("{\"sale\":{\"saleId\":\"S-9\",\"amountPaid\":\" 12.50 \",\"customerOwes\":\"40.5\","
                + "\"zraReceipt\":{\"link\":\" https://v/1 \",\"fiscalised\":true,\"mrcNo\":null},"
                + "\"saleItems\":[{\"businessItemName\":\"Tea\",\"itemQuantity\":\"2.5\",\"itemTotal\":\"x\"},"
                + "{\"productName\":\"Milk\"}]},\"store\":{\"storeName\":\"Shop\"}}");
        sale.setCustomerName("Mr Banda");
        ReceiptData d = SaleMapper.toReceiptData(sale);
        // " 12.50 " is trimmed and parsed to 12.5.
        assertEquals(12.5, d.sale.amountPaid, 0);
        assertEquals(40.5, d.sale.customerOwes, 0);
        assertEquals("Mr Banda", d.sale.customerName);
        assertEquals("Tea", d.sale.items.get(0).name);
        assertEquals(2.5, d.sale.items.get(0).qty, 0);
        // The non-numeric total "x" maps to 0, not an error.
        assertEquals(0, d.sale.items.get(0).total, 0);
        // productName is used when businessItemName is absent.
        assertEquals("Milk", d.sale.items.get(1).name);
        assertEquals("https://v/1", d.fiscal.link);
        assertNull(d.fiscal.mrcNo);
        // An absent customerOwes stays null rather than becoming 0.
        assertNull(SaleMapper.toReceiptData(SaleJson.parse(
                "{\"sale\":{\"saleItems\":[]},\"store\":{}}")).sale.customerOwes);
        // A blank link gives no fiscal data at all, and malformed JSON gives null instead of
        // throwing.
        assertNull(SaleMapper.fiscal("{\"link\":\"  \"}"));
        assertNull(SaleMapper.fiscal("{bad"));
    }

    @Test
    public void escPosTargetWritesLineFeedAndCut() {
        // The target is 32 columns wide.
        EscPosTarget target = new EscPosTarget(32);
        // The four characters come out as three bytes: the control character and the accented
        // letter together leave a single '?'.
        target.line(new ReceiptLine("Hi\u001B\u00e9", Align.CENTER, TextSize.DOUBLE, true));
        target.feed(2);
        target.cut();
        // The expected bytes are ESC @ (init), ESC a 1 (centre) and GS ! 0x11 (double width and
        // height), then the text and LF. GS ! 0 and ESC a 0 reset size and alignment after the
        // line, feed(2) adds two LFs, and GS V 0 cuts.
        assertArrayEquals(new byte[] {0x1B, 0x40, 0x1B, 0x61, 1, 0x1D, 0x21, 0x11, 'H', 'i', '?', 0x0A,
                0x1D, 0x21, 0, 0x1B, 0x61, 0, 0x0A, 0x0A, 0x1D, 0x56, 0}, target.toByteArray());
    }

    @Test
    public void qrRasterIsAGsV0ImageWithItsQuietZone() {
        QrMatrix qr = QrMatrix.encode("https://v/1");
        byte[] raster = QrRaster.escPos(qr, 100);
        // A version-1 QR code has 21 modules and the quiet zone adds 4 on each side, giving 29.
        // 100 / 29 rounds down to 3 dots per module, so the image is 87 dots wide.
        int dots = (21 + 8) * 3;
        assertEquals(dots, QrRaster.printedWidth(qr, 100));
        // GS v 0 with mode 0 is followed by the width in bytes, 87 dots rounded up to 11 bytes,
        // and then the height of 87 rows, each as low and high byte.
        assertArrayEquals(new byte[] {0x1D, 0x76, 0x30, 0, 11, 0, (byte) dots, 0}, Arrays.copyOf(raster, 8));
        // 8 header bytes plus 11 bytes for each of the 87 rows makes 965 bytes.
        assertEquals(8 + 11 * dots, raster.length);
        assertEquals(0, raster[8]);
        // Row 12 is the first row below the 12-dot quiet zone, and its byte 1 holds dots 8 to 15.
        // The finder pattern starts dark at dot 12, so that byte is 0x0F.
        assertEquals(0x0F, raster[8 + 12 * 11 + 1]);
    }
}
