/*
 * Binds a list of BluetoothDeviceHolder rows, each showing name, address, signal and tx strength,
 * service UUIDs and last scan time, plus a button that bonds or unbonds the device. The
 * OnPairButtonClickListener supplies the Context used for inflating, strings, colors, toasts and
 * starting activities. It also reports whether a scan is running, which decides whether tapping a
 * row opens the detail screen. setData and clear change the backing list without calling
 * notifyDataSetChanged.
 */
package com.syritix.bluetoothsdp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.syritix.bluetoothsdp.common.Utility;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Simple adapter for displaying bluetooth devices. Adapter listens to click events from pair button.
 */
public class DeviceListAdapter extends BaseAdapter {

    public static final String TAG = "DeviceListAdapter";
    /**
     * Holds the caller's list object itself, so changes on either side show up in both.
     */
    private List<BluetoothDeviceHolder> mData;
    private OnPairButtonClickListener mListener;
    private LayoutInflater mInflater;
    /**
     * Text loaded once in the constructor; the strength and tx formats each receive one int.
     */
    private String pair, unpair, strength, strength_negative, tx_strength, tx_strength_negative, service_list_uuids_string, no_name, updated;
    /**
     * When true, getView makes the strength view visible and shows tx strength unless tx power is
     * -1; when false, those visibilities are left as they are.
     */
    private boolean showStrength = false;

    public DeviceListAdapter(OnPairButtonClickListener mListener) {

        this(mListener, null);
    }

    public DeviceListAdapter(OnPairButtonClickListener mListener, List<BluetoothDeviceHolder> mData) {

        this(mListener, mData, false);
    }

    /**
     * Default constructor. Pass initial data list (can be null) and click listener.
     *
     * @param listener for pair/unpair events
     * @param data     device list, can be null
     */
    public DeviceListAdapter(OnPairButtonClickListener listener, List<BluetoothDeviceHolder> data, boolean showStrength) {
        // The listener must be non-null, since its context is used immediately for the inflater
        // and every string.
        this.mListener = listener;
        mInflater = LayoutInflater.from(mListener.getContext());
        pair = this.mListener.getContext().getString(R.string.pair);
        unpair = this.mListener.getContext().getString(R.string.unpair);
        strength = this.mListener.getContext().getString(R.string.strength);
        strength_negative = this.mListener.getContext().getString(R.string.strength_negative);
        tx_strength = this.mListener.getContext().getString(R.string.tx_strength);
        tx_strength_negative = this.mListener.getContext().getString(R.string.tx_strength_negative);
        service_list_uuids_string = this.mListener.getContext().getString(R.string.service_list_uuids);
        no_name = this.mListener.getContext().getString(R.string.no_name);
        updated = this.mListener.getContext().getString(R.string.updated);
        // May be null; getCount then reports 0.
        mData = data;
        this.showStrength = showStrength;
    }

    /**
     * Replace old data with new one.
     *
     * @param data new data
     */
    public void setData(List<BluetoothDeviceHolder> data) {

        this.mData = data;
    }

    public void clear() {
        // Empties the caller's list in place rather than dropping the reference.
        if (mData != null) mData.clear();
    }

