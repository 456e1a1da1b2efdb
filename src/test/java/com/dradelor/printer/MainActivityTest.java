/*
 * Robolectric tests that drive the real MainActivity through intents and deep links. The printer
 * is a paired device in the Bluetooth shadow, and ShadowPrinter records each job's bytes. A stub
 * HTTP server, started once for the class, serves per-store templates and logos from a temporary
 * directory, and its address is published through the receipts.baseUrl system property. Each test
 * pairs devices, starts the activity, taps a picker row, then polls the main looper until
 * background work lands. It then checks the printed bytes, toasts, dialogs, stored preferences or
 * cache files.
 */
package com.dradelor.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dradelor.printer.template.LogoCache;
import com.dradelor.printer.template.TemplateCache;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPrinter.class)
public class MainActivityTest {
    /**
     * One item, 2 loaves at 10 for a total of 20, with 15 paid, 40 owed and currency "K"; these
     * numbers reappear in the printed-text checks.
     */
    static final String SALE = "{\"sale\":{\"saleId\":\"S-1\",\"storeId\":\"store1\",\"paymentMethod\":\"CASH\","
            + "\"amountPaid\":\"15\",\"customerOwes\":\"40\",\"saleCreatedAt\":\"2026-12-01 10:00:00\",\"saleMadeByPerson\":\"Ann\","
            + "\"saleItems\":[{\"productName\":\"Bread\",\"itemQuantity\":\"2\",\"itemPrice\":\"10\",\"itemTotal\":\"20\"}]},"
            + "\"store\":{\"storeName\":\"Corner Shop\",\"storeCurrency\":\"K\",\"storeTpin\":\"1001\"}}";

    /**
     * Static state shared by every test: the server and the directory it serves are set up once in
     * startServer.
     */
    private static StubServer server;
    private static Path stores;
    private Application app;
    private BluetoothAdapter adapter;

