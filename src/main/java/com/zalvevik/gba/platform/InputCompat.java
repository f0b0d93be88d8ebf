package com.zalvevik.gba.platform;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import java.util.List;
import java.util.Set;

/**
 * Helpers for API level 5.
 */
@TargetApi(5)
final class InputCompat {

    /**
     * Reads the package manager features to judge the multi-touch support.
     *
     * @param context application context
     * @return two for distinct multi-touch, one for multi-touch (or below
     *         API level 7), zero otherwise
     */
    @SuppressLint("InlinedApi")
    public static int getTouchCapabilities(Context context) {
        int result;

        // Below API level 7 the feature cannot be queried, so plain multi-touch is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
            PackageManager pm = context.getPackageManager();

            // The distinct feature constant exists only from API level 8.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                    && pm.hasSystemFeature(
                        PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT)) {
                result = 2;
            } else if (pm.hasSystemFeature(
                    PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)) {
                result = 1;
            } else {
                result = 0;
            }
        } else {
            result = 1;
        }

        return result;
    }

    // True when the navigation control is exposed.
    public static boolean isNavigationHidden(Configuration cfg) {
        // Despite the name, this is true when navigation is not hidden.
        return cfg.navigationHidden == Configuration.NAVIGATIONHIDDEN_NO;
    }

    public static void addBondedDeviceNames(List<String> result) {
        // May return `null` if not supported by the hardware.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter != null) {
            try {
                Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();

                if (pairedDevices != null) {
                    for (BluetoothDevice device : pairedDevices) {
                        String name = device.getName();

                        // Devices with no readable name are skipped.
                        if (name != null) {
                            result.add(name);
                        }
                    }
                }
            } catch (SecurityException notAllowed) {
                // No permission to read the Bluetooth devices.
            }
        }
    }

    public static boolean isBluetoothAvailable() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return (adapter != null) ? adapter.isEnabled() : false;
    }
}
