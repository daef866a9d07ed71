package com.syritix.bluetoothsdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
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
}