    @Override
    public int getCount() {

        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {

        return null;
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (mData != null && mData.size() >= position) {
            ViewHolder holder;

            // Inflates only when no recycled view is passed; the ViewHolder kept in the tag lets
            // recycled rows skip findViewById.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_device, null);
                holder = new ViewHolder();
                holder.nameTv = (TextView) convertView.findViewById(R.id.tv_name);
                holder.addressTv = (TextView) convertView.findViewById(R.id.tv_address);
                holder.pairBtn = (Button) convertView.findViewById(R.id.btn_pair);
                holder.strength = (TextView) convertView.findViewById(R.id.tv_strength);
                holder.tx_strength = (TextView) convertView.findViewById(R.id.tx_strength);
                holder.date = (TextView) convertView.findViewById(R.id.date);
                holder.tv_uuid_list = (TextView) convertView.findViewById(R.id.tv_uuid_list);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                final BluetoothDeviceHolder btHolder = mData.get(position);
                final BluetoothDevice device = btHolder.getBluetoothDevice();
                // A negative rssi picks the negative format with the absolute value, e.g. -70
                // formats 70 into strength_negative; 0 and above use strength.
                if (btHolder.getRssi() < 0) {
                    holder.strength.setText(String.format(strength_negative, btHolder.getPositiveRssi()));
                } else {
                    holder.strength.setText(String.format(strength, btHolder.getPositiveRssi()));
                }

                // Failures in the tx and UUID block are reported, and the rest of the row still
                // binds.
                try {
                    if (btHolder.getTxPower() < 0) {
                        holder.tx_strength.setText(String.format(tx_strength_negative, btHolder.getPositiveTX()));
                    } else {
                        holder.tx_strength.setText(String.format(tx_strength, btHolder.getPositiveTX()));
                    }
                    if (btHolder.getParcelUuidList() != null && btHolder.getParcelUuidList().size() > 0) {
                        holder.tv_uuid_list.setVisibility(View.VISIBLE);
                        // Starts with the header text and puts each UUID on its own line, e.g. two
                        // UUIDs give header, u1, newline, u2 after the final line break is
                        // dropped.
                        StringBuilder builder = new StringBuilder(service_list_uuids_string);
                        for (ParcelUuid uuid : btHolder.getParcelUuidList()) {
                            builder.append(uuid.toString()).append("\n");
                        }
                        // drop the trailing line break
                        String uuidList = builder.substring(0, builder.length() - 1);
                        holder.tv_uuid_list.setText(uuidList);
                    } else {
                        holder.tv_uuid_list.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    Utility.reportException(TAG, "error in getView " + ex.getMessage(), ex);
                }
                if (showStrength) {
                    holder.strength.setVisibility(View.VISIBLE);
                    if (btHolder.getTxPower() != -1) {
                        holder.tx_strength.setVisibility(View.VISIBLE);
                    } else {
                        holder.tx_strength.setVisibility(View.GONE);
                    }
                }
                // Hidden while no scan time is known; otherwise the updated label is joined with
                // the formatted time.
                if (btHolder.getTimestampNanos() != -1) {
                    holder.date.setVisibility(View.VISIBLE);
                    holder.date.setText(updated.concat(btHolder.getLastScannedTime()));
                } else {
                    holder.date.setVisibility(View.GONE);
                }
                // Prefers the live device name, then the holder's stored name, then the no-name
                // text.
                String deviceName = device.getName();
                if (TextUtils.isEmpty(deviceName)
                        && !TextUtils.isEmpty(btHolder.getName())) {
                    deviceName = btHolder.getName();
                }
                if (TextUtils.isEmpty(deviceName)) {
                    deviceName = no_name;
                }

                holder.nameTv.setText(deviceName);
                holder.addressTv.setText(device.getAddress());
                // Bonded devices show the unpair label in green; others show pair in the app text
                // color.
                holder.pairBtn.setText(device.getBondState() == BluetoothDevice.BOND_BONDED ? unpair : pair);
                holder.pairBtn.setTextColor(device.getBondState() == BluetoothDevice.BOND_BONDED ?
                        mListener.getContext().getResources().getColor(android.R.color.holo_green_dark) :
                        mListener.getContext().getResources().getColor(R.color.color_text));
                // A new listener is set on every bind and captures this row's device, so recycled
                // views act on the current device.
                holder.pairBtn.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (mData != null && mData.size() >= position) {
                                    try {

                                        // Bond state is read again at click time, so the action
                                        // follows the state at the moment of the tap, not the
                                        // state at bind time.
                                        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                                            unpairDevice(device);
                                        } else {
                                            pairDevice(device);
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        Utility.reportException(TAG, "holder.pairBtn onClick", ex);
                                    }
                                }
                            }
                        });
                // Opens the detail screen for this holder unless a scan is running, in which case
                // a toast is shown instead.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!mListener.isScanningInProgress()) {
                            if (btHolder != null) {
                                mListener.getContext().startActivity(DeviceUUIDDetailActivity.getDeviceUUIDDetailActivityIntent(mListener.getContext(), btHolder));
                            }
                        } else {
                            Toast.makeText(mListener.getContext(), mListener.getContext().getString(R.string.scanning_progress), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } catch (Exception ex) {
                // Binding errors are logged and reported, and convertView is still returned,
                // possibly only partly filled.
                Utility.printError(TAG, "getView " + ex.getMessage(), ex);
                Utility.reportException(TAG, "getView " + ex.getMessage(), ex);
            }

            return convertView;
        }
        return convertView;
    }

    /**
     * Caches the row's child views so they are looked up only once per inflated view.
     */
    static class ViewHolder {

        TextView nameTv;
        TextView addressTv;
        TextView pairBtn;
        TextView strength;
        TextView tx_strength;
        TextView date;
        TextView tv_uuid_list;
    }

    /**
     * Calls createBond through reflection with no arguments and ignores its result; failures are
     * reported, not thrown.
     */
    private void pairDevice(BluetoothDevice device) {

        try {

            Method method = device.getClass().getMethod("createBond", (Class[]) null);
            method.invoke(device, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
            Utility.reportException(TAG, "pairDevice", e);
        }
    }

    /**
     * Same as pairDevice, but calls removeBond.
     */
    private void unpairDevice(BluetoothDevice device) {

        try {

            Method method = device.getClass().getMethod("removeBond", (Class[]) null);
            method.invoke(device, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
            Utility.reportException(TAG, "unpairDevice", e);
        }
    }

    /**
     * getContext serves inflation, string loading, colors, toasts and activity starts;
     * isScanningInProgress gates row taps.
     */
    public interface OnPairButtonClickListener {

        Context getContext();

        boolean isScanningInProgress();

        void onPairButtonClick(int position);
    }
}
