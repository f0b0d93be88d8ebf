/*
 * Implements the NFC bridge on the platform NFC adapter. create returns null when the device has
 * no adapter. wrapMessage wraps a parcelled NDEF message in a payload holder, and pushMessage
 * unwraps it and passes it to the adapter as the activity's push message.
 */
package com.zalvevik.gba.platform;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * NFC bridge for API level 16 and up.
 */
@TargetApi(16)
final class NfcBridgeImpl implements NfcBridge {

    private final NfcAdapter adapter;

    public static NfcBridge create(Context context) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        return (adapter == null) ? null : new NfcBridgeImpl(adapter);
    }

    private NfcBridgeImpl(NfcAdapter adapterIn) {
        adapter = adapterIn;
    }

    @Override
    public NfcPayload wrapMessage(Parcelable message) {
        return new NfcMessageHolder((NdefMessage) message);
    }

    @Override
    public void pushMessage(NfcPayload payload, Activity activity) {
        // A null payload passes null to the adapter; any other payload must be a holder made by
        // this class, or the cast throws.
        NdefMessage original = (payload == null)
                ? null : ((NfcMessageHolder) payload).toMessage();
        adapter.setNdefPushMessage(original, activity);
    }

    private static class NfcMessageHolder implements NfcPayload {

        private NdefMessage message;
        private ArrayList<NdefRecord> records;

        public NfcMessageHolder() {
            this(null);
        }

        public NfcMessageHolder(NdefMessage messageIn) {
            message = messageIn;
        }

        public NdefMessage toMessage() {
            if (message == null) {
                NdefRecord[] recs = new NdefRecord[records.size()];
                message = new NdefMessage(records.toArray(recs));
            }

            return message;
        }

        @Override
        public Uri getUri(int index) {
            // Reads the record at index from the held message; an index past the record count
            // throws.
            return message.getRecords()[index].toUri();
        }
    }
}
