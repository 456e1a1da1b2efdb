/*
 * Takes a sale from another app, through intent extras or a deep-link URI, and moves it through a
 * chain of checks before printing: the caller verdict, sale parsing, Bluetooth hardware, runtime
 * permissions, the radio being on, and the choice of printer. Each step starts the next only on
 * success, and most refusals finish the activity after a toast or dialog. Printing runs on a
 * worker thread that picks a template, checks the layout, and renders ESC/POS output over
 * Bluetooth, sending UI work back through runOnUiThread. The last printer's address and the paper
 * width sit in private preferences, and template and logo caches sit in the app's files directory,
 * so later prints can reuse them.
 */
package com.dradelor.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.dradelor.printer.entities.Sale;
import com.dradelor.printer.net.LogoClient;
import com.dradelor.printer.net.LogoUrls;
import com.dradelor.printer.net.TemplateClient;
import com.dradelor.printer.print.BitmapLogoSource;
import com.dradelor.printer.print.BluetoothPermissions;
import com.dradelor.printer.print.BluetoothPrinter;
import com.dradelor.printer.print.EscPosTarget;
import com.dradelor.printer.print.LogoBitmaps;
import com.dradelor.printer.security.CallerVerifier;
import com.dradelor.printer.template.LogoCache;
import com.dradelor.printer.template.PrintTemplate;
import com.dradelor.printer.template.ReceiptLayout;
import com.dradelor.printer.template.TemplateCache;
import com.dradelor.receipt.data.ReceiptData;
import com.dradelor.receipt.render.LayoutEngine;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    private static final String PREFS = "printer";
    /**
     * Preference key holding the Bluetooth address of the last printer used; rememberedPrinter
     * removes it once that device is no longer bonded.
     */
    private static final String KEY_PRINTER = "lastPrinterAddress";
    /**
     * The two request codes only need to differ, so each result callback can ignore the other's
     * answers.
     */
    private static final int REQ_ENABLE_BLUETOOTH = 2;
    private static final int REQ_PERMISSIONS = 1;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice printerDevice;
    /**
     * Set only by handleIntent; while it is null there is nothing to print, and onCreate stops.
     */
    private Sale sale;
    /**
     * Comes from the "token" extra or the URI's query; without it no template fetch or background
     * refresh is tried.
     */
    private String authToken;
    /**
     * Template text sent by the caller, possibly null; doPrint hands it to PrintTemplate.choose
     * and PrintTemplate.wasSent.
     */
    private String receiptTemplate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller is judged before the intent is read, so a refused caller gets no parsing and
        // no Bluetooth work.
        if (CallerVerifier.shouldRefuse(checkCaller())) {
            showToast(getString(R.string.caller_refused));
            finish();
            return;
        }

        // On bad JSON handleIntent finishes the activity itself and leaves sale null, so the check
        // below also returns.
        handleIntent(getIntent());

        if (sale == null) {
            Toast.makeText(this, "No sale data found", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // getDefaultAdapter returns null on devices without Bluetooth hardware.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            showToast("This device has no Bluetooth, so it cannot print");
            finish();
            return;
        }

        // Starts the asynchronous chain: permissions, then ensureBluetoothOn, then
        // printToRememberedPrinter, each continued from a callback.
        requestBluetoothPermissions();
    }

    private CallerVerifier.Verdict checkCaller() {
        String caller = getCallingPackage();
        // getCallingPackage is null when the activity was not started for a result; then no
        // certificate digest is looked up and the verdict gets nulls.
        String sha = caller == null ? null : CallerVerifier.certSha256Of(this, caller);
        CallerVerifier.Verdict verdict = CallerVerifier.verdict(caller, sha);
        // Logged at warning level for every launch, refused or not.
        Log.w("CallerVerifier", "verdict=" + verdict + " caller=" + caller + " cert=" + sha);
        return verdict;
    }

    private void handleIntent(Intent intent) {
        Uri data = intent.getData();

        // The extra wins; the query parameter is read only when the extra is absent.
        authToken = intent.getStringExtra("token");
        if (authToken == null && data != null) {
            authToken = data.getQueryParameter("token");
        }

        receiptTemplate = intent.getStringExtra("receiptTemplate");

        String saleDataJson = intent.getStringExtra("saleData");

        // A deep link carries no caller identity.
        if (saleDataJson == null && data != null && data.getQueryParameter("saleData") != null) {
            Log.w(TAG, "DEEP_LINK_USED: a caller printed through acme_mpos://. That route cannot be verified and goes away when enforcement lands.");
            // The value from getQueryParameter is passed through Uri.decode again before parsing.
            saleDataJson = Uri.decode(data.getQueryParameter("saleData"));
        }

        // No sale data from either route: sale stays null and onCreate reports it.
        if (saleDataJson == null) return;

        Sale parsed = parseSaleData(saleDataJson);
        if (parsed != null) {
            // The customer name is read only from the extras, never from the URI, and may be null.
            parsed.setCustomerName(intent.getStringExtra("customerName"));
            sale = parsed;
        } else {
            showToast("Invalid sale data format");
            finish();
        }
    }

    private Sale parseSaleData(String jsonString) {
        try {
            return SaleJson.parse(jsonString);
        } catch (JSONException e) {
            Log.e("PARSE_ERROR", "Error parsing sale data", e);
            return null;
        }
    }

    /**
     * Asks for the runtime Bluetooth permissions still missing; when none are, goes on to turn
     * Bluetooth on.
     */
    private void requestBluetoothPermissions() {
        List<String> missing = new ArrayList<>();
        // BluetoothPermissions.runtimeFor picks the permission names for this SDK level; only
        // those not yet granted are requested.
        for (String permission : BluetoothPermissions.runtimeFor(Build.VERSION.SDK_INT)) {
            if (ActivityCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            ensureBluetoothOn();
        } else {
            // The answer comes back in onRequestPermissionsResult under REQ_PERMISSIONS.
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQ_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_PERMISSIONS) return;
        // An empty result array, as when the request is interrupted, counts as refused; otherwise
        // every entry must be granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted = granted && result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            ensureBluetoothOn();
            return;
        }
        showPermissionHelp();
    }

    /** Says where to go when permission is refused, instead of quietly doing nothing. */
    private void showPermissionHelp() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.permission_title)
                .setMessage(R.string.permission_body)
                .setPositiveButton(R.string.permission_open_settings, (dialog, which) -> {
                    // Opens this app's system settings page and finishes; the caller has to start
                    // the print again after granting.
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getPackageName(), null)));
                    finish();
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish())
                .show();
    }

    private void ensureBluetoothOn() {
        // Already on: skips the system dialog and goes straight to printing.
        if (bluetoothAdapter.isEnabled()) {
            printToRememberedPrinter();
            return;
        }
        try {
            // The user's answer comes back in onActivityResult under REQ_ENABLE_BLUETOOTH.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQ_ENABLE_BLUETOOTH);
        } catch (SecurityException e) {
            // Even asking to switch on can be refused.
            Log.w(TAG, "Not allowed to ask for Bluetooth", e);
            showToast("Turn Bluetooth on, then print again");
            finish();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_ENABLE_BLUETOOTH) return;

        // Without RESULT_OK this still prints when the adapter reports the radio on.
        if (resultCode == RESULT_OK || bluetoothAdapter.isEnabled()) {
            printToRememberedPrinter();
        } else {
            showToast("Bluetooth stayed off, so nothing was printed");
            finish();
        }
    }

    /**
     * Prints to the printer remembered from last time, or asks for one when there is none.
     *
     * <p>When a print fails, the address is forgotten and the list is shown again.
     */
    private void printToRememberedPrinter() {
        BluetoothDevice remembered = rememberedPrinter();
        // No usable remembered printer: the picker is shown with no error text.
        if (remembered == null) {
            showPrinterSelection(null);
            return;
        }
        printerDevice = remembered;
        doPrint();
    }

    /**
     * The printer we printed to last time, as long as it is still paired. Otherwise it is unknown.
     */
    private BluetoothDevice rememberedPrinter() {
        String remembered = getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_PRINTER, null);
        if (remembered == null) return null;

        // Matched by address among bonded devices only, so a printer that is merely in range is
        // not used.
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            if (remembered.equals(device.getAddress())) return device;
        }

        // Paired away. Ask again rather than print to somebody else's printer.
        forgetPrinter();
        return null;
    }

    private void rememberPrinter(BluetoothDevice device) {
        // apply writes asynchronously, but later reads in this process already see the new value.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString(KEY_PRINTER, device.getAddress())
                .apply();
    }

    private void forgetPrinter() {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().remove(KEY_PRINTER).apply();
    }

    // printError is why we are asking again; null the first time.
    private void showPrinterSelection(String printError) {
        // Copied into a list because it is walked twice, by hasDuplicateNames and when building
        // rows.
        List<BluetoothDevice> devices = new ArrayList<>(bluetoothAdapter.getBondedDevices());

        // Nothing is paired, so there is nothing to choose; every way out of this dialog finishes.
        if (devices.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.picker_empty_title)
                    .setMessage(R.string.picker_empty_body)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> finish())
                    .setOnCancelListener(dialog -> finish())
                    .show();
            return;
        }

        View content = getLayoutInflater().inflate(R.layout.dialog_printer_picker, null);
        TextView help = content.findViewById(R.id.pickerHelp);
        // After a failed print the title changes and the failure text replaces the usual help.
        if (printError != null) {
            ((TextView) content.findViewById(R.id.pickerTitle)).setText(R.string.picker_title_retry);
            help.setText(printError);
            help.setTextColor(getResources().getColor(R.color.ink));
        } else {
            help.setText(hasDuplicateNames(devices)
                    ? R.string.picker_help_duplicates
                    : R.string.picker_help_plain);
        }

        ViewGroup list = content.findViewById(R.id.printerList);

        // The dialog is built before the rows so each row's click listener can dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(content)
                .setOnCancelListener(dialog1 -> finish())
                .create();
        if (dialog.getWindow() != null) {
            // Transparent window so only the layout's own background shows.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        for (BluetoothDevice device : devices) {
            View item = getLayoutInflater().inflate(R.layout.item_printer, list, false);
            String name = device.getName();
            String address = device.getAddress();

            ((TextView) item.findViewById(R.id.printerAddress)).setText(address);
            ((TextView) item.findViewById(R.id.printerName)).setText(name == null ? getString(R.string.picker_unnamed) : name);

            // Screen readers hear the address spelled out character by character.
            String heard = (name == null ? "" : name + ", ") + spellOut(address);
            item.setContentDescription(heard);

            // The choice is remembered before printing; if the print fails, doPrint forgets it
            // again.
            item.setOnClickListener(v -> {
                printerDevice = device;
                rememberPrinter(device);
                dialog.dismiss();
                doPrint();
            });
            list.addView(item);
        }
        dialog.show();
    }

    /** Two printers answering to one name. Then a name cannot tell the rows apart, so we say more. */
    private static boolean hasDuplicateNames(List<BluetoothDevice> devices) {
        Set<String> seen = new HashSet<>();
        for (BluetoothDevice device : devices) {
            // String.valueOf turns a null name into "null", so two unnamed printers also count as
            // duplicates.
            if (!seen.add(String.valueOf(device.getName()))) return true;
        }
        return false;
    }

    /** "1A" is read as a small word. The colons give the screen reader breaks to take. */
    private static String spellOut(String address) {
        StringBuilder heard = new StringBuilder();
        for (int i = 0; i < address.length(); i++) {
            char c = address.charAt(i);
            // Each character is followed by a space and each colon becomes a comma; "00:1A"
            // becomes "0 0 , 1 A ".
            heard.append(c == ':' ? ", " : c + " ");
        }
        return heard.toString();
    }

    private void doPrint() {
        new Thread(() -> {
            // The sale is read once into a local for the rest of this worker thread.
            Sale currentSale = sale;
            if (currentSale == null) {
                finishWithToast("No sale data available");
                return;
            }
            // Picks between the template sent with the intent and the store's own.
            TemplateClient.Result choice = PrintTemplate.choose(
                    receiptTemplate, () -> loadTemplate(currentSale.getStoreId()));

            ReceiptData data = SaleMapper.toReceiptData(currentSale);

            // Check the layout before anything is sent to the printer.
            ReceiptLayout.Checked layout = ReceiptLayout.check(choice.template,
                    !PrintTemplate.wasSent(receiptTemplate),
                    this::bundledDefault, data, paperWidth());
            // Null means no template laid the receipt out, so nothing reaches the printer.
            if (layout == null) {
                Log.w(TAG, "No template lays this receipt out; nothing printed");
                finishWithToast(getString(R.string.receipt_layout_failed));
                return;
            }
            if (layout.fellBack) {
                Log.w(TAG, "Store template refused; printed with the bundled one");
            }

            try {
                // Connecting and rendering both happen inside printWith; any exception from either
                // lands in the catch below.
                BluetoothPrinter printer = new BluetoothPrinter(printerDevice);
                printer.printWith(out -> {
                    EscPosTarget target = new EscPosTarget(paperWidth(), out,
                            logoSource(currentSale.getStoreId(), choice.logoUrl));
                    LayoutEngine.render(layout.template, data, target);
                });
                runOnUiThread(() -> showToast("Printing successful"));
                // Refreshes the template for the next print only after a successful one; this
                // print does not wait.
                refreshTemplateInBackground(currentSale.getStoreId());
            } catch (Exception e) {
                Log.w(TAG, "Print failed", e);
                // Forget the address, show the list, and say why.
                BluetoothDevice stale = printerDevice;
                // The name is captured here, before the UI thread shows the picker with it.
                String name = stale == null ? "the printer" : stale.getName();
                forgetPrinter();
                runOnUiThread(() -> showPrinterSelection(
                        getString(R.string.picker_help_failed, name == null ? "that printer" : name)));
                return;
            }
            // A null message finishes without another toast, since success was already shown.
            finishWithToast(null);
        }).start();
    }

    private TemplateClient.Result loadTemplate(String storeId) {
        TemplateCache cache = new TemplateCache(getFilesDir());
        TemplateCache.Entry cached = cache.load(storeId);

        // A cached template is used without asking the server; refreshTemplateInBackground keeps
        // it current after prints.
        if (cached != null) {
            return new TemplateClient.Result(TemplateClient.Status.OK, cached.template, cached.etag, null);
        }

        // A recent not-found answer skips the fetch.
        if (!cache.isNegativeCacheFresh(storeId) && authToken != null) {
            TemplateClient.Result fetched = TemplateClient.fetch(storeId, authToken, null);
            if (fetched.status == TemplateClient.Status.OK) {
                cache.save(storeId, fetched.template, fetched.etag);
                return fetched;
            }
            // Only a not-found answer is cached as negative; other failures fetch again next time.
            if (fetched.status == TemplateClient.Status.NOT_FOUND) {
                cache.markNotFound(storeId);
            }
        }
        // Any other outcome falls back to the bundled asset, reported as OK with no etag.
        return new TemplateClient.Result(TemplateClient.Status.OK, bundledDefault(), null, null);
    }

    /**
     * Fetches a newer copy of the store's template for the next print, and refreshes the logo
     * when the answer names one.
     */
    private void refreshTemplateInBackground(String storeId) {
        if (authToken == null) return;
        new Thread(() -> {
            TemplateCache cache = new TemplateCache(getFilesDir());
            TemplateCache.Entry cached = cache.load(storeId);
            TemplateClient.Result result =
                    TemplateClient.fetch(storeId, authToken, cached == null ? null : cached.etag);
            if (result.status == TemplateClient.Status.OK) {
                cache.save(storeId, result.template, result.etag);
            }

            // The logo is refreshed whenever a URL came back, even when the template itself was
            // not replaced.
            if (result.logoUrl != null) {
                refreshLogoInBackground(storeId, result.logoUrl);
            }
        }).start();
    }

    /**
     * Keeps the cached copy of the logo current for the next print.
     *
     * <p>This print does not wait for it.
     */
    private void refreshLogoInBackground(String storeId, String logoUrl) {
        LogoCache cache = new LogoCache(getFilesDir());

        // The cached copy is already for this URL.
        if (logoUrl.equals(cache.urlFor(storeId))) return;

        // Only allowed hosts are fetched.
        if (!LogoUrls.isAllowed(logoUrl)) return;

        new Thread(() -> {
            byte[] image = LogoClient.fetch(logoUrl);
            // A failed fetch returns null and leaves the old cached copy in place.
            if (image != null) cache.save(storeId, logoUrl, image);
        }).start();
    }

    private String bundledDefault() {
        try {
            InputStream in = getAssets().open("default-template.json");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) > 0) buffer.write(chunk, 0, n);
            in.close();
            return buffer.toString("UTF-8");
        } catch (Exception e) {
            // Any read failure becomes an unchecked exception for the caller.
            throw new RuntimeException("Bundled default template is missing", e);
        }
    }

    // Characters per line; 32 when not set.
    private int paperWidth() {
        // With nothing stored under "paperWidth" this returns 32.
        return getSharedPreferences(PREFS, MODE_PRIVATE).getInt("paperWidth", 32);
    }

    private EscPosTarget.LogoSource logoSource(String storeId, String logoUrl) {
        return new BitmapLogoSource(storeLogo(storeId, logoUrl));
    }

    private Bitmap storeLogo(String storeId, String logoUrl) {
        LogoCache cache = new LogoCache(getFilesDir());

        byte[] cached = cache.load(storeId);
        // current is true only when a URL was given and it matches the one the cached logo was
        // saved for.
        boolean current = logoUrl != null && logoUrl.equals(cache.urlFor(storeId));

        // The cached copy is for this URL, so no fetch is needed.
        if (cached != null && current) return LogoBitmaps.decode(cached);

        if (LogoUrls.isAllowed(logoUrl)) {
            byte[] fetched = LogoClient.fetch(logoUrl);
            if (fetched != null) {
                cache.save(storeId, logoUrl, fetched);
                return LogoBitmaps.decode(fetched);
            }
        }

        // No allowed URL or the fetch failed: fall back to whatever copy is cached.
        if (cached == null) return null;
        // A cached logo for a different URL is still used, for lack of a newer one.
        return LogoBitmaps.decode(cached);
    }

    private void finishWithToast(String message) {
        // Called from worker threads, so the toast and finish are posted to the UI thread.
        runOnUiThread(() -> {
            if (message != null) showToast(message);
            finish();
        });
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
