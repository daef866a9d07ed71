/*
 * Wraps one Bluetooth device with its scan data: name, signal strength, LE flag, advertising
 * values, tx power, distance, service UUIDs and scan timestamp. Being Parcelable lets Android
 * write it to a Parcel and rebuild it. Equality and hash codes depend only on the wrapped device's
 * address, so holders for the same device match in lists and hash sets whatever their other fields
 * hold. Fields left unset by a scan keep -1 or null, and readers test for those values.
 */
package com.syritix.bluetoothsdp;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.text.TextUtils;

import com.syritix.bluetoothsdp.common.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class BluetoothDeviceHolder implements Parcelable {

    /**
     * Log tag passed to every Utility report and print call in this class.
     */
    private String TAG = "BluetoothDeviceHolder";
    private BluetoothDevice bluetoothDevice;
    private String name;
    private int rssi;
    private boolean le;
    private int advertisingInterval;
    private int advertisingSid;
    /**
     * -1 is the unset value; the adapter hides the tx strength view for it when strengths are
     * shown.
     */
    private int txPower = -1;
    /**
     * Starts at -1 and changes only through setDistance or a parcel read.
     */
    private double distance = -1;
    private int advertiseFlags;
    /**
     * Stays null until setParcelUuidList or a parcel read fills it, so readers must check for
     * null, as the adapter does.
     */
    private List<ParcelUuid> parcelUuidList;
    /**
     * -1 means no scan time is known; getLastScannedTime and the adapter both test for it.
     */
    private long timestampNanos = -1;

    /**
     * Leaves name null, unlike the rssi constructor, and every other field at its declared
     * default.
     */
    public BluetoothDeviceHolder() {

    }

    public BluetoothDeviceHolder(BluetoothDevice bluetoothDevice) {

        this.bluetoothDevice = bluetoothDevice;
    }

    /**
     * The device must be non-null because its name is read at once; a null or empty name is stored
     * as "".
     */
    public BluetoothDeviceHolder(BluetoothDevice bluetoothDevice, int rssi) {

        this.bluetoothDevice = bluetoothDevice;
        this.rssi = rssi;
        this.name = bluetoothDevice.getName();
        if (TextUtils.isEmpty(name)) {
            name = "";
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving a field on one
     * side only shifts every later read.
     */
    protected BluetoothDeviceHolder(Parcel in) {

        this.bluetoothDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
        this.name = in.readString();
        this.rssi = in.readInt();
        this.le = in.readInt() == 1;
        this.advertisingInterval = in.readInt();
        this.advertisingSid = in.readInt();
        this.txPower = in.readInt();
        this.distance = in.readDouble();
        this.advertiseFlags = in.readInt();
        this.timestampNanos = in.readLong();
        // A failure here is reported instead of thrown, so the holder is still built with
        // parcelUuidList left null.
        try {
            this.parcelUuidList = in.readArrayList(ParcelUuid.class.getClassLoader());
        } catch (Exception ex) {
            Utility.reportException(TAG, "error during de parcel " + ex.getMessage(), ex);
        }
    }

    public static final Creator<BluetoothDeviceHolder> CREATOR = new Creator<BluetoothDeviceHolder>() {
        @Override
        public BluetoothDeviceHolder createFromParcel(Parcel in) {

            return new BluetoothDeviceHolder(in);
        }

        @Override
        public BluetoothDeviceHolder[] newArray(int size) {

            return new BluetoothDeviceHolder[size];
        }
    };

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // This order is the layout the Parcel constructor reads back; keep the two in step.
        dest.writeParcelable(bluetoothDevice, flags);
        dest.writeString(name);
        dest.writeInt(rssi);
        dest.writeInt(le ? 1 : 0);
        dest.writeInt(advertisingInterval);
        dest.writeInt(advertisingSid);
        dest.writeInt(txPower);
        dest.writeDouble(distance);
        dest.writeInt(advertiseFlags);
        dest.writeLong(timestampNanos);
        dest.writeList(parcelUuidList);
    }

    public BluetoothDevice getBluetoothDevice() {

        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {

        this.bluetoothDevice = bluetoothDevice;
    }

    public String getName() {

        return name;
    }

    /**
     * Like the rssi constructor, null and "" both become "", so this setter never stores null.
     */
    public void setName(String name) {

        if (TextUtils.isEmpty(name)) {
            this.name = "";
        } else {
            this.name = name;
        }
    }

    public int getRssi() {

        return rssi;
    }

    /**
     * Drops the sign for display, e.g. rssi -67 gives 67; the adapter chooses the negative format
     * from getRssi.
     */
    public int getPositiveRssi() {

        return Math.abs(rssi);
    }

    public int getPositiveTX() {

        return Math.abs(txPower);
    }


    public void setRssi(int rssi) {

        this.rssi = rssi;
    }

    public boolean isLe() {

        return le;
    }

    public void setLe(boolean le) {

        this.le = le;
    }

    public int getAdvertisingInterval() {

        return advertisingInterval;
    }

    public void setAdvertisingInterval(int advertisingInterval) {

        this.advertisingInterval = advertisingInterval;
    }

    public int getAdvertisingSid() {

        return advertisingSid;
    }

    public void setAdvertisingSid(int advertisingSid) {

        this.advertisingSid = advertisingSid;
    }

    public int getTxPower() {

        return txPower;
    }

    public void setTxPower(int txPower) {

        this.txPower = txPower;
    }

    public double getDistance() {

        return distance;
    }

    public void setDistance(double distance) {

        this.distance = distance;
    }

    public int getAdvertiseFlags() {

        return advertiseFlags;
    }

    public void setAdvertiseFlags(int advertiseFlags) {

        this.advertiseFlags = advertiseFlags;
    }

    public List<ParcelUuid> getParcelUuidList() {

        return parcelUuidList;
    }

    /**
     * A null argument is replaced by a new empty list, so after this call the getter never returns
     * null.
     */
    public void setParcelUuidList(List<ParcelUuid> parcelUuidList) {

        if (parcelUuidList == null) {
            this.parcelUuidList = new ArrayList<>();
        } else {
            this.parcelUuidList = parcelUuidList;
        }
    }

    public long getTimestampNanos() {

        return timestampNanos;
    }

    public void setTimestampNanos(long timestampNanos) {

        this.timestampNanos = timestampNanos;
    }

    /**
     * Returns "UNKNOWN" while the timestamp is -1; otherwise hands the stored value to Date, which
     * reads it as milliseconds since the epoch, and formats it with a new SimpleDateFormat per
     * call.
     */
    public String getLastScannedTime() {
        if (timestampNanos != -1) {
            Date date = new Date(timestampNanos);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd : HH-mm-ss.SSS");
            return simpleDateFormat.format(date);
        } else {
            return "UNKNOWN";
        }
    }

    /**
     * Returns a hash code value for the object. This method is
     * supported for the benefit of hash tables such as those provided by
     * HashMap
     *
     * @return a hash code value for this object, from the device address that equals compares.
     * @see Object#equals(Object)
     */
    @Override
    public int hashCode() {

        // Consistent with equals, which also compares only addresses; a holder without a device
        // hashes to 0.
        return bluetoothDevice != null ? Objects.hashCode(bluetoothDevice.getAddress()) : 0;
    }

    @Override
    public boolean equals(Object obj) {

        // The identity check comes first, so a holder with a null device still equals itself.
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof BluetoothDeviceHolder)) {
            return false;
        }
        BluetoothDeviceHolder bluetoothDeviceHolder = (BluetoothDeviceHolder) obj;
        // A null device on either side makes two distinct holders unequal, even when both lack a
        // device.
        if (bluetoothDeviceHolder.bluetoothDevice == null || bluetoothDevice == null) {
            return false;
        }
        String otherAddress = bluetoothDeviceHolder.getBluetoothDevice().getAddress();
        // Logs on every comparison, including those made by list and set lookups.
        Utility.print(TAG, "address " + otherAddress + ", bluetoothDevice " + bluetoothDevice.getName() + ", add " + bluetoothDevice.getAddress());
        // Empty addresses never match, and the comparison is case-sensitive string equality.
        if (!TextUtils.isEmpty(otherAddress) && !TextUtils.isEmpty(bluetoothDevice.getAddress())
                && otherAddress.equals(bluetoothDevice.getAddress())) {
            return true;
        }
        return false;
    }
}
