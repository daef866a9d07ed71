/*
 * Backs the service UUID list of the device detail screen, one ParcelUuid per row.
 */
package com.syritix.bluetoothsdp;

import android.content.Context;
import android.os.ParcelUuid;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Lists the service UUIDs of a device, one per row. The list is kept by reference, so UUIDs merged
 * into it later show after notifyDataSetChanged.
 */
public class DeviceUUIDAdapter extends ArrayAdapter<ParcelUuid> {

    public DeviceUUIDAdapter(Context context, List<ParcelUuid> uuids) {

        // The platform's one-line layout is a single TextView, which ArrayAdapter fills with each
        // item's toString, here the UUID's text form.
        super(context, android.R.layout.simple_list_item_1, uuids);
    }
}
