package com.syritix.bluetoothsdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /** Starts the app as the launcher does: the manifest's launcher entry, created to resumed. */
    private MainActivity launch() {
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Bluetooth on, LE present and coarse location granted before the launch. */
    private MainActivity launchReadyToScan() {
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        adapter.enable();
        return launch();
    }

    @Test
    public void launchShowsMainScreenWithSwitchReadingTheAdapter() {
        adapter.enable();
        MainActivity activity = launch();

        assertTrue(application instanceof MyApplication);
        Switch onOff = activity.findViewById(R.id.on_off_switch);
        assertTrue(onOff.isChecked());
        assertEquals("On", onOff.getText().toString());
        for (int id : new int[]{R.id.pairedButton, R.id.scanButton, R.id.visibility_on_off, R.id.listView1, R.id.ad_view}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void switchingOffStopsTheLeScanAndKeepsBluetoothOff() {
        MainActivity activity = launchReadyToScan();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        Switch onOff = activity.findViewById(R.id.on_off_switch);
        Button leButton = activity.findViewById(R.id.leScanButton);
        leButton.performClick();
        assertEquals(1, shadowOf(scanner).getScanCallbacks().size());

        onOff.setChecked(false);

        assertFalse(adapter.isEnabled());
        assertEquals("Off", onOff.getText().toString());
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
        assertEquals(activity.getString(R.string.start_le_scan), leButton.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());

        onOff.setChecked(true);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        adapter.enable();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(scanner).getScanCallbacks().size());
        assertEquals(activity.getString(R.string.stop_le_scan), leButton.getText().toString());
    }
}
