/*
 * Drives MainActivity through Robolectric's shadows. Each test first sets the adapter state,
 * system features, permissions, network and stored launch count. It then launches the app through
 * the manifest's launcher intent and clicks views, sends broadcasts or plays scan callbacks.
 * Results are read from views, toasts, started intents and stored preferences. Every launch and
 * broadcast is followed by idling the main looper, so receivers and posted work have run before
 * the asserts. Launch prompts are read from the dialog fragment tagged "dialog_fragment" after a
 * two-second wait. A remote config is fed in through a system property, which is cleared after
 * each test.
 */
package com.syritix.bluetoothsdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.syritix.bluetoothsdp.common.AlertDialogFragment;
import com.syritix.bluetoothsdp.common.Utility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * The activity from the latest launch; dialog() and row() read from it, so each new launch
     * replaces what they see.
     */
    private MainActivity current;

    @After
    public void noRemoteConfigServer() {
        // System properties live for the whole JVM, so a config path left set would feed fetched
        // values into every later test.
        System.clearProperty("remote.config.file");
    }

    /** Starts the app as the launcher does: the manifest's launcher entry, created to resumed. */
    private MainActivity launch() {
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        current = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Runs work queued during create and resume; the delayed launch prompt still needs the
        // timed idle in promptAtLaunch.
        shadowOf(Looper.getMainLooper()).idle();
        return current;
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
        // commit writes synchronously, so the count is stored before the launch reads it.
        Utility.getSharedPreference(application).edit().putInt(Utility.SHARED_PREFERENCE_KEY_NUM_OF_LAUNCH, launches).commit();
        launch();
        // Moves the main looper's clock two seconds ahead, running the delayed prompt that a plain
        // idle would leave queued.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        View dialog = dialogView();
        // Gives null when no dialog fragment is showing, which is how tests assert that a launch
        // brings no prompt.
        return dialog == null ? null : text(dialog, R.id.alert_title);
    }

    private AlertDialogFragment dialog() {
        // The cast throws ClassCastException if the tagged fragment is not an AlertDialogFragment.
        return (AlertDialogFragment) current.getSupportFragmentManager().findFragmentByTag("dialog_fragment");
    }

    private View dialogView() {
        return dialog() == null ? null : dialog().getView();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        ListView list = current.findViewById(R.id.listView1);
        // Passing no recycled view makes the adapter build a fresh row, so it reflects the current
        // data.
        return list.getAdapter().getView(position, null, list);
    }

    private void broadcast(Intent intent) {
        application.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // A null name is allowed and models a device that reports none.
        shadowOf(device).setName(name);
        return device;
    }

    private void offline() {
        // With no active network the app treats itself as offline; the banner, rating and store
        // tests rely on this.
        shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void launchShowsMainScreenWithSwitchReadingTheAdapter() {
        // The adapter is on before launch, so the switch starts checked. Without the LE feature
        // that launchReadyToScan sets, the LE button stays gone.
        adapter.enable();
        MainActivity activity = launch();

        assertTrue(application instanceof MyApplication);
        Switch onOff = activity.findViewById(R.id.on_off_switch);
        assertTrue(onOff.isChecked());
        assertEquals("On", onOff.getText().toString());
        for (int id : new int[]{R.id.pairedButton, R.id.scanButton, R.id.visibility_on_off, R.id.listView1, R.id.ad_view}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.leScanButton).getVisibility());
        // This version 2 is what the forced-update tests below compare the stored remote version
        // against.
        assertEquals(2, Utility.getVersion(activity));
        // The interstitial was asked for at start; the ads stand-in never fills it.
        assertTrue(ShadowLog.getLogsForTag("MyApplication").stream().anyMatch(log -> log.msg.contains("onAdFailedToLoad")));
    }

    @Test
    public void withoutAnAdapterOnlyTheNotCompatibleDialogShowsAndExitCloses() {
        // Robolectric then reports Bluetooth as unsupported, so the app finds no default adapter.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);

        // Launch count 2 otherwise brings no prompt, so this dialog comes only from the missing
        // adapter.
        assertEquals(application.getString(R.string.not_compat_title), promptAtLaunch(2));
        View dialog = dialogView();
        // A single exit button replaces the yes/no row, and unlike the rating prompt this dialog
        // can be cancelled.
        assertEquals(View.GONE, dialog.findViewById(R.id.alert_button_holder).getVisibility());
        assertTrue(dialog().isCancelable());
        assertEquals(application.getString(R.string.exit), text(dialog, R.id.positive));
        dialog.findViewById(R.id.positive).performClick();
        assertTrue(current.isFinishing());
    }

    @Test
    public void switchingOffStopsTheLeScanAndKeepsBluetoothOff() {
        MainActivity activity = launchReadyToScan();
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        Switch onOff = activity.findViewById(R.id.on_off_switch);
        Button leButton = activity.findViewById(R.id.leScanButton);
        leButton.performClick();
        // One registered callback means the LE scan is running.
        assertEquals(1, shadowOf(scanner).getScanCallbacks().size());

        // Unchecking turns the adapter off and also ends the LE scan, resetting its button and
        // hiding the progress bar.
        onOff.setChecked(false);

        assertFalse(adapter.isEnabled());
        assertEquals("Off", onOff.getText().toString());
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
        assertEquals(activity.getString(R.string.start_le_scan), leButton.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());

        // Checking again asks the user through ACTION_REQUEST_ENABLE. Robolectric does not run
        // that activity, so the test turns the adapter on itself before handing back RESULT_OK.
        onOff.setChecked(true);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        adapter.enable();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        // After the OK result, the LE scan that switching off ended is running again.
        assertEquals(1, shadowOf(scanner).getScanCallbacks().size());
        assertEquals(activity.getString(R.string.stop_le_scan), leButton.getText().toString());
    }

    @Test
    public void refusedEnableRequestPutsTheSwitchBack() {
        MainActivity activity = launch();
        Switch onOff = activity.findViewById(R.id.on_off_switch);
        // The adapter is off, so checking the switch sends the enable request rather than enabling
        // directly.
        onOff.setChecked(true);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;

        // A refusal puts the switch back to unchecked, leaves the adapter off and toasts the
        // denial.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);

        assertFalse(onOff.isChecked());
        assertFalse(adapter.isEnabled());
        assertEquals(activity.getString(R.string.bluetooth_permission_denied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void classicScanAskedBeforeThePermissionIsTheOneStartedOnceGranted() {
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter.enable();
        MainActivity activity = launch();

        // LE is present but location is not granted, so the click asks for ACCESS_COARSE_LOCATION
        // instead of scanning.
        activity.findViewById(R.id.scanButton).performClick();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Robolectric does not deliver permission results itself, so the test grants the
        // permission and then calls the callback directly.
        activity.onRequestPermissionsResult(10, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});

        // The scan that starts is the classic one that was asked for, not the LE scan.
        assertTrue(adapter.isDiscovering());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void deniedLocationPermissionStartsNoScan() {
        adapter.enable();
        MainActivity activity = launch();
        activity.findViewById(R.id.scanButton).performClick();

        // A denial starts no discovery and only toasts.
        activity.onRequestPermissionsResult(10, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});

        assertFalse(adapter.isDiscovering());
        assertEquals(activity.getString(R.string.location_permission_denied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void classicScanListsEachFoundDeviceOnceAndReportsTheCount() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = launch();
        activity.findViewById(R.id.scanButton).performClick();
        // With the adapter off, the click only toasts that the device is offline.
        assertEquals(activity.getString(R.string.sdevice_offline), ShadowToast.getTextOfLatestToast());

        adapter.enable();
        activity.findViewById(R.id.scanButton).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        BluetoothDevice speaker = device("00:11:22:33:44:01", "Speaker");
        BluetoothDevice unnamed = device("00:11:22:33:44:02", null);
        // Speaker is found twice but keeps one row; the unnamed device shows the no_name text.
        for (BluetoothDevice found : new BluetoothDevice[]{speaker, unnamed, speaker}) {
            broadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, found)
                    .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
        }

        assertEquals(2, ((ListView) activity.findViewById(R.id.listView1)).getAdapter().getCount());
        assertEquals("Speaker", text(row(0), R.id.tv_name));
        assertEquals("00:11:22:33:44:01", text(row(0), R.id.tv_address));
        assertEquals("Signal strength: -60 dBm", text(row(0), R.id.tv_strength));
        assertEquals(activity.getString(R.string.no_name), text(row(1), R.id.tv_name));
        // The repeat find of Speaker asks for no second SDP fetch.
        assertEquals(1, shadowOf(speaker).getFetchUuidsWithSdpCount());

        // Rows do not open while the scan runs.
        row(0).performClick();
        // A row click during discovery only toasts that a scan is running and starts nothing.
        assertEquals(activity.getString(R.string.scanning_progress), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // The count is the 2 distinct devices, not the 3 finds.
        assertEquals("Scan complete: 2 devices found", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void aClassicScanThatFindsNothingHidesTheProgressBarWhenItEnds() {
        MainActivity activity = launchReadyToScan();
        activity.findViewById(R.id.scanButton).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());

        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void leScanListsEachAdvertiserOnceWithItsScanRecordAndToggles() {
        MainActivity activity = launchReadyToScan();
        Button leButton = activity.findViewById(R.id.leScanButton);
        // A classic scan is started first, so the LE click that follows is refused with the
        // scanning-in-progress toast.
        activity.findViewById(R.id.scanButton).performClick();
        leButton.performClick();
        assertEquals(activity.getString(R.string.scanning_progress), ShadowToast.getTextOfLatestToast());
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        // Once discovery has finished, the same click starts the LE scan and the button flips to
        // stop.
        leButton.performClick();
        assertEquals(activity.getString(R.string.stop_le_scan), leButton.getText().toString());
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // Flags, complete local name "Thermo", 16-bit service UUID 0x180D.
        byte[] advertisement = {2, 0x01, 0x06, 7, 0x09, 'T', 'h', 'e', 'r', 'm', 'o', 3, 0x03, 0x0D, 0x18};
        ScanRecord record = ScanRecord.parseFromBytes(advertisement);
        BluetoothDevice thermo = device("00:11:22:33:44:03", null);
        BluetoothDevice other = device("00:11:22:33:44:04", "Other");
        // The callback the activity registered; calling it directly plays results as the scanner
        // would.
        ScanCallback callback = shadowOf(scanner).getScanCallbacks().iterator().next();
        for (BluetoothDevice seen : new BluetoothDevice[]{thermo, other, thermo}) {
            // In this ScanResult constructor -59 is the advertised TX power and -50 the received
            // RSSI, both of which the row shows below. The third result repeats thermo and must
            // not add a row.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(seen, 0x11, 1, 0, 0xFF, -59, -50, 0, record, 1000));
        }

        assertEquals(2, ((ListView) activity.findViewById(R.id.listView1)).getAdapter().getCount());
        View first = row(0);
        // Thermo has no device name, so the name comes from the local name in its scan record.
        assertEquals("Thermo", text(first, R.id.tv_name));
        assertEquals("00:11:22:33:44:03", text(first, R.id.tv_address));
        assertEquals("Signal strength: -50 dBm", text(first, R.id.tv_strength));
        assertEquals(View.VISIBLE, first.findViewById(R.id.tx_strength).getVisibility());
        assertEquals("TX power: -59 dBm", text(first, R.id.tx_strength));
        // The record's 16-bit service UUID is listed in its full text form.
        assertTrue(text(first, R.id.tv_uuid_list).contains("0000180d-0000-1000-8000-00805f9b34fb"));
        assertTrue(text(first, R.id.date).startsWith(activity.getString(R.string.updated)));
        // An advertisement without transmit power shows no TX row and no distance.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device("00:11:22:33:44:05", "Quiet"), 0x11, 1, 0, 0xFF, ScanResult.TX_POWER_NOT_PRESENT, -50, 0, record, 1000));
        // The new device takes row 2.
        assertEquals(View.GONE, row(2).findViewById(R.id.tx_strength).getVisibility());

        // A listed row opens the device's details.
        first.performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceUUIDDetailActivity.class.getName(), details.getComponent().getClassName());
        BluetoothDeviceHolder holder = details.getParcelableExtra(DeviceUUIDDetailActivity.DEVICE_KEY);
        assertEquals(thermo.getAddress(), holder.getBluetoothDevice().getAddress());

        HashSet<String> failures = new HashSet<>();
        // Failure codes 1 to 4 each give a toast, and a set of four texts proves no two codes
        // share one.
        for (int code = 1; code <= 4; code++) {
            callback.onScanFailed(code);
            failures.add(ShadowToast.getTextOfLatestToast());
        }
        assertEquals(4, failures.size());

        // A second click stops the scan and removes its callback.
        leButton.performClick();
        assertEquals(activity.getString(R.string.start_le_scan), leButton.getText().toString());
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
    }

    @Test
    public void pairedButtonOpensTheBondedDevices() {
        MainActivity activity = launch();
        activity.findViewById(R.id.pairedButton).performClick();
        // Adapter off: offline toast.
        assertEquals(activity.getString(R.string.sdevice_offline), ShadowToast.getTextOfLatestToast());

        adapter.enable();
        activity.findViewById(R.id.pairedButton).performClick();
        // Adapter on with no bonds: the no_pair_devices toast.
        assertEquals(activity.getString(R.string.no_pair_devices), ShadowToast.getTextOfLatestToast());

        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device("00:11:22:33:44:05", "A"), device("00:11:22:33:44:06", "B"))));
        // Two bonds: the paired list screen starts with both devices in DEVICES_LIST_KEY.
        activity.findViewById(R.id.pairedButton).performClick();
        Intent paired = shadowOf(activity).getNextStartedActivity();
        assertEquals(PairedDeviceListActivity.class.getName(), paired.getComponent().getClassName());
        assertEquals(2, paired.getParcelableArrayListExtra(PairedDeviceListActivity.DEVICES_LIST_KEY).size());
    }

    @Test
    public void visibilityAsksToBeDiscoverableForFiveMinutes() {
        MainActivity activity = launch();
        activity.findViewById(R.id.visibility_on_off).performClick();
        assertEquals(activity.getString(R.string.sdevice_offline), ShadowToast.getTextOfLatestToast());

        adapter.enable();
        activity.findViewById(R.id.visibility_on_off).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());
        // 300 seconds, the five minutes of the test's name.
        assertEquals(300, request.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));

        // checkActivities makes startActivity throw ActivityNotFoundException when nothing
        // resolves the intent, and the app turns that into a toast.
        shadowOf(application).checkActivities(true);
        activity.findViewById(R.id.visibility_on_off).performClick();
        assertEquals(activity.getString(R.string.activity_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everyFourthLaunchAsksForARatingAndYesOpensTheStore() {
        // Launch 4 shows the rate prompt, which cannot be cancelled and uses the yes/no row
        // instead of the single positive button.
        assertEquals(application.getString(R.string.rate), promptAtLaunch(4));
        assertFalse(dialog().isCancelable());
        assertEquals(View.GONE, dialogView().findViewById(R.id.positive).getVisibility());

        // Yes opens the store page and stores one yes click.
        dialogView().findViewById(R.id.positiveButton).performClick();

        Intent store = shadowOf(application).getNextStartedActivity();
        assertEquals("market://details?id=com.syritix.bluetoothsdp.le", store.getDataString());
        assertEquals(1, Utility.getNoOfYesClicked(Utility.getSharedPreference(application)));
    }

    @Test
    public void launchPromptRules() {
        // Launch 1 shows the location prompt and launches 2 and 3 show none. Multiples of four
        // bring the rate prompt, except launch 20, which shows the share prompt.
        assertEquals(application.getString(R.string.requires_location), promptAtLaunch(1));
        assertNull(promptAtLaunch(2));
        assertNull(promptAtLaunch(3));

        assertEquals(application.getString(R.string.share_title), promptAtLaunch(20));
        // Yes on the share prompt starts a chooser whose text ends in the short URL.
        dialogView().findViewById(R.id.positiveButton).performClick();
        Intent chooser = shadowOf(current).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(Utility.getShortUrl(application)));

        // No closes the prompt and opens nothing.
        assertEquals(application.getString(R.string.rate), promptAtLaunch(16));
        // No on the rate prompt closes it and starts nothing.
        dialogView().findViewById(R.id.negativeButton).performClick();
        assertNull(shadowOf(application).getNextStartedActivity());

        // Offline, Yes only says so and is not counted.
        offline();
        // Offline, Yes on the rate prompt only toasts no_internet and leaves the yes count at 0.
        assertEquals(application.getString(R.string.rate), promptAtLaunch(8));
        dialogView().findViewById(R.id.positiveButton).performClick();
        assertEquals(application.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Utility.getNoOfYesClicked(Utility.getSharedPreference(application)));

        // Two yeses stored: no more rating prompts.
        Utility.increaseNoOfYesClicked(Utility.getSharedPreference(application));
        Utility.increaseNoOfYesClicked(Utility.getSharedPreference(application));
        // With two yeses stored, launch 12, a multiple of four, shows no rate prompt.
        assertNull(promptAtLaunch(12));
    }

    @Test
    public void fetchedForcedUpdateBlocksTheAppUntilTheStoreIsOpened() throws Exception {
        // A temporary properties file that the app reads through the remote.config.file property;
        // its values are checked below through Utility.
        File config = File.createTempFile("remote-config", ".properties");
        try (FileWriter writer = new FileWriter(config)) {
            writer.write("fcupdate=true\nfcupdate_version=3\nshort_url=https://short.example/app\n");
        }
        System.setProperty("remote.config.file", config.getPath());

        // fcupdate is set and remote version 3 is above the app's version 2, so launch 2 shows the
        // update prompt instead of nothing.
        assertEquals(application.getString(R.string.update), promptAtLaunch(2));
        assertEquals("https://short.example/app", Utility.getShortUrl(application));
        assertEquals(3, Utility.getRemoteVersion(application));
        assertTrue(Utility.isForceUpdate(application));

        // The update button opens the store page and finishes the activity, so the app cannot be
        // used without updating.
        dialogView().findViewById(R.id.positive).performClick();
        assertEquals("market://details?id=com.syritix.bluetoothsdp.le", shadowOf(application).getNextStartedActivity().getDataString());
        assertTrue(current.isFinishing());
    }

    @Test
    public void storedForcedUpdateIsClearedOnceTheAppIsCurrent() {
        // The stored force flag has a remote version equal to the current version 2, so no update
        // is due. The launch shows nothing and clears the flag.
        Utility.setCurrentVersion(application, 2);
        Utility.setForceUpdate(application, true);
        Utility.setRemoteVersion(application, 2);

        assertNull(promptAtLaunch(2));
        assertFalse(Utility.isForceUpdate(application));
    }

    @Test
    public void bannerShowsOnlineAndHidesOffline() {
        assertEquals(View.VISIBLE, launch().findViewById(R.id.ad_view).getVisibility());
        offline();
        // A second launch after going offline hides the banner that was shown online.
        assertEquals(View.GONE, launch().findViewById(R.id.ad_view).getVisibility());
    }

    @Test
    public void backStopsTheLeScanReleasesTheReceiverAndCloses() {
        MainActivity activity = launchReadyToScan();
        activity.findViewById(R.id.leScanButton).performClick();

        // Back ends the LE scan, unregisters the activity's receivers and finishes.
        activity.onBackPressed();

        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertTrue(shadowOf(application).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void distanceEstimate() {
        // calculateDistance needs no lifecycle, so a bare instance is enough.
        MainActivity activity = new MainActivity();
        // RSSI -50 over TX power -59 gives a ratio of 50/59 ≈ 0.847, which is below 1, so the
        // expected value is 0.847 to the 10th ≈ 0.19.
        assertEquals(Math.pow(50.0 / 59, 10), activity.calculateDistance(-59, -50), 1e-9);
        // Ratio 60/59 ≈ 1.017 is at least 1, so the fitted curve applies: 0.89976 × 1.017^7.7095 +
        // 0.111 ≈ 1.135.
        assertEquals(0.89976 * Math.pow(60.0 / 59, 7.7095) + 0.111, activity.calculateDistance(-59, -60), 1e-9);
        // An RSSI of 0 and a missing TX power both give -1 instead of a distance.
        assertEquals(-1.0, activity.calculateDistance(-59, 0), 0);
        assertEquals(-1.0, activity.calculateDistance(ScanResult.TX_POWER_NOT_PRESENT, -50), 0);
    }
}
