package com.zalvevik.gba.platform;

import android.app.Activity;
import android.net.Uri;
import android.os.Parcelable;

/**
 * NFC access for platforms that support it.
 */
public interface NfcBridge {

    /**
     * NFC message data that can be passed around.
     */
    public interface NfcPayload {
        /**
         * Throws if the index is out of the record range.
         */
        public Uri getUri(int index);
    }

    /**
     * Creates a nfc payload that holds a `NdefMessage`.
     */
    public NfcPayload wrapMessage(Parcelable message);

    /**
     * Shares a NFC `payload` with another device. The specified `activity`
     * is generally the owner container.
     */
    public void pushMessage(NfcPayload payload, Activity activity);
}
