package com.dradelor.printer.security;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import com.dradelor.printer.BuildConfig;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Verifies that the app calling the print service really is our POS app.
 *
 * The identity is checked against the pinned signing certificate (certificate pinning), not
 * just the package name, because the package name alone can be claimed by any app.
 */
public class CallerVerifier {

    // The only package allowed to print
    private static final List<String> ALLOWED_PACKAGES = Arrays.asList(
            "com.dradelor.zm"
    );

    /** Accepted SHA-256 signing-certificate fingerprints (lowercase hex, no colons). */
    private static final List<String> PINNED_CERTS = parsePins(BuildConfig.CALLER_CERT_SHA256);

    /** Outcome of checking a caller. */
    public enum Verdict { ALLOWED, NO_CALLING_PACKAGE, PACKAGE_NOT_ALLOWED, CERT_MISMATCH }

    /** The pinned certificate fingerprints this build trusts. */
    public static List<String> pinnedCerts() { return PINNED_CERTS; }

    /**
     * Verdict for a bound client, against the pinned certs list. A null {@code certSha256} means
     * the caller fingerprint couldn't be read; in that case the result is CERT_MISMATCH, never
     * ALLOWED.
     */
    public static Verdict verdict(String callingPackage, String certSha256) {
        return verdict(callingPackage, certSha256, PINNED_CERTS);
    }

    /** Same decision with an injectable pin list. */
    public static Verdict verdict(String callingPackage, String certSha256, List<String> pins) {
        if (callingPackage == null) return Verdict.NO_CALLING_PACKAGE;
        if (!ALLOWED_PACKAGES.contains(callingPackage)) return Verdict.PACKAGE_NOT_ALLOWED;
        if (certSha256 != null && pins.contains(normalise(certSha256))) return Verdict.ALLOWED;
        return Verdict.CERT_MISMATCH;
    }

    /**
     * Whether a print must be refused against the pinned certs, with enforcement and debug mode
     * from BuildConfig.
     */
    public static boolean shouldRefuse(Verdict verdict) {
        return shouldRefuse(verdict, BuildConfig.ENFORCE_CALLER_CHECK, PINNED_CERTS, BuildConfig.DEBUG);
    }

    /**
     * Whether a print must be refused for the given verdict + enforcement inputs. Refuses on any
     * non-ALLOWED verdict, but only when enforcement is on, not debug, and the pin list is a real
     * 64-hex list.
     */
    public static boolean shouldRefuse(Verdict verdict, boolean enforce, List<String> pins, boolean debug) {
        return verdict != Verdict.ALLOWED && enforce && !debug && isRealPinList(pins);
    }

    /** Whether {@code pins} is a genuine fingerprint list (≥1 entry, each 64 lowercase hex). */
    public static boolean isRealPinList(List<String> pins) {
        if (pins == null || pins.isEmpty()) return false;
        final Pattern hex64 = Pattern.compile("[0-9a-f]{64}");
        for (String p : pins) {
            if (!hex64.matcher(p).matches()) return false;
        }
        return true;
    }

    /** Parses a comma-separated {@code hh:hh} fingerprint list into normalised pins (colons stripped, lowercase, blanks dropped). */
    public static List<String> parsePins(String csv) {
        if (csv == null) return Collections.emptyList();
        List<String> out = new ArrayList<>();
        for (String s : csv.split(",")) {
            String p = normalise(s);
            if (!p.isEmpty()) out.add(p);
        }
        return Collections.unmodifiableList(out);
    }

    private static String normalise(String certOrPin) {
        return certOrPin.replace(":", "").trim().toLowerCase(Locale.ROOT);
    }

    /**
     * SHA-256 signing-certificate fingerprint of an installed package as colon-separated uppercase
     * hex, or {@code null} when it can't be read (package not found, no signatures, API error).
     * Feed it to {@link #verdict}, which normalises it.
     */
    public static String certSha256Of(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            Signature[] sigs;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                sigs = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                        .signingInfo.getApkContentsSigners();
            } else {
                //noinspection deprecation
                sigs = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            }
            if (sigs == null || sigs.length == 0) return null;
            byte[] h = MessageDigest.getInstance("SHA-256").digest(sigs[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < h.length; i++) {
                if (i > 0) sb.append(':');
                sb.append(String.format("%02X", h[i]));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
