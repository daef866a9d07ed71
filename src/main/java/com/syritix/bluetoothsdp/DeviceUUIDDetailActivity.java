/*
 * Shows one Bluetooth device's name, address, bond state, type and known service UUIDs, then asks
 * the device for fresh UUIDs over SDP while the screen is visible. The BluetoothDeviceHolder
 * arrives as a parcelable extra built by getDeviceUUIDDetailActivityIntent, and onCreate seeds
 * parcelUuidList from it. onResume registers uuidsReceiver and then starts fetchUuidsWithSdp. Each
 * ACTION_UUID broadcast merges new UUIDs into the same list, stores it on the holder and refreshes
 * the rows through setAdapter. setAdapter only touches the list view while activityVisible is
 * true, and receiverRegistered keeps each register call paired with one unregister call.
 */
package com.syritix.bluetoothsdp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.syritix.bluetoothsdp.common.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to show the bluetooth device details and uuid
 */
public class DeviceUUIDDetailActivity extends AppCompatActivity {

    public static final String TAG = "DeviceUUIDDetailActivity";

    /**
     * Extra key for the holder parcel; getDeviceUUIDDetailActivityIntent writes it and onCreate
     * reads it back with getParcelableExtra, so both must use this same constant.
     */
    public static final String DEVICE_KEY = "device_key";

    private TextView uuidsText;
    private ListView listView;
    private DeviceUUIDAdapter mAdapter;
    private ParcelUuid[] uuids;
    /**
     * Backing list handed to DeviceUUIDAdapter; entries are only appended, contains checks skip
     * duplicates, and the adapter is notified in place rather than rebuilt, so this reference must
     * stay the same object.
     */
    private List<ParcelUuid> parcelUuidList = new ArrayList<>();
    private BluetoothDeviceHolder btHolder;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set in onResume and cleared in onPause; setAdapter does nothing while it is false.
     */
    private boolean activityVisible;
    /**
     * Lets unRegisterReceiver call unregisterReceiver only for a live registration, since
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private boolean receiverRegistered;

    private AdView adView;


    public static Intent getDeviceUUIDDetailActivityIntent(final Context context, BluetoothDeviceHolder btHolder){
        Intent intent = new Intent(context, DeviceUUIDDetailActivity.class);
        intent.putExtra(DEVICE_KEY,btHolder);
        return intent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_uuid_detail);
        setupToolBar(getString(R.string.device_details));
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // A missing extra gives null, which takes the else branch below that reports, toasts and
        // finishes.
        btHolder = getIntent().getParcelableExtra(DEVICE_KEY);

        if(btHolder != null) {
            String name = btHolder.getBluetoothDevice().getName();
            // Prefers the live device name and falls back to the holder's stored name; for
            // example, a null device name with a stored name of "Speaker" shows "Speaker", and if
            // both are empty the label shows no_name and the toast shows the address.
            if(TextUtils.isEmpty(name) && !TextUtils.isEmpty(btHolder.getName())) {
                name = btHolder.getName();
            }
            String address = btHolder.getBluetoothDevice().getAddress();
            // Shown as the raw integer constant, for example 12 for BOND_BONDED, 11 for
            // BOND_BONDING and 10 for BOND_NONE.
            String bondedStaate = String.valueOf(btHolder.getBluetoothDevice().getBondState());

            if (mBluetoothAdapter.isEnabled())
                showToast(getString(R.string.discovering_profiles) + " " +
                          (TextUtils.isEmpty(name) ? address : name));

            Utility.print(TAG,"name " + name + ", address " + address + ", bondedState " + bondedStaate);

            // Copies UUIDs already found earlier so the list has content before the new SDP reply
            // arrives.
            if(btHolder.getParcelUuidList() != null)
                parcelUuidList.addAll(btHolder.getParcelUuidList());

            if(uuids != null)
                Utility.print(TAG,"uuids are " + uuids.length);
            else
                Utility.print(TAG,"uuids are null");

            listView = (ListView) findViewById(R.id.listView1);

            TextView deviceNameText = (TextView) findViewById(R.id.device_name);
            deviceNameText.setText(getString(R.string.device_name) + (TextUtils.isEmpty(name) ? getString(R.string.no_name) : name));

            TextView deviceAddressetText = (TextView) findViewById(R.id.device_address);
            deviceAddressetText.setText(getString(R.string.device_mac)+ (TextUtils.isEmpty(address) ? "N/A" : address));

            TextView deviceBondedText = (TextView) findViewById(R.id.device_bonded);
            deviceBondedText.setText("Device BondedState - "+ bondedStaate);

            int type = btHolder.getBluetoothDevice().getType();
            // DEVICE_TYPE_UNKNOWN is 0, so classic (1), LE (2) and dual (3) devices show their
            // number, while unknown devices keep the view as the layout defines it.
            if (type > BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
                ((TextView) findViewById(R.id.device_type)).setText("Type - " + String.valueOf(type));
                ((TextView) findViewById(R.id.device_type)).setVisibility(View.VISIBLE);
            }

            uuidsText = ((TextView) findViewById(R.id.device_uuids));
            if (uuids != null) {
                Utility.print(TAG,"uuids after invoke " + uuids.length);
                for(ParcelUuid uuidF: uuids) {
                    // ParcelUuid equality compares the wrapped UUID, so contains removes
                    // duplicates by value, not by instance.
                    if(!parcelUuidList.contains(uuidF))
                        parcelUuidList.add(uuidF);
                }
            }

            // onResume has not run yet, so activityVisible is false and this builds no adapter;
            // onResume shows the cached UUIDs.
            if(parcelUuidList.size() > 0){
                setAdapter();
            }

            adView = (AdView) findViewById(R.id.ad_view);
            Utility.loadBannerAd(this,adView);

            // A remote config flag gates the interstitial; showInterstitial then applies its own
            // loaded and launch-count checks.
            boolean isInterstitialIdEnable = FirebaseRemoteConfig.getInstance().getBoolean(
                    Utility.FCM_KEY_SHOW_ADV_DEVICE_UUID_DETAIL_ACTIVITY);
            if(isInterstitialIdEnable) {
                ((MyApplication) getApplication()).showInterstitial();
            }

        } else {
            // The NullPointerException is created only to carry a stack trace into the report;
            // nothing was thrown.
            Utility.reportException(TAG,"onCreate btHolder is null", new NullPointerException());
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
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_share, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Share breaks out of the switch instead of returning, so the super call still runs for
        // it.
        switch (id){
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_share:
                Utility.shareScanData(this,btHolder);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityVisible = true;
        // Cached UUIDs are shown first, then the receiver is registered, which also starts a new
        // SDP fetch each time the screen resumes.
        setAdapter();
        registerReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // After unregistering, UUID broadcasts that arrive while paused are not delivered here;
        // the next onResume starts a new fetch.
        activityVisible= false;
        unRegisterReceiver();
    }

    private void setAdapter(){
        // For example, the first onResume with 3 cached UUIDs creates the adapter; later
        // broadcasts reuse it and only call notifyDataSetChanged, because the adapter holds the
        // same list object.
        if(parcelUuidList.size() > 0 && activityVisible) {
            if(mAdapter == null) {
                mAdapter = new DeviceUUIDAdapter(this,parcelUuidList);
                listView.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }

            if(uuidsText != null)
                uuidsText.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(String message){
        // Uses the application context so the toast can outlive this activity if it finishes.
        Toast.makeText(this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    private void registerReceiver() {
        if(!receiverRegistered && btHolder != null) {
            try {
                final IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(BluetoothDevice.ACTION_UUID);
                registerReceiver(uuidsReceiver,intentFilter);
                // The flag is set before the fetch; fetchUuidsWithSdp returns at once, and its
                // result arrives later as an ACTION_UUID broadcast to uuidsReceiver.
                receiverRegistered = true;
                //Update uuids
                btHolder.getBluetoothDevice().fetchUuidsWithSdp();
            } catch (Exception ex) {
                Utility.reportException(TAG,"registerReceiver " + ex.getMessage(), ex);
            }
        } else {
            Utility.reportException(TAG,"registerReceiver btHolder is null", new NullPointerException());
        }
    }

    private void unRegisterReceiver() {
        if(uuidsReceiver != null && receiverRegistered ) {
            unregisterReceiver(uuidsReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Runs on the main thread, so it can change parcelUuidList and the adapter without locking.
     */
    private final BroadcastReceiver uuidsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                final String action = intent.getAction();
                if (BluetoothDevice.ACTION_UUID.equals(action)) {
                    final Parcelable[] uuidExtra = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);

