package com.dradelor.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.ViewGroup;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPrinter.class)
public class MainActivityTest {
    static final String SALE = "{\"sale\":{\"saleId\":\"S-1\",\"storeId\":\"store1\",\"paymentMethod\":\"CASH\","
            + "\"amountPaid\":\"50\",\"saleCreatedAt\":\"2026-12-01 10:00:00\",\"saleMadeByPerson\":\"Ann\","
            + "\"saleItems\":[{\"productName\":\"Bread\",\"itemQuantity\":\"2\",\"itemPrice\":\"10\",\"itemTotal\":\"20\"}]},"
            + "\"store\":{\"storeName\":\"Corner Shop\",\"storeCurrency\":\"K\",\"storeTpin\":\"1001\"}}";

    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        ShadowPrinter.clear();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    private BluetoothDevice pair(String name, String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        HashSet<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return device;
    }

    private Intent sale(String json) {
        return new Intent(app, MainActivity.class).putExtra("saleData", json);
    }

    private MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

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
        ViewGroup list = ShadowDialog.getLatestDialog().findViewById(R.id.printerList);
        list.getChildAt(row).performClick();
    }

    static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    @Test
    public void printsSaleToChosenPrinterAsEscPos() {
        pair("Printer A", "00:11:22:33:44:55");
        start(sale(SALE).putExtra("customerName", "Mr Banda"));
        chooseRow(0);
        waitFor(() -> ShadowPrinter.prints().size() == 1 && ShadowToast.getTextOfLatestToast() != null);

        byte[] out = ShadowPrinter.prints().get(0);
        assertEquals("Printing successful", ShadowToast.getTextOfLatestToast());
        assertEquals("00001101-0000-1000-8000-00805f9b34fb", ShadowPrinter.lastUuid.toString());
        assertEquals(0x1B, out[0]);
        assertEquals(0x40, out[1]);
        String printed = text(out);
        assertTrue(printed, printed.contains("Corner Shop\n"));
        assertTrue(printed, printed.contains("Bread"));
        assertTrue(printed, printed.contains("Customer : Mr Banda\n"));
        assertTrue(printed, printed.contains("TOTAL:") && printed.contains("K20.00\n"));
        byte[] end = Arrays.copyOfRange(out, out.length - 3, out.length);
        assertTrue(Arrays.equals(new byte[] {0x1D, 0x56, 0x00}, end));
    }

    @Test
    public void callerTemplateThatDoesNotLayOutIsRefused() {
        pair("Printer A", "00:11:22:33:44:55");
        start(sale(SALE).putExtra("receiptTemplate", "{\"blocks\":{}}"));
        chooseRow(0);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.receipt_layout_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("The receipt could not be laid out, so nothing was printed", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowPrinter.prints().isEmpty());
    }

    @Test
    public void printReceiptScreenInflatesItsLayout() {
        PrintReceipt screen = Robolectric.buildActivity(PrintReceipt.class).setup().get();
        assertNotNull(screen.findViewById(R.id.main));
    }
}
