/*
 * Lists Bluetooth devices passed in as a parcelable list and lets the user pair or unpair each one
 * from its row button. DeviceListAdapter calls back into onPairButtonClick, which calls createBond
 * or removeBond by reflection, depending on the device's current bond state. While the screen is
 * resumed, mPairReceiver listens for ACTION_BOND_STATE_CHANGED, shows a toast for completed pair
 * and unpair changes and redraws the rows. A missing intent, missing extras or missing list makes
 * onCreate show an error toast and finish.
 */
package com.syritix.bluetoothsdp;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.syritix.bluetoothsdp.common.Utility;

import java.lang.reflect.Method;
import java.util.List;

public class PairedDeviceListActivity extends AppCompatActivity implements DeviceListAdapter.OnPairButtonClickListener {

    public static final String TAG = "PairedDeviceListActivity";
    /**
     * Extra key for the ArrayList of BluetoothDeviceHolder read in onCreate.
     */
    public static final String DEVICES_LIST_KEY = "device.list";

    private List<BluetoothDeviceHolder> mDeviceList;
    private DeviceListAdapter mAdapter;
    private ListView mListView;
    private boolean receiverRegistered;

    private AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paired_devices);
        setupToolBar(getString(R.string.text_list_devices));

        Intent intent = getIntent();
        if(intent != null){
            if(intent.getExtras() != null){
                // Returns null when the key is absent, which takes the inner error branch.
                mDeviceList = getIntent().getExtras().getParcelableArrayList(DEVICES_LIST_KEY);
                if(mDeviceList != null){
                    mListView = (ListView) findViewById(R.id.lv_paired);
                    // The adapter receives this activity as its OnPairButtonClickListener, so row
                    // button presses come back to onPairButtonClick.
                    mAdapter = new DeviceListAdapter(this);
                    mAdapter.setData(mDeviceList);
                    mListView.setAdapter(mAdapter);
                    adView = (AdView)findViewById(R.id.ad_view);
                    Utility.loadBannerAd(this,adView);
                    boolean isInterstitialIdEnable = FirebaseRemoteConfig.getInstance().getBoolean(
                            Utility.FCM_KEY_SHOW_ADV_PAIRED_DEVICE_LIST_ACTIVITY);
                    if(isInterstitialIdEnable) {
                        ((MyApplication) getApplication()).showInterstitial();
                    }
                } else {
                    Utility.showToas(this,getString(R.string.ops_something_wrong));
                    exit();
                }
            } else {
                Utility.showToas(this,getString(R.string.ops_something_wrong));
                exit();
            }
        } else {
            Utility.showToas(this,getString(R.string.ops_something_wrong));
            exit();
        }
    }

    private void setupToolBar(String title){
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showToast(String message){
        Toast.makeText(this.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Looks up the no-argument createBond method by name and calls it; the call only starts
     * bonding, and the outcome arrives later through mPairReceiver. Lookup or invocation failures
     * are caught and reported.
     */
    private void pairDevice(BluetoothDevice device) {
        try {
            Method method = device.getClass().getMethod("createBond", (Class[]) null);
            method.invoke(device, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
            Utility.reportException(TAG,"pairDevice" + e.getMessage(), e);
        }
    }

    /**
     * Same reflective pattern as pairDevice, using removeBond; success shows up as a BOND_BONDED
     * to BOND_NONE broadcast.
     */
    private void unpairDevice(BluetoothDevice device) {
        try {
            Method method = device.getClass().getMethod("removeBond", (Class[]) null);
            method.invoke(device, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
            Utility.reportException(TAG,"unpairDevice" + e.getMessage(), e);
        }
    }

    private final BroadcastReceiver mPairReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // A missing extra falls back to ERROR, which matches neither toast branch below.
                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                final int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                // Only bonding to bonded and bonded to none get a toast; for example, bonding to
                // none after a failed pairing only redraws the rows.
                if (state == BluetoothDevice.BOND_BONDED && prevState == BluetoothDevice.BOND_BONDING) {
                    showToast(getString(R.string.paired));
                } else if (state == BluetoothDevice.BOND_NONE && prevState == BluetoothDevice.BOND_BONDED){
                    showToast(getString(R.string.unpaired));
                }
                // Redraws on every bond change so each row re-reads its device's current state.
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onPairButtonClick(int position) {
        try {
            // Position indexes mDeviceList; an out-of-range index throws and is reported together
            // with that position.
            BluetoothDevice device = mDeviceList.get(position).getBluetoothDevice();
            // Only a bonded device is unpaired; BOND_NONE and BOND_BONDING both go to pairDevice.
            if(device.getBondState() == BluetoothDevice.BOND_BONDED) {
                unpairDevice(device);
            } else {
                showToast(getString(R.string.pairing));
                pairDevice(device);
            }
        } catch (Exception ex) {
            Utility.reportException(TAG,"onPairButtonClick " + position, ex);
        }
    }

    @Override
    public Context getContext() {
        // Gives the adapter this activity as its context.
        return PairedDeviceListActivity.this;
    }

    @Override
    public boolean isScanningInProgress() {
        // Always reports that no scan is in progress, since this screen starts none.
        return  false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Registered only while resumed, so bond changes made while the screen is paused
            // trigger no redraw.
            registerReceiver(mPairReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        } catch (Exception ex) {
            Utility.reportException(TAG,"registerReceiver " + ex.getMessage(), ex);
        }
        receiverRegistered = true;

    }

    @Override
    protected void onPause() {
        super.onPause();
        unRegisterReceiver();
    }


    private void unRegisterReceiver() {
        // On onCreate's error paths onResume has not run, so the flag is false and nothing is
        // unregistered.
        if(receiverRegistered) {
            unregisterReceiver(mPairReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ((MyApplication) getApplication()).showInterstitial();
        // super.onBackPressed already finishes the activity; exit then unregisters the receiver if
        // it is still registered.
        exit();
    }

    private void exit(){
        unRegisterReceiver();
        finish();
    }


}
