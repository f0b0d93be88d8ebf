/*
 * Tests the platform helpers: DeviceCompat's feature, configuration, system UI, Bluetooth, haptic
 * and NFC wrappers, the ListBaseActivity list screen, and TaskExecutor's background threads. Each
 * test sets up platform state through Robolectric shadows or a subclass that records calls, then
 * checks what the helper answers.
 */
package com.zalvevik.gba.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.telvonex.rubysapphire.util.TaskExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * A ListBaseActivity that records each clicked position, so item clicks can be checked.
     */
    public static class Screen extends ListBaseActivity {
        final List<Integer> clicked = new ArrayList<>();

        @Override
        protected void onListItemClick(ListView l, View v, int position, long id) {
            clicked.add(position);
        }
    }

    @Test
    public void deviceCompatAsksThePlatform() {
        PackageManager pm = activity.getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, false);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT, false);
        // The capability goes up with the features: none gives 0, multitouch gives 1, and distinct
        // multitouch as well gives 2.
        assertEquals(0, DeviceCompat.getTouchCapabilities(activity));
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, true);
        assertEquals(1, DeviceCompat.getTouchCapabilities(activity));
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT, true);
        assertEquals(2, DeviceCompat.getTouchCapabilities(activity));

        Configuration cfg = new Configuration();
        cfg.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_YES;
        cfg.navigationHidden = Configuration.NAVIGATIONHIDDEN_YES;
        // isKeyboardHidden returns false only when the keyboard and the navigation control are
        // both hidden; if either one shows, it returns true.
        assertFalse(DeviceCompat.isKeyboardHidden(cfg));
        cfg.navigationHidden = Configuration.NAVIGATIONHIDDEN_NO;
        assertTrue(DeviceCompat.isKeyboardHidden(cfg)); // a navigation control shows
        cfg.navigationHidden = Configuration.NAVIGATIONHIDDEN_YES;
        cfg.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        assertTrue(DeviceCompat.isKeyboardHidden(cfg)); // the keyboard is open

        View view = new View(activity);
        DeviceCompat.setImmersiveMode(view, true);
        assertNotEquals(0, view.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        DeviceCompat.setImmersiveMode(view, false);
        // Turning immersive mode off leaves exactly the low-profile flag and clears the others.
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, view.getSystemUiVisibility());

        // With no devices bonded the list is empty, yet Bluetooth still counts as available.
        assertTrue(DeviceCompat.listBluetoothDevices().isEmpty());
        assertTrue(DeviceCompat.isBluetoothAvailable());
    }

    @Test
    public void hapticsPlayOnTheView() {
        final int[] played = new int[1];
        // The override records the flags instead of vibrating and returns true to report that the
        // feedback played.
        View view = new View(activity) {
            @Override
            public boolean performHapticFeedback(int feedbackConstant, int flags) {
                played[0] = flags;
                return true;
            }
        };
        DeviceCompat.createHaptics(view).performFeedback();
        // The feedback is asked to ignore the system's haptic setting.
        assertNotEquals(0, played[0] & android.view.HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
    }

    @Test
    public void nfcPayloadsGiveTheirUris() {
        // The NFC feature is turned on first, so createNfcBridge runs on a device that has it.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcBridge bridge = DeviceCompat.createNfcBridge(activity);
        NdefMessage message = new NdefMessage(NdefRecord.createUri("https://example.com/game"));
        // getUri(0) reads the URI of the message's first record.
        assertEquals(Uri.parse("https://example.com/game"), bridge.wrapMessage(message).getUri(0));
    }

    @Test
    public void aListScreenShowsItsListEmptyViewAndClicks() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        screen.setListAdapter(new ArrayAdapter<String>(screen, android.R.layout.simple_list_item_1,
                Collections.<String>emptyList()));
        ListView list = screen.getListView();
        // With an empty adapter, the list shows the view with id android.R.id.empty from the
        // screen's layout.
        assertEquals(screen.findViewById(android.R.id.empty), list.getEmptyView());
        screen.setListAdapter(new ArrayAdapter<String>(screen, android.R.layout.simple_list_item_1,
                new String[] { "first", "second" }));
        assertEquals(2, list.getAdapter().getCount());
        // Clicks position 1 with id 1 and no view, and onListItemClick records just that position.
        list.performItemClick(null, 1, 1);
        assertEquals(Collections.singletonList(1), screen.clicked);
    }

    @Test
    public void taskExecutorRunsTasksOnItsOwnThreads() throws Exception {
        final String[] ran = new String[2];
        // doInBackground joins its argument to its thread's name, and onPostExecute records that
        // result along with the thread it runs on.
        TaskExecutor.executeTask(new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... names) {
                return names[0] + Thread.currentThread().getName();
            }

            @Override
            protected void onPostExecute(String result) {
                ran[0] = result;
                ran[1] = Thread.currentThread().getName();
            }
        }, "ran on ");
        // Polls for up to 200 x 5 ms = 1 s, idling the main looper each time so the posted
        // onPostExecute can run.
        for (int i = 0; i < 200 && ran[0] == null; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The name shows the background work ran on a thread named AsyncTask #n, not on the thread
        // running the test.
        assertTrue(ran[0], ran[0].startsWith("ran on AsyncTask #"));
        // onPostExecute ran on the main looper's thread.
        assertEquals(Looper.getMainLooper().getThread().getName(), ran[1]);
    }
}
