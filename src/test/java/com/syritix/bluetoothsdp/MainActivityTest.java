package com.syritix.bluetoothsdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.syritix.bluetoothsdp.common.Utility;

import com.syritix.bluetoothsdp.common.AlertDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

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

    /** Launches with the stored launch count set, waits out the prompt delay, returns the dialog's title. */
    private String promptAtLaunch(int launches) {
        Utility.getSharedPreference(application).edit().putInt(Utility.SHARED_PREFERENCE_KEY_NUM_OF_LAUNCH, launches).commit();
        current = launch();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        View dialog = dialogView(current);
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.alert_title)).getText().toString();
    }

    private static View dialogView(MainActivity activity) {
        AlertDialogFragment dialog = (AlertDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog_fragment");
        return dialog == null ? null : dialog.getView();
    }

    private MainActivity current;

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

    @Test
    public void everyFourthLaunchAsksForARatingAndYesOpensTheStore() {
        assertEquals(application.getString(R.string.rate), promptAtLaunch(4));

        dialogView(current).findViewById(R.id.positiveButton).performClick();

        Intent store = shadowOf(application).getNextStartedActivity();
        assertEquals("market://details?id=com.syritix.bluetoothsdp.le", store.getDataString());
        assertEquals(1, Utility.getNoOfYesClicked(Utility.getSharedPreference(application)));
    }

    @Test
    public void launchPromptRules() {
        assertEquals(application.getString(R.string.requires_location), promptAtLaunch(1));
        assertNull(promptAtLaunch(2));
        assertNull(promptAtLaunch(3));

        assertEquals(application.getString(R.string.share_title), promptAtLaunch(20));
        dialogView(current).findViewById(R.id.positiveButton).performClick();
        Intent chooser = shadowOf(current).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(Utility.getShortUrl(application)));

        // Offline, Yes only says so and is not counted.
        shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(application.getString(R.string.rate), promptAtLaunch(8));
        dialogView(current).findViewById(R.id.positiveButton).performClick();
        assertEquals(application.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Utility.getNoOfYesClicked(Utility.getSharedPreference(application)));

        // Two yeses stored: no more rating prompts.
        Utility.increaseNoOfYesClicked(Utility.getSharedPreference(application));
        Utility.increaseNoOfYesClicked(Utility.getSharedPreference(application));
        assertNull(promptAtLaunch(12));
    }

    @Test
    public void classicScanAskedBeforeThePermissionIsTheOneStartedOnceGranted() {
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter.enable();
        MainActivity activity = launch();

        activity.findViewById(R.id.scanButton).performClick();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(10, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});

        assertTrue(adapter.isDiscovering());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void aClassicScanThatFindsNothingHidesTheProgressBarWhenItEnds() {
        MainActivity activity = launchReadyToScan();
        activity.findViewById(R.id.scanButton).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());

        application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }
}