                    // A null UUID array leaves the list unchanged, but the completion toast and
                    // the refresh still run.
                    if (uuidExtra != null) {
                        Utility.print(TAG,"uuidExtra size " + uuidExtra.length);
                        for (Parcelable uuid : uuidExtra) {
                            if (!parcelUuidList.contains(uuid)) {
                                parcelUuidList.add((ParcelUuid)uuid);
                                Utility.print(TAG,"uuidExtra found " + uuid.toString());
                            }
                        }
                    } else {
                        Utility.print(TAG,"uuidExtra is still null");
                    }
                    // With Bluetooth on, the toast reports the merged total, for example 5 when 3
                    // cached and 2 new UUIDs are present.
                    if (mBluetoothAdapter.isEnabled()) {
                        showToast(String.format(getString(R.string.discovering_profiles_complete),parcelUuidList.size()));
                        // Stores the merged list on the holder, so the share menu action receives
                        // the holder with the current UUIDs.
                        btHolder.setParcelUuidList(parcelUuidList);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                Utility.reportException(TAG,"BroadcastReceiver uuidsReceiver " + e.getMessage(), e);
            }

            // Runs outside the try, so UUIDs merged before an exception are still shown.
            setAdapter();
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ((MyApplication) getApplication()).showInterstitial();
        exit();
    }

    /**
     * Unregisters before finishing; on onCreate's error path onResume has not run yet, so
     * receiverRegistered is false and this step does nothing.
     */
    private void exit(){
        unRegisterReceiver();
        finish();
    }

}
