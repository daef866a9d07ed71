/*
 * Checks the device detail screen, which receives a BluetoothDeviceHolder in its launch intent and
 * shows the name, address, bond state and type. On opening, it asks the device once for its
 * services over SDP. It merges each ACTION_UUID answer into the shown list and into the holder's
 * own list. Broadcasts are delivered by sending them on the application and idling the main
 * looper, so the receiver has run before each assert. Further tests cover sharing the gathered
 * data as plain text and the screen closing when the intent carries no device.
 */
package com.syritix.bluetoothsdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syritix.bluetoothsdp.common.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DeviceUUIDDetailActivityTest {

    /**
     * Three distinct UUIDs; the tests track only their order and duplicates through the merge.
     */
    private static final ParcelUuid AUDIO_SINK = ParcelUuid.fromString("0000110b-0000-1000-8000-00805f9b34fb");
    private static final ParcelUuid HANDS_FREE = ParcelUuid.fromString("0000111e-0000-1000-8000-00805f9b34fb");
    private static final ParcelUuid PNP = ParcelUuid.fromString("00001200-0000-1000-8000-00805f9b34fb");

    private final Application application = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Set by openDetails and read by the helpers and asserts afterwards, so text and uuidsFound
     * must run after it.
     */
    private BluetoothDevice device;
    private BluetoothDeviceHolder holder;
    private DeviceUUIDDetailActivity activity;

    private DeviceUUIDDetailActivity openDetails() {
        adapter.enable();
        device = adapter.getRemoteDevice("00:11:22:33:44:21");
        shadowOf(device).setName("Speaker");
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        holder = new BluetoothDeviceHolder(device, -70);
        // Seeded with one UUID in a mutable ArrayList, because the list given by Arrays.asList
        // alone is fixed-size and rejects add.
        holder.setParcelUuidList(new ArrayList<>(Arrays.asList(AUDIO_SINK)));
        // The factory puts the holder into the intent; setup then runs create, start and resume,
        // so onCreate reads it back before the asserts.
        Intent intent = DeviceUUIDDetailActivity.getDeviceUUIDDetailActivityIntent(application, holder);
        activity = Robolectric.buildActivity(DeviceUUIDDetailActivity.class, intent).setup().get();
        return activity;
    }

    private String text(int id) {
        // The id must name a TextView; another view type throws ClassCastException and a missing
        // id throws NullPointerException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void uuidsFound(ParcelUuid... uuids) {
        // The answer carries the opened device under EXTRA_DEVICE and the UUIDs as a ParcelUuid
        // array under EXTRA_UUID.
        application.sendBroadcast(new Intent(BluetoothDevice.ACTION_UUID)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_UUID, uuids));
        // The receiver runs only when the main looper is idled, so the merge has happened when
        // this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void detailsShowTheDeviceAndMergeEachSdpAnswer() {
        openDetails();
        assertEquals("Name: Speaker", text(R.id.device_name));
        assertEquals("MAC: 00:11:22:33:44:21", text(R.id.device_address));
        assertEquals("Device BondedState - " + BluetoothDevice.BOND_NONE, text(R.id.device_bonded));
        assertEquals("Type - 1", text(R.id.device_type));
        ActionBar actionBar = activity.getSupportActionBar();
        assertEquals(activity.getString(R.string.device_details), actionBar.getTitle());
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Opening the screen asks the device for an SDP fetch exactly once.
        assertEquals(1, shadowOf(device).getFetchUuidsWithSdpCount());
        // The UUIDs cached on the holder show before any SDP answer.
        assertEquals(1, ((ListView) activity.findViewById(R.id.listView1)).getAdapter().getCount());

        // Starting from [AUDIO_SINK], the first answer's toast counts both of its UUIDs, although
        // only HANDS_FREE is new. The second answer adds only PNP, since HANDS_FREE is already
        // listed. That gives [AUDIO_SINK, HANDS_FREE, PNP] in first-seen order.
        uuidsFound(AUDIO_SINK, HANDS_FREE);
        assertEquals("2 service UUIDs found", ShadowToast.getTextOfLatestToast());
        uuidsFound(HANDS_FREE, PNP);

        ListView list = activity.findViewById(R.id.listView1);
        assertEquals(3, list.getAdapter().getCount());
        // The last new UUID lands at index 2, and its row shows the UUID's text form.
        assertEquals(PNP.toString(), ((TextView) list.getAdapter().getView(2, null, list)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.device_uuids).getVisibility());
        // The holder's list must match the shown list, so a later share uses the merged UUIDs.
        assertEquals(Arrays.asList(AUDIO_SINK, HANDS_FREE, PNP), holder.getParcelUuidList());

        // The Up arrow arrives as android.R.id.home and closes the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareSendsTheScanDataAsText() {
        openDetails();
        uuidsFound(HANDS_FREE);

        shadowOf(activity).clickMenuItem(R.id.action_share);

        // The share menu starts a chooser; the ACTION_SEND intent itself rides inside it as
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(activity.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The text opens with the share text and the short URL. After that come lines for name,
        // MAC and each UUID, each line ending in a newline and the UUIDs in holder order.
        assertTrue(text.startsWith(activity.getString(R.string.share_text) + Utility.getShortUrl(activity)));
        assertTrue(text.contains("Name: Speaker\n"));
        assertTrue(text.contains("MAC: 00:11:22:33:44:21\n"));
        assertTrue(text.contains(AUDIO_SINK + "\n" + HANDS_FREE + "\n"));
    }

    @Test
    public void withoutADeviceTheScreenReportsTheErrorAndCloses() {
        // This intent has no DEVICE_KEY extra, so the screen gets no holder.
        activity = Robolectric.buildActivity(DeviceUUIDDetailActivity.class, new Intent(application, DeviceUUIDDetailActivity.class)).setup().get();

        assertEquals(activity.getString(R.string.ops_something_wrong), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // The missing holder is logged as an error under the activity's TAG, and a
        // NullPointerException is recorded under the crash-report tag.
        assertTrue(ShadowLog.getLogsForTag(DeviceUUIDDetailActivity.TAG).stream()
                .anyMatch(log -> log.type == Log.ERROR && log.msg.equals("onCreate btHolder is null")));
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").stream().anyMatch(log -> log.throwable instanceof NullPointerException));
    }
}
