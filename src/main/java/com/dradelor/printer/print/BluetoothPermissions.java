package com.dradelor.printer.print;

import android.Manifest;
import android.os.Build;

/**
 * The {@code BLUETOOTH_CONNECT} permission, which exists from Android 12
 * (API 31). Below that there is nothing to request at runtime, so the set
 * returned is the empty one.
 *
 * <p>Takes the SDK version as an argument rather than reading it directly, so
 * the rule can be checked without a device.
 */
public final class BluetoothPermissions {

    /** The release that introduced the permission. */
    static final int ANDROID_12 = Build.VERSION_CODES.S;

    static final String CONNECT = Manifest.permission.BLUETOOTH_CONNECT;

    private BluetoothPermissions() {}

    /**
     * The permissions to request at runtime at {@code sdkInt}.
     * Empty below Android 12.
     */
    public static String[] runtimeFor(int sdkInt) {
        return sdkInt >= ANDROID_12 ? new String[] { CONNECT } : new String[0];
    }
}
