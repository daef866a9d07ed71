/*
 * Starts the app under Robolectric the way the home screen would and prints a text dump of the
 * first screen and of any dialog it shows. The activity to start is read from the manifest at run
 * time, so it follows whichever activity the manifest marks as launcher. The views are then walked
 * recursively from the window's decor view.
 */
package com.syritix.bluetoothsdp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, not a test: Robolectric plays Android, makes the manifest's application, and
 * this launches the launcher activity as a tap on the app icon does, then prints what the screen
 * shows. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // Loads the class named by the manifest entry; asSubclass throws ClassCastException if it
        // is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start and resume until visible, so its views
        // exist before anything is printed.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs only tasks already due on the paused main looper; work posted with a delay stays
        // queued and will not appear in the dump.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Application " + application.getClass().getName() + ", package " + application.getPackageName());
        System.out.println("Screen " + launcher.getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView());
        // The cast assumes the launcher extends FragmentActivity, otherwise it throws
        // ClassCastException; only support-library fragments are searched.
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            // A dialog fragment without a view has nothing to print, so the null check skips it.
            if (fragment instanceof DialogFragment && fragment.getView() != null) {
                System.out.println("Dialog:");
                print(fragment.getView());
            }
        }
    }

    /** Prints the text of each visible view. */
    private static void print(View view) {
        // A view that is invisible or gone hides its whole subtree, so the walk stops here rather
        // than printing hidden children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and switches extend TextView, so their labels print too; empty texts are left
        // out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
