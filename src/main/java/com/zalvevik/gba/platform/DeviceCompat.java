package com.zalvevik.gba.platform;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Vibrator;
import android.view.View;

import java.util.ArrayList;

/**
 * Dispatches platform calls to helpers for the matching API level, so that
 * code a device does not support is never run there.
 */
public final class DeviceCompat {

    /**
     * Returns the level of multi-touch support the platform has.
     * Zero means no multi-touch, one means multi-touch (or unknown on
     * API levels below 7), two means distinct multi-touch.
     * Below API level 5 the result is zero.
     *
     * @param context application context
     * @return the multi-touch support level
     */
    public static int getTouchCapabilities(Context context) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
                ? InputCompat.getTouchCapabilities(context) : 0;
    }

    /**
     * Checks whether the device is equipped with hardware menus or not.
     *
     * @param context application context
     * @return {@code true} if the device has a menu key
     */
    public static boolean hasPermanentMenu(Context context) {
        // Below API level 11 a menu key is assumed; from 11 to 13 none is assumed.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                ? DisplayCompat.hasPermanentMenuKey(context)
                : (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB);
    }

    /**
     * Checks whether the device can vibrate via hardware motors.
     *
     * @param vibrator OS vibrator service
     * @return {@code true} if the device has a vibrator, or the API level is
     *         below 11
     */
    public static boolean hasVibrator(Vibrator vibrator) {
        // Below API level 11 the vibrator cannot be queried, so one is assumed.
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                || (VibratorCompat.hasVibrator(vibrator)));
    }

    /**
     * Switches the system bars between immersive and low profile mode.
     * Nothing happens below API level 14.
     * 
     * @param view root view container
     * @param enabled {@code true} to hide everything if the device can
     */
    public static void setImmersiveMode(View view, boolean enabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            DisplayCompat.setImmersiveMode(view, enabled);
        }
    }

    /**
     * Creates a generator that gives tactile feedback for the given
     * {@code view}: haptic feedback from API level 5, the vibrator otherwise.
     * 
     * @param view the view that gives haptic feedback
     * @return a force feedback generator for the touch events in {@code view}
     */
    public static Haptics createHaptics(View view) {
        // The vibrator fallback is used only below API level 5.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
                ? new ViewHaptics(view)
                : new VibratorHaptics(view.getContext());
    }

    /**
     * Sets the volume of both channels of the track.
     *
     * @param track the destination channel
     * @param volume the volume for both channels
     */
    public static void setTrackVolume(AudioTrack track, float volume) {
        // setStereoVolume is used before API level 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioCompat.setVolume(track, volume);
        } else {
            track.setStereoVolume(volume, volume);
        }
    }

    /**
     * Checks whether a hardware keyboard or navigation control is exposed.
     *
     * @param cfg the application's configuration
     * @return {@code true} if the hardware keyboard or the navigation
     *         control is not hidden
     */
    public static boolean isKeyboardHidden(Configuration cfg) {
        // Despite the name, this is true when a keyboard or navigation control is visible.
        return (cfg.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO)
                || ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
                && (InputCompat.isNavigationHidden(cfg)));
    }

    // Names of the bonded Bluetooth devices.
    public static ArrayList<String> listBluetoothDevices() {
        ArrayList<String> result = new ArrayList<>();

        // Below API level 5 the list is always empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            InputCompat.addBondedDeviceNames(result);
        }

        return result;
    }

    /**
     * Returns whether a Bluetooth adapter exists.
     *
     * @return `true` if this device has a Bluetooth adapter
     */
    public static boolean isBluetoothAvailable() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
                ? InputCompat.isBluetoothAvailable() : false;

    }

    /**
     * Returns the state of the Bluetooth adapter.
     *
     * @return {@code true} if Bluetooth is enabled
     */
    public static boolean isBluetoothEnabled() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
                ? InputCompat.isBluetoothEnabled() : false;
    }

    public static NfcBridge createNfcBridge(Context context) {
        // Null below API level 16 or when there is no NFC adapter.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                ? NfcBridgeImpl.create(context) : null;
    }
}
