/*
 * Robolectric tests that pin down the rules other code relies on. They check that
 * BluetoothDeviceHolder survives a Parcel round trip, that holders compare by device address, how
 * the Utility counters and short URL behave in shared preferences, what the sharable text looks
 * like, and how DeviceListAdapter fills one row. Devices come from the shadowed default adapter
 * and are named through their shadow. The runner resets the application between tests, so each
 * test starts from empty preferences.
 */
package com.syritix.bluetoothsdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syritix.bluetoothsdp.common.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** The rules that the jobs rest on, grouped by the part that holds them. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * A single known service UUID, so the list round trip and the sharable text's UUID section
     * have an exact value to compare.
     */
    private static final ParcelUuid SERIAL_PORT = ParcelUuid.fromString("00001101-0000-1000-8000-00805f9b34fb");

    private final Context context = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * getRemoteDevice returns a device for any well-formed address. The shadow sets the name the
     * device reports, which the holder falls back to when it has no name of its own.
     */
    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void holderTravelsWholeThroughAParcel() {
        // Each optional field is set to a distinct non-default value, so a field that
        // writeToParcel skips or reads back in the wrong order shows up as a mismatch below.
        BluetoothDeviceHolder holder = new BluetoothDeviceHolder(device("00:11:22:33:44:31", "Tag"), -48);
        holder.setLe(true);
        holder.setAdvertisingInterval(160);
        holder.setAdvertisingSid(4);
        holder.setTxPower(-12);
        holder.setDistance(2.5);
        holder.setAdvertiseFlags(6);
        holder.setTimestampNanos(1700000000000L);
        holder.setParcelUuidList(new ArrayList<>(Collections.singletonList(SERIAL_PORT)));

        Parcel parcel = Parcel.obtain();
        holder.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, so the parcel must be rewound before
        // createFromParcel reads it.
        parcel.setDataPosition(0);
        BluetoothDeviceHolder copy = BluetoothDeviceHolder.CREATOR.createFromParcel(parcel);

        assertEquals("00:11:22:33:44:31", copy.getBluetoothDevice().getAddress());
        // The name was set only on the device, never on the holder, so this checks that the copy
        // still reports it.
        assertEquals("Tag", copy.getName());
        assertEquals(-48, copy.getRssi());
        assertTrue(copy.isLe());
        assertEquals(160, copy.getAdvertisingInterval());
        assertEquals(4, copy.getAdvertisingSid());
        assertEquals(-12, copy.getTxPower());
        assertEquals(2.5, copy.getDistance(), 0);
        assertEquals(6, copy.getAdvertiseFlags());
        assertEquals(1700000000000L, copy.getTimestampNanos());
        assertEquals(Collections.singletonList(SERIAL_PORT), copy.getParcelUuidList());
    }

    @Test
    public void holdersAreEqualByDeviceAddress() {
        BluetoothDeviceHolder first = new BluetoothDeviceHolder(device("00:11:22:33:44:32", "A"), -40);
        // Same address, but a different RSSI and no name: equality and hashCode must depend on the
        // address alone.
        BluetoothDeviceHolder again = new BluetoothDeviceHolder(adapter.getRemoteDevice("00:11:22:33:44:32"), -90);
        assertEquals(first, again);
        assertEquals(first.hashCode(), again.hashCode());
        assertNotEquals(first, new BluetoothDeviceHolder(device("00:11:22:33:44:33", "A"), -40));
        // A holder built with no device equals neither a real holder nor another empty one.
        assertNotEquals(first, new BluetoothDeviceHolder());
        assertNotEquals(new BluetoothDeviceHolder(), new BluetoothDeviceHolder());
    }

    @Test
    public void countersAndShortUrl() {
        SharedPreferences preferences = Utility.getSharedPreference(context);
        // Starting from empty preferences, increaseNoOfLaunches returns 1 and getNoOfLaunches then
        // returns 2, so the two do not report the same number. Yes-clicks simply count 1, then 2.
        assertEquals(1, Utility.increaseNoOfLaunches(preferences));
        assertEquals(2, Utility.getNoOfLaunches(preferences));
        assertEquals(1, Utility.increaseNoOfYesClicked(preferences));
        assertEquals(2, Utility.increaseNoOfYesClicked(preferences));

        // Before any set, the default short URL is returned.
        assertEquals("https://goo.gl/DVCHXn", Utility.getShortUrl(context));
        Utility.setShortUrl(context, "https://short.example/a");
        // An empty URL is not stored, so the earlier value is still read back.
        Utility.setShortUrl(context, "");
        assertEquals("https://short.example/a", Utility.getShortUrl(context));
    }

    @Test
    public void sharableTextFallsBackToTheDeviceNameAndLeavesOutMissingSections() {
        BluetoothDeviceHolder holder = new BluetoothDeviceHolder(device("00:11:22:33:44:34", "Lamp"));
        // With no holder name, the device name Lamp is used. With no UUIDs, the Service UUIDs
        // section is left out entirely, and each section ends with a blank line.
        assertEquals("Name: Lamp\n\nMAC: 00:11:22:33:44:34\n\n", Utility.getSharableText(context, holder));

        // Once set, the holder's own name wins over the device name, and each UUID is listed under
        // the section header followed by a single newline.
        holder.setName("Desk lamp");
        holder.setParcelUuidList(Collections.singletonList(SERIAL_PORT));
        assertEquals("Name: Desk lamp\n\nMAC: 00:11:22:33:44:34\n\nService UUIDs:\n\n" + SERIAL_PORT + "\n",
                Utility.getSharableText(context, holder));
    }

    @Test
    public void deviceRowRules() {
        // setup() runs the activity through create, start and resume, so it can serve as the
        // context for inflating rows.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The device has no name, so the row must take the name set on the holder; the RSSI is 5.
        BluetoothDeviceHolder nearby = new BluetoothDeviceHolder(device("00:11:22:33:44:35", null), 5);
        nearby.setName("Beacon");
        ListView list = new ListView(activity);
        list.setAdapter(new DeviceListAdapter(activity, Arrays.asList(nearby), true));

        // A null convertView makes the adapter build a fresh row.
        View row = list.getAdapter().getView(0, null, list);

        assertEquals("Beacon", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        // The holder has no tx power, timestamp or UUIDs set, so those views must be GONE while
        // the strength line shows.
        assertEquals("Signal strength: 5 dBm", ((TextView) row.findViewById(R.id.tv_strength)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_strength).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.tx_strength).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.date).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.tv_uuid_list).getVisibility());
    }
}
