/*
 * A Robolectric runner, not a test, that acts as both the calling app and its user around the real
 * MainActivity, configured by run.* system properties. run() sets the permission state, the
 * adapter state and the paired printers, then starts the activity run.times times, each time with
 * a fresh intent and the calling package set before setup. play() polls each activity until it
 * finishes, answering one permission request, Bluetooth-enable prompts and dialogs. showPrinter()
 * then writes every recorded job to a file and prints a readable transcript. Answered dialogs and
 * the toast count persist across the repeated prints.
 */
package com.dradelor.printer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: plays the host's part around the real MainActivity, as the point-of-sale app and its
 * user would, with the printer a paired device of Robolectric's Bluetooth shadow. Not a test; kept
 * out of the normal run. Options (system properties, see README): run.sale, run.link, run.token,
 * run.template, run.customer, run.printers, run.bluetooth, run.enable, run.permission, run.choose,
 * run.times, run.out, run.screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPrinter.class)
public class PrintRun {
    /**
     * seen holds every dialog already answered, so a dialog still showing is not answered again.
     * toasts is the number of toasts already reported.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Set<Dialog> seen = new HashSet<>();
    private int toasts;

    /**
     * Reads "run." plus the name, falling back to the default when the property is unset.
     */
    private static String opt(String name, String def) {
        String value = System.getProperty("run." + name);
        return value == null ? def : value;
    }

    @Test
    public void run() throws Exception {
        // run.screen=PrintReceipt only opens that screen, reports whether its layout inflated, and
        // skips printing.
        if (opt("screen", "").equals("PrintReceipt")) {
            Activity screen = Robolectric.buildActivity(PrintReceipt.class).setup().get();
            say("PrintReceipt opened; layout activity_print_receipt inflated: "
                    + (screen.findViewById(R.id.main) != null));
            return;
        }
        // "granted" grants the permission up front; any other value denies it, so the activity has
        // to ask.
        String permission = opt("permission", "granted");
        if (permission.equals("granted")) shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        else shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Any value except "off" leaves Bluetooth on.
        shadowOf(adapter).setEnabled(!opt("bluetooth", "on").equals("off"));
        Set<BluetoothDevice> paired = new HashSet<>();
        // Entries are "Name=address" separated by commas, and blank entries are skipped. The name
        // is everything before the first '='.
        for (String pair : opt("printers", "Printer=00:11:22:33:44:55").split(",")) {
            if (pair.isBlank()) continue;
            String[] nameAddress = pair.split("=", 2);
            BluetoothDevice device = adapter.getRemoteDevice(nameAddress[1].trim());
            shadowOf(device).setName(nameAddress[0].trim());
            paired.add(device);
        }
        shadowOf(adapter).setBondedDevices(paired);
        // Turns log capture on, so the verifier's log lines can be printed after all runs.
        ShadowLog.setupLogging();

        int times = Integer.parseInt(opt("times", "1"));
        for (int print = 1; print <= times; print++) {
            say("== print " + print);
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent());
            // Set before setup(), so the activity already sees a calling package while it is being
            // created.
            shadowOf(controller.get()).setCallingPackage("com.dradelor.zm");
            controller.setup();
            // Each print uses a new activity, but the printer shadow and the app's stored
            // preferences carry over between runs.
            play(controller.get(), adapter);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CallerVerifier")) say("log: " + item.msg);
        showPrinter();
    }

    private Intent intent() throws Exception {
        // run.link replaces the sale file with a deep link, while token, template and customer are
        // still added as extras to either intent.
        String link = opt("link", null);
        Intent intent = link != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                : new Intent(app, MainActivity.class)
                        .putExtra("saleData", Files.readString(Path.of(opt("sale", "stubs/sale.json"))));
        if (opt("token", null) != null) intent.putExtra("token", opt("token", null));
        if (opt("template", null) != null) {
            intent.putExtra("receiptTemplate", Files.readString(Path.of(opt("template", null))));
        }
        if (opt("customer", null) != null) intent.putExtra("customerName", opt("customer", null));
        return intent;
    }