    @BeforeClass
    public static void startServer() throws Exception {
        // Only store1 gets a directory, so any other store id is unknown to the stub server.
        stores = Files.createTempDirectory("stores");
        Files.createDirectories(stores.resolve("store1"));
        // A new TYPE_INT_RGB image is all black, giving a 64 by 16 logo with every dot dark.
        BufferedImage logo = new BufferedImage(64, 16, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(logo, "png", stores.resolve("store1/logo.png").toFile());
        storeTemplate("v1");
        server = StubServer.start(stores);
        // Set after the server has started, so the value carries the address it is actually
        // listening on.
        System.setProperty("receipts.baseUrl", server.baseUrl);
    }

    @AfterClass
    public static void stopServer() {
        server.close();
        // Cleared so that tests run after this class do not inherit the stub address.
        System.clearProperty("receipts.baseUrl");
    }

    /**
     * The version text lets the refresh test tell which copy of the store template was printed or
     * cached.
     */
    private static void storeTemplate(String version) throws IOException {
        Files.writeString(stores.resolve("store1/template.json"), "{\"blocks\": [{\"type\": \"logo\", \"maxWidth\": 96},"
                + "{\"type\": \"text\", \"value\": \"STORE TEMPLATE " + version + "\"}, {\"type\": \"cut\"}]}");
    }

    @Before
    public void setUp() {
        // Resets what the printer shadow recorded, so each test counts its prints from zero.
        ShadowPrinter.clear();
        app = RuntimeEnvironment.getApplication();
        // The default path is permission granted and Bluetooth on; single tests deny or disable
        // afterwards.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    private BluetoothDevice pair(String name, String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // The new device is added to the devices already bonded, so calling pair twice leaves both
        // paired.
        HashSet<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return device;
    }

    private Intent sale(String json) {
        return new Intent(app, MainActivity.class).putExtra("saleData", json);
    }

    private MainActivity start(Intent intent) {
        // setup() runs the activity through create, start and resume, so the picker dialog exists
        // when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Polls for up to 20 seconds. Each pass idles the main looper so that results posted from the
     * print thread run, and one final idle flushes callbacks queued just as the condition became
     * true.
     */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            ShadowLooper.idleMainLooper();
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        ShadowLooper.idleMainLooper();
    }

    private void chooseRow(int row) {
        // The picker is the most recent dialog, and its rows are the children of printerList in
        // on-screen order.
        ViewGroup list = ShadowDialog.getLatestDialog().findViewById(R.id.printerList);
        list.getChildAt(row).performClick();
    }

    static String text(byte[] bytes) {
        // Decoding as US-ASCII lets escape sequences be searched with contains(); bytes above 127
        // become replacement characters.
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    @Test
    public void printsSaleToChosenPrinterAsEscPos() {
        pair("Printer A", "00:11:22:33:44:55");
        start(sale(SALE).putExtra("customerName", "Mr Banda"));
        chooseRow(0);
        // Waits for the toast as well as the print, because the success toast is posted after the
        // bytes are written.
        waitFor(() -> ShadowPrinter.prints().size() == 1 && ShadowToast.getTextOfLatestToast() != null);

        byte[] out = ShadowPrinter.prints().get(0);
        assertEquals("Printing successful", ShadowToast.getTextOfLatestToast());
        // The standard Bluetooth Serial Port Profile UUID is the one connected to.
        assertEquals("00001101-0000-1000-8000-00805f9b34fb", ShadowPrinter.lastUuid.toString());
        // Every job starts with ESC @, which initialises the printer.
        assertEquals(0x1B, out[0]);
        assertEquals(0x40, out[1]);
        String printed = text(out);
        assertTrue(printed, printed.contains("Corner Shop\n"));
        assertTrue(printed, printed.contains("Bread"));
        assertTrue(printed, printed.contains("Customer : Mr Banda\n"));
        // 2 × 10 is printed as K20.00 on the TOTAL line.
        assertTrue(printed, printed.contains("TOTAL:") && printed.contains("K20.00\n"));
        // "OWES IN ALL:" (12 characters), 14 spaces and "K40.00" (6 characters) fill the 32-column
        // line exactly.
        assertTrue(printed, printed.contains("OWES IN ALL:              K40.00\n"));
        // The last three bytes are GS V 0, the full cut.
        byte[] end = Arrays.copyOfRange(out, out.length - 3, out.length);
        assertTrue(Arrays.equals(new byte[] {0x1D, 0x56, 0x00}, end));
    }

    @Test
    public void callerTemplateThatDoesNotLayOutIsRefused() {
        pair("Printer A", "00:11:22:33:44:55");
        // "blocks" is an object, not an array, so the caller's template cannot be laid out. A
        // caller template never falls back, so no print is sent.
        start(sale(SALE).putExtra("receiptTemplate", "{\"blocks\":{}}"));
        chooseRow(0);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // Checks both the string resource and its English wording.
        assertEquals(app.getString(R.string.receipt_layout_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("The receipt could not be laid out, so nothing was printed", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowPrinter.prints().isEmpty());
    }

    private void printed(int count) {
        waitFor(() -> ShadowPrinter.prints().size() == count);
    }

    private String lastPrint() {
        List<byte[]> prints = ShadowPrinter.prints();
        return text(prints.get(prints.size() - 1));
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void storeTemplateFetchedWithTokenCachedThenRefreshed() throws Exception {
        pair("Printer A", "00:11:22:33:44:55");
        // The token is what lets the activity fetch the store template from the stub server.
        start(sale(SALE).putExtra("token", "tok"));
        chooseRow(0);
        printed(1);
        String first = lastPrint();
        assertTrue(first, first.contains("STORE TEMPLATE v1\n"));
        // The 64-dot logo fits within maxWidth 96 and is not scaled: 64 / 8 = 8 bytes wide and 16
        // rows high.
        assertTrue("logo raster", first.contains(text(new byte[] {0x1D, 0x76, 0x30, 0, 8, 0, 16, 0})));
        TemplateCache cache = new TemplateCache(app.getFilesDir());
        // The caches may be written after the print, so the test waits for both files.
        waitFor(() -> cache.load("store1") != null && new LogoCache(app.getFilesDir()).load("store1") != null);
        String etag = cache.load("store1").etag;
        assertNotNull(etag);

        // Swaps in different cached text under the server's current etag. If the later print shows
        // CACHED, the cached copy was used and not a fresh download.
        cache.save("store1", "{\"blocks\": [{\"type\": \"text\", \"value\": \"CACHED\"}]}", etag);
        start(sale(SALE).putExtra("token", "tok"));
        printed(2);
        assertTrue("cached copy, no fetch", lastPrint().contains("CACHED\n"));

        // Changing the file on the server changes its etag. The test waits for the cache to pick
        // up v2, and the new etag must differ.
        storeTemplate("v2");
        start(sale(SALE).putExtra("token", "tok"));
        printed(3);
        waitFor(() -> cache.load("store1").template.contains("v2"));
        assertFalse(etag.equals(cache.load("store1").etag));
        // Restores v1 because the served directory is shared by all tests in the class.
        storeTemplate("v1");
    }

    @Test
    public void storeLogoOnAnotherHostIsNotFetched() throws Exception {
        Files.createDirectories(stores.resolve("store2"));
        Files.writeString(stores.resolve("store2/template.json"), "{\"blocks\": [{\"type\": \"logo\", \"maxWidth\": 96}],"
                + "\"storeLogo\": \"" + server.baseUrl.replace("127.0.0.1", "localhost") + "/store/store1/logo\"}");
        pair("Printer A", "00:11:22:33:44:55");
        start(sale(SALE.replace("store1", "store2")).putExtra("token", "tok"));
        chooseRow(0);
        printed(1);
        // No GS v 0 raster command appears anywhere in the job.
        assertFalse("no logo raster", lastPrint().contains(text(new byte[] {0x1D, 0x76, 0x30})));
    }

    @Test
    public void unknownStoreIsRememberedAsNotFoundAndBundledTemplatePrints() {
        pair("Printer A", "00:11:22:33:44:55");
        // "ghost" has no directory on the stub server, so the fetch finds nothing. The bundled
        // template prints, and a fresh not-found mark is cached for the store.
        start(sale(SALE.replace("store1", "ghost")).putExtra("token", "tok"));
        chooseRow(0);
        printed(1);
        assertTrue(lastPrint().contains("Thank you for your purchase"));
        assertTrue(new TemplateCache(app.getFilesDir()).isNegativeCacheFresh("ghost"));
    }

    @Test
    public void callerTemplateIsUsedAsSent() {
        pair("Printer A", "00:11:22:33:44:55");
        // A caller template is used even when a token would allow a store fetch, and {{sale.id}}
        // is filled with S-1.
        start(sale(SALE).putExtra("token", "tok")
                .putExtra("receiptTemplate", "{\"blocks\":[{\"type\":\"text\",\"value\":\"CALLER {{sale.id}}\"}]}"));
        chooseRow(0);
        printed(1);
        assertTrue(lastPrint().contains("CALLER S-1\n"));
        assertFalse(lastPrint().contains("STORE TEMPLATE"));
    }

    @Test
    public void deepLinkCarriesSaleAndToken() {
        pair("Printer A", "00:11:22:33:44:55");
        // The JSON is URI-encoded so that it survives as a single query parameter next to the
        // token.
        Uri link = Uri.parse("acme_mpos://print?saleData=" + Uri.encode(SALE) + "&token=tok");
        start(new Intent(Intent.ACTION_VIEW, link));
        chooseRow(0);
        printed(1);
        assertTrue(lastPrint().contains("STORE TEMPLATE v1"));
    }

    @Test
    public void missingOrBadSaleIsToldAndNothingStarts() {
        // Without saleData the activity shows a toast and finishes, and it never shows a dialog.
        MainActivity none = start(new Intent(app, MainActivity.class));
        assertEquals("No sale data found", ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());
        MainActivity bad = start(sale("{not json"));
        // showedToast is used because the latest toast alone might not be the one this start
        // produced.
        assertTrue(ShadowToast.showedToast("Invalid sale data format"));
        assertTrue(bad.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void refusedPermissionShowsHelp() {
        // With the permission denied, the activity's first request must be BLUETOOTH_CONNECT; the
        // test then answers it with a denial using request code 1.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        pair("Printer A", "00:11:22:33:44:55");
        MainActivity activity = start(sale(SALE));
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.BLUETOOTH_CONNECT},
                new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        android.app.Dialog help = ShadowDialog.getLatestDialog();
        // The help dialog carries the permission title, and its positive button must open this
        // app's details screen in Settings.
        assertEquals(app.getString(R.string.permission_title),
                ((TextView) help.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ((androidx.appcompat.app.AlertDialog) help).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        List<String> started = new java.util.ArrayList<>();
        // Drains every started intent, since the settings intent need not be the only one or the
        // first.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) started.add(next.getAction());
        assertTrue(started.toString(), started.contains(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS));
    }

    @Test
    public void noAdapterOrAdapterLeftOffIsTold() {
        // The flag is restored straight after the check because it is static and would leak into
        // later tests.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start(sale(SALE));
        assertEquals("This device has no Bluetooth, so it cannot print", ShadowToast.getTextOfLatestToast());
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);

        // The adapter is looked up again once support is restored, and then left switched off.
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        MainActivity activity = start(sale(SALE));
        // With the adapter off, the activity asks to enable Bluetooth. Cancelling that request
        // ends with a toast and no print.
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertEquals("Bluetooth stayed off, so nothing was printed", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowPrinter.prints().isEmpty());
    }

    @Test
    public void pickerListsPrintersAndSaysMoreForDuplicateNames() {
        // Two paired devices share a name, so the picker shows the duplicate-names help.
        pair("Printer", "00:11:22:33:44:55");
        pair("Printer", "00:11:22:33:44:66");
        start(sale(SALE));
        assertEquals(app.getString(R.string.picker_help_duplicates), dialogText(R.id.pickerHelp));
        ViewGroup list = ShadowDialog.getLatestDialog().findViewById(R.id.printerList);
        assertEquals(2, list.getChildCount());
        View row = list.getChildAt(0);
        String address = ((TextView) row.findViewById(R.id.printerAddress)).getText().toString();
        assertEquals("Printer", ((TextView) row.findViewById(R.id.printerName)).getText().toString());
        // The spoken description reads the address digit by digit in pairs with pauses, so
        // "00:11:" is heard as "0 0 , 1 1 , ".
        assertTrue(row.getContentDescription().toString().startsWith("Printer, 0 0 , 1 1 , "));
        // Bonded-set order is not fixed, so only the shared address prefix is checked.
        assertTrue(address.startsWith("00:11:22:33:44:"));
    }

    @Test
    public void noPairedPrinterShowsEmptyDialog() {
        // With no paired device, a dialog with the empty-picker title is shown instead of a list.
        start(sale(SALE));
        android.app.Dialog empty = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.picker_empty_title),
                ((TextView) empty.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void chosenPrinterIsRememberedForgottenWhenUnpairedOrFailing() {
        BluetoothDevice printer = pair("Printer A", "00:11:22:33:44:55");
        start(sale(SALE));
        // With a single device the plain help text is shown.
        assertEquals(app.getString(R.string.picker_help_plain), dialogText(R.id.pickerHelp));
        chooseRow(0);
        printed(1);

        ShadowDialog.reset();
        // The address saved by the first print is reused, so the second print happens without a
        // picker.
        start(sale(SALE));
        printed(2);
        assertNull("remembered printer, no picker", ShadowDialog.getLatestDialog());

        // A failed connection to the remembered printer forgets it and reopens the picker. The
        // retry picker has its own title and help text naming the printer.
        ShadowPrinter.failNextConnection = true;
        ShadowDialog.reset();
        start(sale(SALE));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(app.getString(R.string.picker_title_retry), dialogText(R.id.pickerTitle));
        assertEquals(app.getString(R.string.picker_help_failed, "Printer A"), dialogText(R.id.pickerHelp));
        assertNull(app.getSharedPreferences("printer", 0).getString("lastPrinterAddress", null));

        chooseRow(0);
        printed(3);
        // The bonded set is replaced by the "Other" device alone, so the remembered printer is no
        // longer paired.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(pair("Other", "00:11:22:33:44:77"))));
        ShadowDialog.reset();
        start(sale(SALE));
        // A remembered printer that is no longer paired brings the picker back and clears the
        // saved address.
        assertNotNull("paired away, asked again", ShadowDialog.getLatestDialog());
        assertNull(app.getSharedPreferences("printer", 0).getString("lastPrinterAddress", null));
    }

    @Test
    public void logoDecodesToItsOwnSizeAndRastersToTheBlockWidth() throws Exception {
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        // The left 20 columns stay black and the right 20 are made white.
        for (int y = 0; y < 20; y++) for (int x = 20; x < 40; x++) image.setRGB(x, y, 0xFFFFFF);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        android.graphics.Bitmap bitmap = com.dradelor.printer.print.LogoBitmaps.decode(png.toByteArray());
        // The bitmap keeps the PNG's own 40 by 20 size, and bytes that are not an image give null.
        assertEquals(40, bitmap.getWidth());
        assertEquals(20, bitmap.getHeight());
        assertNull(com.dradelor.printer.print.LogoBitmaps.decode(new byte[] {1, 2, 3}));

        byte[] raster = new com.dradelor.printer.print.BitmapLogoSource(bitmap).escPosRaster(96);
        // 40 dots fit within 96 without scaling, so the image is 5 bytes wide and 20 rows high,
        // with 100 data bytes after the 8-byte header.
        assertEquals(8 + 5 * 20, raster.length);
        // In the first row, dots 0 to 15 are dark (0xFF, 0xFF), dots 16 to 19 are dark and 20 to
        // 23 light (0xF0), and the last two bytes are white.
        assertTrue(Arrays.equals(new byte[] {0x1D, 0x76, 0x30, 0, 5, 0, 20, 0, -1, -1, (byte) 0xF0, 0, 0},
                Arrays.copyOf(raster, 13)));
        byte[] scaled = new com.dradelor.printer.print.BitmapLogoSource(bitmap).escPosRaster(20);
        // maxWidth 20 halves the image to 20 by 10 while keeping its aspect ratio; 20 dots round
        // up to 3 bytes.
        assertTrue(Arrays.equals(new byte[] {0x1D, 0x76, 0x30, 0, 3, 0, 10, 0}, Arrays.copyOf(scaled, 8)));
        assertNull(new com.dradelor.printer.print.BitmapLogoSource(null).escPosRaster(96));
        // A new ARGB_8888 bitmap is fully transparent, and its 8 dots fill exactly the first data
        // byte.
        android.graphics.Bitmap clear = android.graphics.Bitmap.createBitmap(8, 1, android.graphics.Bitmap.Config.ARGB_8888);
        assertEquals("transparent prints white", 0, new com.dradelor.printer.print.BitmapLogoSource(clear).escPosRaster(96)[8]);
    }

    @Test
    public void printReceiptScreenInflatesItsLayout() {
        // The other screen only has to inflate a layout that contains the main view.
        PrintReceipt screen = Robolectric.buildActivity(PrintReceipt.class).setup().get();
        assertNotNull(screen.findViewById(R.id.main));
    }
}
