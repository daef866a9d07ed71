/*
 * Main screen of a Bluetooth scanner: it turns the adapter on or off, runs classic discovery
 * through a broadcast receiver or BLE scanning through a ScanCallback, and lists the results in a
 * ListView. Both scan paths add to the shared foundDevices list, skip entries already in it, and
 * rebuild a DeviceListAdapter on each addition. Scans start through searchDevices. On Android M
 * and later it may first request coarse location, and the scan then resumes in
 * onRequestPermissionsResult using the remembered mode. Remote Config values fetched at startup
 * are stored through Utility and drive a forced-update dialog, while a launch count drives rating,
 * share and location-help dialogs whose Yes presses arrive in onPositiveClick.
 */
package com.syritix.bluetoothsdp;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.syritix.bluetoothsdp.common.AlertDialogFragment;
import com.syritix.bluetoothsdp.common.Utility;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Acts as the listener for its own buttons, the power switch, the list adapter and the alert
 * dialogs, so button, switch, list and dialog callbacks all arrive in this class.
 */
public class MainActivity extends AppCompatActivity implements  View.OnClickListener, CompoundButton.OnCheckedChangeListener, DeviceListAdapter.OnPairButtonClickListener, AlertDialogFragment.AlertDialogClickListener {
    private static final String TAG = "MainActivity";
    /**
     * Request codes that route results back to their callers: the permission code is matched in
     * onRequestPermissionsResult, and BLUETOOTH_ON_RESULT is matched in onActivityResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 10;
    private static final int BLUETOOTH_ON_RESULT = 1;
    private static final int BLUETOOTH_DISCOVERABLE = 5;
    private ProgressBar progressBar;
    private Button pairedButton, scanButton, leScanButton, visibility_on_off;
    private Switch on_off_switch;
    private ListView listView;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;
    /**
     * Result list shared by classic and LE scans. Either scan clears it when it starts, and
     * onResume pushes it to the adapter again if the counts differ.
     */
    protected List<BluetoothDeviceHolder> foundDevices = new ArrayList<>();
    private DeviceListAdapter mAdapter;
    /**
     * scanningInProgress covers classic discovery only; the receiver clears it on discovery finish
     * and unRegisterReceiver clears it too. scanLeDevice sets and clears leScanningInProgress.
     * receiverRegistered keeps unregisterReceiver from running twice. isActivityVisible is true
     * between onResume and onPause.
     */
    private boolean scanningInProgress = false, receiverRegistered, isActivityVisible, leAvailable, leScanningInProgress = false;
    private boolean isUpdateDialogVisible = false;
    /**
     * Remembers the mode passed to searchDevices, so the same kind of scan can start after the
     * location permission prompt returns.
     */
    private boolean leScanRequested;
    private TextView onOffTV;
    private FragmentManager fragmentManager;
    /**
     * Set in onCreate and cleared when a rating or share dialog is shown, so at most one of those
     * dialogs appears per activity instance.
     */
    private boolean isNewLaunch;
    private AdView adView;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * True once the forced-update dialog has been shown, until its OK is pressed. It makes
     * checkForRatingDialog return early and suppresses the soft update dialog.
     */
    private boolean isFCDialogVisible;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Utility.print(TAG, "UUID time" + System.currentTimeMillis());
        fragmentManager = getSupportFragmentManager();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter, the exit dialog is shown and setup stops here. Views, mAdapter and
        // the listeners then stay null, which is why later methods check for null.
        if (bluetoothAdapter == null) {
            Utility.showFragmentDialog(fragmentManager, getString(R.string.not_compat_title), getString(R.string.not_compat_body), getString(R.string.exit), null, Utility.DIALOG_EXIT_KEY);
            return;
        }
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        onOffTV = (TextView) findViewById(R.id.turnOnText);
        pairedButton = (Button) findViewById(R.id.pairedButton);
        scanButton = (Button) findViewById(R.id.scanButton);
        leScanButton = (Button) findViewById(R.id.leScanButton);
        visibility_on_off = (Button) findViewById(R.id.visibility_on_off);
        listView = (ListView) findViewById(R.id.listView1);
        on_off_switch = (Switch) findViewById(R.id.on_off_switch);
        // Runs before the switch listener is attached below, so setting the initial checked state
        // cannot trigger an enable request.
        setBTToggleState();
        initFireBase();
        adView = (AdView) findViewById(R.id.ad_view);
        pairedButton.setOnClickListener(this);
        scanButton.setOnClickListener(this);
        leScanButton.setOnClickListener(this);
        visibility_on_off.setOnClickListener(this);
        on_off_switch.setOnCheckedChangeListener(this);
        mAdapter = new DeviceListAdapter(MainActivity.this);
        listView.setAdapter(mAdapter);
        isNewLaunch = true;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // LE scanning is offered only when the system reports the BLE feature. Otherwise the LE
        // button is hidden and leAvailable stays false, which turns startLEDiscovery and
        // scanLeDevice into no-ops.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // This can return null while Bluetooth is off; scanLeDevice fetches the scanner again
            // in that case.
            bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            leAvailable = true;
        } else {
            leScanButton.setVisibility(View.GONE);
        }
    }

    /**
     * Starts crash reporting, applies the in-app Remote Config defaults and requests a fetch. Both
     * listeners are registered with this activity, which ties them to its lifecycle.
     */
    private void initFireBase() {
        Fabric.with(this, new Crashlytics());
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
        mFirebaseRemoteConfig
                .fetch(Utility.FIREBASE_CACHE_EXPIRATION)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Utility.print(TAG, "Fetch Succeeded");
                            // Fetched values take effect only after activation, so the reads below
                            // see the new values rather than the defaults.
                            mFirebaseRemoteConfig.activateFetched();
                            boolean isFCUPdate = mFirebaseRemoteConfig.getBoolean(Utility.FCM_KEY_FORCE_UPDATE);
                            int versionFromConfig = (int) mFirebaseRemoteConfig.getLong(Utility.FCM_KEY_FORCE_UPDATE_VERSION);
                            String shortUrl = mFirebaseRemoteConfig.getString(Utility.FCM_KEY_SHORT_URL);
                            // Persisting these values lets checkForFCUpdate, which runs on every
                            // resume, use them without a new fetch.
                            Utility.setShortUrl(MainActivity.this, shortUrl);
                            Utility.setForceUpdate(MainActivity.this, isFCUPdate);
                            Utility.setRemoteVersion(MainActivity.this, versionFromConfig);
                            // Runs the check as soon as the flag arrives, because onResume may
                            // already have run with the previously stored values.
                            if (isFCUPdate) {
                                checkForFCUpdate();
                            }
                        } else {
                            Utility.printError(TAG, "Fetch Failed");
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Utility.printError(TAG, "Fetch Failed msg = " + e.getMessage());
                    }
                });
    }

    /**
     * Makes the switch match the adapter's power state. With the listener attached, setting the
     * switch to match the adapter makes onCheckedChanged take neither of its branches.
     */
    private void setBTToggleState() {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            on_off_switch.setChecked(true);
            on_off_switch.setText(getString(R.string.on));
        } else {
            on_off_switch.setChecked(false);
            on_off_switch.setText(getString(R.string.off));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Retries the adapter lookup if onCreate found none. The views were never bound in that
        // case, so the null checks in onResume still apply.
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityVisible = true;
        // The forced-update check runs before the rating check so that a forced dialog shown here
        // makes checkForRatingDialog return early.
        checkForFCUpdate();
        checkForRatingDialog();
        if (bluetoothAdapter != null) {
            // Discovery broadcasts are received only while Bluetooth is on and the activity is in
            // the foreground; onPause removes the receiver.
            if (bluetoothAdapter.isEnabled() && receiver != null) {
                registerReceiver();
            }
            if (on_off_switch != null) {
                setBTToggleState();
            }
        }
        // Rebinds results collected while the activity was paused, but only when the list is
        // non-empty and its size differs from the adapter's count.
        if (mAdapter != null && mAdapter.getCount() != foundDevices.size() && (foundDevices.size() > 0)) {
            mAdapter.setData(foundDevices);
            mAdapter.notifyDataSetChanged();
        }
        Utility.loadBannerAd(this, adView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActivityVisible = false;
        // Unregistering also resets scanningInProgress, so a classic scan that was running counts
        // as finished and a new one can start after the activity resumes.
        unRegisterReceiver();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.on_off_switch) {
            // Turning Bluetooth on goes through the system enable dialog; the switch text changes
            // only in onActivityResult, after the user agrees.
            if (isChecked && !bluetoothAdapter.isEnabled()) {
                Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                try {
                    startActivityForResult(enableBTIntent, BLUETOOTH_ON_RESULT);
                } catch (Exception e) {
                    Utility.reportException(TAG, "onCheckedChanged " + e.getMessage(), e);
                }
            } else if (!isChecked && bluetoothAdapter.isEnabled()) {
                on_off_switch.setText(R.string.off);
                // Setting the flag first sends startLEDiscovery into its stop branch, which ends
                // any LE scan and hides the progress bar. This has to happen before disable(),
                // because scanLeDevice does nothing once the adapter is off.
                if (leAvailable) {
                    leScanningInProgress = true;
                    startLEDiscovery();
                } else {
                    toggleProgressBarVisibility(false);
                }
                bluetoothAdapter.disable();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case BLUETOOTH_ON_RESULT: {
                    on_off_switch.setText(R.string.on);
                    // Once the user enables Bluetooth a scan starts at once, using LE when the
                    // device supports it.
                    searchDevices(leAvailable);
                    break;
                }
            }
        } else if (requestCode == BLUETOOTH_ON_RESULT) {
            // Any non-OK result for the enable request unchecks the switch. The adapter is still
            // off then, so onCheckedChanged takes neither branch.
            on_off_switch.setChecked(false);
            showToast(getString(R.string.bluetooth_permission_denied));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Bluetooth must still be on at this point; if it is not, only the offline
                    // toast appears and no scan starts.
                    if (checkForDeviceOnline()) {
                        // The mode asked for before the permission prompt is the one started.
                        if (leAvailable && leScanRequested) {
                            startLEDiscovery();
                        } else {
                            startDiscovery();
                        }
                    }
                } else {
                    showToast(getString(R.string.location_permission_denied));
                }
                return;
            }
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pairedButton:
                if (checkForDeviceOnline()) {
                    showPairedDevices();
                }
                break;
            case R.id.scanButton:
                // A running LE scan is stopped before classic discovery is requested.
                if (leScanningInProgress) {
                    scanLeDevice(false);
                }
                searchDevices(false);
                break;
            case R.id.leScanButton:
                // LE scanning is refused while classic discovery runs. If an LE scan is already
                // running, searchDevices(true) reaches the stop branch of startLEDiscovery, so
                // this button both starts and stops LE scans.
                if (scanningInProgress) {
                    Toast.makeText(this, getString(R.string.scanning_progress), Toast.LENGTH_LONG).show();
                } else {
                    searchDevices(true);
                }
                break;
            case R.id.visibility_on_off:
                if (checkForDeviceOnline()) {
                    handleDiscoverable();
                }
                break;
        }
    }


    /**
     * Subscribes the receiver to the discovery-started, device-found and discovery-finished
     * broadcasts and records the registration for unRegisterReceiver.
     */
    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(receiver, intentFilter);
        receiverRegistered = true;
    }

    private void unRegisterReceiver() {
        if (receiver != null && receiverRegistered) {
            unregisterReceiver(receiver);
            receiverRegistered = false;
        }
        scanningInProgress = false;
    }

    /**
     * Handles classic discovery broadcasts: each new device is added to the list, and the finish
     * broadcast hides the progress bar and clears scanningInProgress.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The holder receives Short.MIN_VALUE when the broadcast has no RSSI extra or
                // reading it throws.
                short rssi = Short.MIN_VALUE;
                try {
                    rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                    Utility.print(TAG, "rssi " + rssi + ", name " + device.getName());
                } catch (Exception e) {
                    Utility.reportException(TAG, "error in rssi", e);
                }
                BluetoothDeviceHolder thisDevice = new BluetoothDeviceHolder(device, rssi);
                // Duplicates are found through the holder's equals via List.contains. Only a new
                // device gets an SDP UUID fetch and a rebuilt adapter over the whole list.
                if (!foundDevices.contains(thisDevice)) {
                    device.fetchUuidsWithSdp();
                    foundDevices.add(thisDevice);
                    mAdapter = new DeviceListAdapter(MainActivity.this, foundDevices, true);
                    listView.setAdapter(mAdapter);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // The summary toast needs at least one device and a visible activity, but the
                // progress bar and the flag are reset in every case.
                if (foundDevices.size() > 0 && isActivityVisible) {
                    mAdapter = new DeviceListAdapter(MainActivity.this, foundDevices, true);
                    listView.setAdapter(mAdapter);
                    showToast(String.format(getString(R.string.scan_complete), foundDevices.size()));
                }
                toggleProgressBarVisibility(false);
                scanningInProgress = false;
            }
        }
    };

    private void searchDevices(boolean useLE) {
        leScanRequested = useLE;
        try {
            if (bluetoothAdapter != null) {
                // From Android M on, scans need coarse location at runtime. Without it, the
                // permission is requested and the scan waits for onRequestPermissionsResult, which
                // reads leScanRequested.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
                    } else if (checkForDeviceOnline()) {
                        if (useLE) {
                            startLEDiscovery();
                        } else {
                            startDiscovery();
                        }
                    }
                } else if (checkForDeviceOnline()) {
                    if (useLE) {
                        startLEDiscovery();
                    } else {
                        startDiscovery();
                    }
                }
            } else {
                showToast(getString(R.string.sdevice_offline));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utility.reportException(TAG, "searchDevices " + e.getMessage(), e);
        }
    }


    /**
     * Toggles LE scanning. When idle, it clears the shared results, shows progress and starts a
     * scan; when a scan is running, it stops it and hides progress.
     */
    private void startLEDiscovery() {
        if (leAvailable) {
            if (!leScanningInProgress) {
                foundDevices.clear();
                mAdapter.clear();
                showToast(getString(R.string.scanning_devices));
                toggleProgressBarVisibility(true);
                scanLeDevice(true);
            } else {
                scanLeDevice(false);
                toggleProgressBarVisibility(false);
            }
        }
    }

    /**
     * Starts classic discovery only when none is running. The receiver is registered before
     * startDiscovery so the started and found broadcasts are not missed; only the finished
     * broadcast ends the scan.
     */
    private void startDiscovery() {
        if (!scanningInProgress) {
            foundDevices.clear();
            mAdapter.clear();
            scanningInProgress = true;
            registerReceiver();
            bluetoothAdapter.startDiscovery();
            showToast(getString(R.string.scanning_devices));
            toggleProgressBarVisibility(true);
        }
    }

    private void scanLeDevice(boolean enable) {
        // Does nothing unless LE is available and Bluetooth is on. In that case the button text
        // and leScanningInProgress are left unchanged.
        if (leAvailable && bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            if (enable) {
                leScanButton.setText(getText(R.string.stop_le_scan));
                leScanningInProgress = true;
                // Fetched again when onCreate got null, for example because Bluetooth was off
                // then.
                if (bluetoothLeScanner == null) {
                    bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                }
                bluetoothLeScanner.startScan(mLeScanCallback);
            } else {
                leScanButton.setText(getText(R.string.start_le_scan));
                leScanningInProgress = false;
                if (bluetoothLeScanner != null) {
                    bluetoothLeScanner.stopScan(mLeScanCallback);
                    // Asks the controller to flush results it still holds for this callback once
                    // the scan has stopped.
                    bluetoothLeScanner.flushPendingScanResults(mLeScanCallback);
                }
            }
        }
    }

    /**
     * Receives LE results one at a time or in batches. Both paths go through addResult, which
     * skips devices already in foundDevices.
     */
    private final ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (result.getDevice() != null) {
                addResult(result);
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Utility.print(TAG, "Received " + results.size() + " batch results:\n");
            for (ScanResult result : results) {
                addResult(result);
            }
        }

        private void addResult(ScanResult result) {
            BluetoothDeviceHolder holder  = new BluetoothDeviceHolder(result.getDevice(), result.getRssi());
            if (!foundDevices.contains(holder)) {
                // Legacy flag, periodic interval, advertising SID and tx power are read only on
                // Android O and later, the API level where these ScanResult getters exist.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    holder.setLe(result.isLegacy());
                    // The raw tx power is passed here, so calculateDistance returns -1 when the
                    // advertisement carries none.
                    holder.setDistance(calculateDistance(result.getTxPower(), result.getRssi()));
                    holder.setAdvertisingInterval(result.getPeriodicAdvertisingInterval());
                    holder.setAdvertisingSid(result.getAdvertisingSid());
                    // A missing tx power is stored as -1 in the holder.
                    holder.setTxPower(result.getTxPower() == ScanResult.TX_POWER_NOT_PRESENT ? -1 : result.getTxPower());
                }
                // The scan record supplies name, flags and service UUIDs. In the timestamp
                // conversion below, a wall clock of 1,000,000 ms, elapsed realtime of 50,000 ms
                // and a result stamped 40,000,000,000 ns (40,000 ms) give 990,000 ms.
                if (result.getScanRecord() != null) {
                    ScanRecord scanRecord = result.getScanRecord();
                    holder.setName(scanRecord.getDeviceName());
                    holder.setAdvertiseFlags(scanRecord.getAdvertiseFlags());
                    holder.setParcelUuidList(scanRecord.getServiceUuids());
                    // converts the elapsed-realtime scan timestamp to wall-clock milliseconds
                    holder.setTimestampNanos(System.currentTimeMillis() - SystemClock.elapsedRealtime() + result.getTimestampNanos() / 1000000);
                }
                // Each addition replaces the list adapter with a new one over the full list.
                foundDevices.add(holder);
                mAdapter = new DeviceListAdapter(MainActivity.this, foundDevices, true);
                listView.setAdapter(mAdapter);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Error codes other than these four produce no message.
            switch (errorCode) {
                case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                    showToast("Scan failed: already started.");
                    break;
                case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                    showToast("Scan failed: app registration failed.");
                    break;
                case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                    showToast("Scan failed: feature unsupported.");
                    break;
                case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                    showToast("Scan failed: internal error.");
                    break;
            }
        }
    };


    /**
     * Asks the system to make the device discoverable for 300 seconds. onActivityResult acts only
     * on BLUETOOTH_ON_RESULT, so the user's answer here leads to no further step.
     */
    private void handleDiscoverable() {
        if (checkForDeviceOnline()) {
            try {
                Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
                startActivityForResult(discoverableIntent, BLUETOOTH_DISCOVERABLE);
            } catch (ActivityNotFoundException activityNotFoundException) {
                Utility.printError(TAG, "handleDiscoverable " + activityNotFoundException.getMessage(), activityNotFoundException);
                Utility.reportException(TAG, "handleDiscoverable " + (activityNotFoundException.getMessage()), activityNotFoundException);
                Toast.makeText(this, getString(R.string.activity_not_found),
                        Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Utility.printError(TAG, "handleDiscoverable " + (e.getMessage()), e);
                Utility.reportException(TAG, "handleDiscoverable " + (e.getMessage()), e);
            }
        }
    }

    /**
     * Wraps each bonded device in a holder and passes the list to PairedDeviceListActivity. A null
     * or empty bonded set shows a toast instead.
     */
    private void showPairedDevices() {
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices == null || pairedDevices.size() == 0) {
            showToast(getString(R.string.no_pair_devices));
        } else {
            ArrayList<BluetoothDeviceHolder> pairedDeviceList = new ArrayList<>();
            for (BluetoothDevice pairedDevice : pairedDevices) {
                pairedDeviceList.add(new BluetoothDeviceHolder(pairedDevice));
            }
            Intent intent = new Intent(MainActivity.this, PairedDeviceListActivity.class);
            // The list is passed under the key that the receiving activity reads.
            intent.putParcelableArrayListExtra(PairedDeviceListActivity.DEVICES_LIST_KEY, pairedDeviceList);
            startActivity(intent);
        }
    }

    /**
     * Shared check for actions that need an enabled adapter. It shows the offline toast itself, so
     * callers only skip their action when it returns false.
     */
    private boolean checkForDeviceOnline() {
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            showToast(getString(R.string.sdevice_offline));
            return false;
        }
        return true;
    }

    private void showToast(String message) {
        // Uses the application context, so the toast does not depend on this activity's window.
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean isScanningInProgress() {
        return scanningInProgress;
    }

    /**
     * Estimates distance from the ratio of RSSI to tx power: below 1 the ratio is raised to the
     * tenth power, otherwise a fitted power curve is used. For rssi -50 and txPower -59 the ratio
     * is about 0.847, giving about 0.19. For rssi -60 it is about 1.017, giving 0.89976 × 1.138 +
     * 0.111 ≈ 1.13.
     */
    protected double calculateDistance(float txPower, double rssi) {
        // An rssi of 0 means no reading, and TX_POWER_NOT_PRESENT no transmit power, so -1 is
        // returned as "unknown" instead of a computed value.
        if (rssi == 0 || txPower == ScanResult.TX_POWER_NOT_PRESENT) {
            return -1.0; // if we cannot determine distance, return -1.
        }
        double ratio = rssi * 1.0 / txPower;
        if (ratio < 1.0) {
            return Math.pow(ratio, 10);
        } else {
            return (0.89976) * Math.pow(ratio, 7.7095) + 0.111;
        }
    }

    @Override
    public void onPairButtonClick(int position) {
    }

    /**
     * currentVersion is the build's version code (2). A saved version of 0 means nothing has been
     * stored yet, so it is only recorded. With the force-update flag set, the blocking dialog (id
     * 103) shows when the saved version is newer than it or the remote version exceeds it;
     * otherwise the flag is cleared.
     */
    private void checkForFCUpdate() {
        int savedVersion = Utility.getVersion(this);
        int currentVersion = BuildConfig.VERSION_CODE;
        Utility.print(TAG, "currentVersion " + currentVersion + ", savedVersion " + savedVersion + ", versionFromConfig " + ", isFCUPdate " + Utility.isForceUpdate(this));
        if (savedVersion == 0) {
            Utility.setCurrentVersion(this, currentVersion);
        } else {
            if (Utility.isForceUpdate(this)) {
                // For example, with the flag set, saved 3, current 3 and remote 5, the dialog
                // shows because 3 < 5. After an update to current 5, neither test holds, so 5 is
                // stored and the flag cleared.
                if ((savedVersion > currentVersion) || (currentVersion < Utility.getRemoteVersion(this))) {
                    Utility.print(TAG, "setForceUpdate true versionFromConfig " + Utility.getRemoteVersion(this));
                    Utility.setForceUpdate(this, true);
                    isFCDialogVisible = true;
                    Utility.showFragmentDialog(fragmentManager, getString(R.string.update), getString(R.string.update_text), getString(R.string.ok), null, Utility.DIALOG_FC_UPDATE_KEY);
                } else {
                    Utility.setCurrentVersion(this, currentVersion);
                    Utility.setForceUpdate(this, false);
                    Utility.print(TAG, "App has been updated, setForceUpdate false");
                }
            } else {
                Utility.setCurrentVersion(this, currentVersion);
            }
        }
    }

    /**
     * Offers an optional update with Yes and No buttons when the build is older than the remote
     * version, unless the forced dialog is up. A saved version of 0 or an up-to-date build only
     * records the current version.
     */
    private void checkForNormalUpdateDialog() {
        if (!isFCDialogVisible) {
            int savedVersion = Utility.getVersion(this);
            int currentVersion = BuildConfig.VERSION_CODE;
            int versionFromConfig = Utility.getRemoteVersion(this);
            Utility.print(TAG, "checkForNormalUpdateDialog currentVersion " + currentVersion + ", savedVersion " + savedVersion + ", versionFromConfig " + versionFromConfig);
            if (savedVersion == 0) {
                Utility.setCurrentVersion(this, currentVersion);
            } else {
                if (currentVersion < versionFromConfig) {
                    isUpdateDialogVisible = true;
                    Utility.print(TAG, "App needs update, create a dialog");
                    Utility.showFragmentDialog(fragmentManager, getString(R.string.update), getString(R.string.update_soft_text), getString(R.string.yes), getString(R.string.no), Utility.DIALOG_SOFT_UPDATE_KEY);
                } else {
                    Utility.setCurrentVersion(this, currentVersion);
                }
            }
        }
    }

    private void checkForRatingDialog() {
        if (isFCDialogVisible) {
            return;
        }
        // The count is read from Utility on every resume, not only at creation.
        int launches = Utility.increaseNoOfLaunches(Utility.getSharedPreference(this));
        Utility.print(TAG, "checkForRatingDialog launches " + launches + ", FREQUENCY_OF_LAUNCH ");
        // Above 2, only multiples of 4 show anything. For example, 8 shows the rating dialog while
        // fewer than 2 Yes clicks are stored, and 20, a multiple of both 4 and 5, shows the share
        // dialog. A count of 1 shows location help; 2 and 3 show nothing.
        if (launches > 2) {
            if (launches % 4 == 0) {
                if (launches % 5 == 0) {
                    launchRatingDialog(Utility.DIALOG_SHARE_KEY);
                } else if (Utility.getNoOfYesClicked(Utility.getSharedPreference(this)) < 2) {
                    launchRatingDialog(Utility.DIALOG_RATING_KEY);
                }
            }
        } else if (launches == 1) {
            Utility.showFragmentDialog(fragmentManager, getString(R.string.requires_location), getString(R.string.location_help_text), getString(R.string.ok), null, Utility.DIALOG_LOCATION_HELP_KEY);
        }
    }

    private void launchRatingDialog(final int id) {
        // Shows the dialog after 2000 ms, and only if the activity is still visible and no rating
        // or share dialog has appeared since onCreate. Exceptions from showing it are printed, not
        // thrown.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isNewLaunch && isActivityVisible) {
                        Utility.print(TAG, "launchRatingDialog show");
                        isNewLaunch = false;
                        switch (id) {
                            case Utility.DIALOG_RATING_KEY: {
                                Utility.showFragmentDialog(fragmentManager, getString(R.string.rate), getString(R.string.rate_app_message), getString(R.string.yes), getString(R.string.no), id);
                                break;
                            }
                            case Utility.DIALOG_SHARE_KEY: {
                                Utility.showFragmentDialog(fragmentManager, getString(R.string.share_title), getString(R.string.share_button), getString(R.string.yes), getString(R.string.no), id);
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 2000);
    }

    @Override
    public void onPositiveClick(int id) {
        switch (id) {
            case Utility.DIALOG_EXIT_KEY: {
                exitApp();
                break;
            }
            case Utility.DIALOG_RATING_KEY: {
                // A Yes click counts toward the limit of 2 checked in checkForRatingDialog only
                // when the store is opened with a connection.
                if (Utility.isInternetConnected(MainActivity.this)) {
                    Utility.increaseNoOfYesClicked(Utility.getSharedPreference(this));
                    Utility.launchGooglePlayStore(getApplicationContext());
                } else {
                    Utility.showNoInternetToast(this);
                }
                break;
            }
            case Utility.DIALOG_FC_UPDATE_KEY: {
                // Opens the store and closes this activity. On the next resume checkForFCUpdate
                // shows the dialog again while the stored conditions still hold.
                isFCDialogVisible = false;
                Utility.launchGooglePlayStore(getApplicationContext());
                exitApp();
                break;
            }
            case Utility.DIALOG_SHARE_KEY: {
                Utility.shareApp(this);
                break;
            }
        }
    }

    @Override
    public void onNegativeClick(int id) {
    }

    private void toggleProgressBarVisibility(boolean visible) {
        // progressBar is null when onCreate stopped early for lack of an adapter.
        if (progressBar == null) {
            return;
        }
        if (visible) {
            progressBar.setVisibility(View.VISIBLE);
        } else progressBar.setVisibility(View.GONE);
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onBackPressed() {
        // The default back handling already finishes the activity; exitApp also removes the
        // receiver and stops a running LE scan.
        super.onBackPressed();
        exitApp();
    }

    /**
     * Cleans up scanning before finishing; the back key, the exit dialog and the forced-update
     * dialog all lead here.
     */
    private void exitApp() {
        unRegisterReceiver();
        if (leScanningInProgress) {
            scanLeDevice(false);
        }
        finish();
    }
}
