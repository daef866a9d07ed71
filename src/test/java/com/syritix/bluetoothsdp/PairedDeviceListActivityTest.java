/*
 * Tests the bonded-device list screen, which gets its devices as BluetoothDeviceHolder entries in
 * the intent under DEVICES_LIST_KEY. Each row's button unpairs or pairs its device, which changes
 * the bond state at once. The test then sends ACTION_BOND_STATE_CHANGED itself and idles the
 * looper before checking the toast and the redrawn row. The previous and new states in that
 * broadcast decide the outcome: BONDED to NONE toasts unpaired, BONDING to BONDED toasts paired,
 * and BONDING to NONE shows nothing.
 */
package com.syritix.bluetoothsdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PairedDeviceListActivityTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private PairedDeviceListActivity activity;

    private BluetoothDevice bonded(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // setCreatedBond sets what the shadow's createBond returns; true lets a pair click
        // succeed.
        shadowOf(device).setCreatedBond(true);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        return device;
    }

    private PairedDeviceListActivity open(BluetoothDevice... devices) {
        ArrayList<BluetoothDeviceHolder> list = new ArrayList<>();
        for (BluetoothDevice device : devices) {
            // The single-argument holder carries no signal strength.
            list.add(new BluetoothDeviceHolder(device));
        }
        Intent intent = new Intent(application, PairedDeviceListActivity.class).putParcelableArrayListExtra(PairedDeviceListActivity.DEVICES_LIST_KEY, list);
        activity = Robolectric.buildActivity(PairedDeviceListActivity.class, intent).setup().get();
        return activity;
    }

    private View row(int position) {
        ListView list = activity.findViewById(R.id.lv_paired);
        // No recycled view is passed, so each call builds a fresh row showing the adapter's
        // current state.
        return list.getAdapter().getView(position, null, list);
    }

    private static TextView button(View row) {
        return row.findViewById(R.id.btn_pair);
    }

    private void bondChanged(BluetoothDevice device, int previous, int state) {
        application.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        // The receiver runs only when the main looper is idled, so the toast and redraw exist when
        // this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rowButtonUnpairsAndPairsAndTheScreenSaysSo() {
        BluetoothDevice speaker = bonded("00:11:22:33:44:11", "Speaker");
        open(speaker, bonded("00:11:22:33:44:12", "Watch"));
        assertEquals(2, ((ListView) activity.findViewById(R.id.lv_paired)).getAdapter().getCount());
        assertEquals("Watch", ((TextView) row(1).findViewById(R.id.tv_name)).getText().toString());
        // Captured while bonded, so the colour change after unpairing can be checked.
        int bondedColour = button(row(0)).getCurrentTextColor();
        assertEquals(activity.getString(R.string.unpair), button(row(0)).getText().toString());

        button(row(0)).performClick();
        // The click changes the bond state before any broadcast arrives.
        assertEquals(BluetoothDevice.BOND_NONE, speaker.getBondState());
        bondChanged(speaker, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE);
        assertEquals(activity.getString(R.string.unpaired), ShadowToast.getTextOfLatestToast());
        // After the unpaired broadcast the same row offers pair, in a different text colour.
        assertEquals(activity.getString(R.string.pair), button(row(0)).getText().toString());
        assertNotEquals(bondedColour, button(row(0)).getCurrentTextColor());

        // createBond's result is set to true right before the pair click, so the click bonds the
        // device.
        shadowOf(speaker).setCreatedBond(true);
        button(row(0)).performClick();
        assertEquals(BluetoothDevice.BOND_BONDED, speaker.getBondState());
        bondChanged(speaker, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);
        assertEquals(activity.getString(R.string.paired), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedPairingOnlyRedraws() {
        BluetoothDevice speaker = bonded("00:11:22:33:44:13", "Speaker");
        open(speaker);
        // BONDING to NONE is a failed pairing, so no toast appears, unlike the BONDED to NONE
        // unpair above.
        bondChanged(speaker, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAListTheScreenSaysSoAndCloses() {
        // The intent has extras but no device list, so it is the missing list itself that closes
        // the screen.
        activity = Robolectric.buildActivity(PairedDeviceListActivity.class, new Intent(application, PairedDeviceListActivity.class).putExtra("other", 1)).setup().get();
        assertEquals(activity.getString(R.string.ops_something_wrong), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