    /** Answers what the activity asks until it finishes, as a user would. */
    private void play(MainActivity activity, BluetoothAdapter adapter) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        boolean askedPermission = false;
        // Each activity gets at most 30 seconds. Each pass idles the looper and reports new
        // toasts, then handles at most one event before looping.
        long end = System.currentTimeMillis() + 30000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            showToasts();
            if (!askedPermission && shadow.getLastRequestedPermission() != null) {
                askedPermission = true;
                // Only run.permission=allow grants the permission here; any other value answers
                // with a denial.
                boolean allow = opt("permission", "granted").equals("allow");
                say("asked for " + String.join(", ", shadow.getLastRequestedPermission().requestedPermissions)
                        + "; the user " + (allow ? "allows" : "refuses"));
                if (allow) shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
                // Request code 1 is passed with the same permissions that were requested.
                activity.onRequestPermissionsResult(1, shadow.getLastRequestedPermission().requestedPermissions,
                        new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
                continue;
            }
            ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
            if (asked != null && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(asked.intent.getAction())) {
                boolean enable = !opt("enable", "yes").equals("no");
                say("asked to turn Bluetooth on; the user says " + (enable ? "yes" : "no"));
                // The adapter state is set before the result is delivered, so the activity finds
                // Bluetooth on when it checks.
                shadowOf(adapter).setEnabled(enable);
                shadow.receiveResult(asked.intent, enable ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                continue;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // seen.add is false for a dialog answered earlier, which stops a dialog that is still
            // showing from being answered twice.
            if (dialog != null && dialog.isShowing() && seen.add(dialog)) {
                answer(dialog);
                continue;
            }
            Thread.sleep(20);
        }
        // A last idle and toast check catch anything posted as the activity finished.
        ShadowLooper.idleMainLooper();
        showToasts();
    }

    private void answer(Dialog dialog) {
        ViewGroup list = dialog.findViewById(R.id.printerList);
        // A dialog without a printer list, such as a help or empty-picker dialog, is only reported
        // and then cancelled.
        if (list == null) {
            say("dialog: " + text(dialog, androidx.appcompat.R.id.alertTitle) + " / " + text(dialog, android.R.id.message));
            say("the user leaves it");
            dialog.cancel();
            return;
        }
        say("picker: " + text(dialog, R.id.pickerTitle) + " / " + text(dialog, R.id.pickerHelp));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            say("  [" + i + "] " + text(row, R.id.printerName) + "  " + text(row, R.id.printerAddress)
                    + "  (heard: " + row.getContentDescription() + ")");
        }
        // run.choose is the row index to tap, counted from 0.
        int choice = Integer.parseInt(opt("choose", "0"));
        say("the user taps row " + choice);
        list.getChildAt(choice).performClick();
    }

    private static String text(Object in, int id) {
        // Looks the id up in either a dialog or a view, and gives an empty string when no TextView
        // is found.
        View view = in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((View) in).findViewById(id);
        return view instanceof TextView ? String.valueOf(((TextView) view).getText()) : "";
    }

    private void showToasts() {
        int shown = shadowOf(app).getShownToasts().size();
        // Only the latest toast's text is shown, so several toasts in one pass appear as one line.
        if (shown > toasts) say("toast: " + ShadowToast.getTextOfLatestToast());
        toasts = shown;
    }

    /** Writes what reached the printer to run.out, and its text lines with the rest marked. */
    private void showPrinter() throws Exception {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // Jobs are joined in the order they were printed, and the raw bytes are written to
        // run.out.
        for (byte[] job : ShadowPrinter.prints()) all.write(job);
        byte[] b = all.toByteArray();
        Path out = Path.of(opt("out", "target/printer-output.bin"));
        Files.write(out, b);
        say("== the printer got " + b.length + " bytes (" + out + ")");
        StringBuilder line = new StringBuilder();
        // ESC @ prints [init]. ESC a n and GS ! n are skipped as three bytes (two here and one
        // from the loop), and GS V n prints [cut]. An LF prints the collected text line, and every
        // other byte is appended as a character. Text after the last LF is never printed.
        for (int i = 0; i < b.length; i++) {
            if (b[i] == 0x1B && i + 1 < b.length && b[i + 1] == 0x40) { say("[init]"); i += 1; }
            else if ((b[i] == 0x1B && b[i + 1] == 0x61) || (b[i] == 0x1D && b[i + 1] == 0x21)) i += 2;
            else if (b[i] == 0x1D && b[i + 1] == 0x56) { say("[cut]"); i += 2; }
            else if (b[i] == 0x1D && b[i + 1] == 0x76 && b[i + 2] == 0x30) i = raster(b, i);
            else if (b[i] == 0x0A) { say("| " + line); line.setLength(0); }
            else line.append((char) b[i]);
        }
    }

    /** Marks a GS v 0 raster and draws it small, so a logo and a QR code can be told apart. */
    private static int raster(byte[] b, int at) {
        // Width and height are stored as low byte then high byte: an 11-byte width is 11 | 0 << 8
        // = 11.
        int widthBytes = (b[at + 4] & 0xFF) | (b[at + 5] & 0xFF) << 8;
        int height = (b[at + 6] & 0xFF) | (b[at + 7] & 0xFF) << 8;
        say("[raster image " + widthBytes * 8 + "x" + height + " dots]");
        // The step keeps a drawn row near 48 characters. An 11-byte (88-dot) image gives step 1,
        // and a 48-byte image gives step 8. Rows advance by twice the step because text characters
        // are taller than they are wide.
        int step = Math.max(1, widthBytes * 8 / 48);
        for (int y = 0; y < height; y += step * 2) {
            StringBuilder row = new StringBuilder("  ");
            for (int x = 0; x < widthBytes * 8; x += step) {
                // The most significant bit is the leftmost dot, so dot x is bit 0x80 >> (x % 8) of
                // byte x / 8 in its row.
                boolean dark = (b[at + 8 + y * widthBytes + x / 8] & (0x80 >> (x % 8))) != 0;
                row.append(dark ? '#' : ' ');
            }
            say(row.toString());
        }
        // Returns the index of the image's last byte, which the caller's i++ moves past. For an
        // 8-byte by 16-row image at index 0 that is 7 + 128 = 135.
        return at + 7 + widthBytes * height;
    }

    private static void say(String text) {
        System.out.println(text);
    }
}
