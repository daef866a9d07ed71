/*
 * Static helpers shared across the app, most of them backed by the private preference file
 * "bluetooth_pref". They keep launch and rating counters, stored versions, a force-update flag and
 * a short share URL with the time it was saved. They also open AlertDialogFragment, launch the
 * Play Store with a web fallback, and build share intents from the stored URL plus Bluetooth
 * device details. A banner ad is loaded only when a network is available, and errors go to Logcat
 * and Crashlytics and events to Firebase Analytics.
 */
package com.syritix.bluetoothsdp.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.syritix.bluetoothsdp.BluetoothDeviceHolder;
import com.syritix.bluetoothsdp.R;

public class Utility {

    private static final String TAG = "Utility";
    /**
     * While false, print writes nothing; printError always logs.
     */
    public static final boolean DEBUG = false;


    /**
     * The preference file name and its keys; renaming a key loses values already stored under the
     * old name.
     */
    public static final String SHARED_PREFERENCE_NAME = "bluetooth_pref";
    public static final String SHARED_PREFERENCE_KEY_VERSION = "version";
    public static final String SHARED_PREFERENCE_KEY_REMOTE_VERSION = "remote_version";
    public static final String SHARED_PREFERENCE_KEY_NUM_OF_LAUNCH = "launches";
    public static final String SHARED_PREFERENCE_KEY_NUM_OF_RATING_CLICK = "rating_yes";
    public static final String SHARED_PREFERENCE_KEY_FC_UPDATE = "force_update";
    public static final String SHARED_PREFERENCE_KEY_FCUPDATE_VERSION = "fcupdate_version";
    public static final String SHARED_PREFERENCE_SHORT_URL = "short_url";
    public static final String SHARED_PREFERENCE_SHORT_URL_TIME = "short_url_time";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000, which fits in an int before it is widened to long.
     */
    public static final long MIL_IN_DAY = 24 * 60 * 60 * 1000;
    public static final String GOOGLE_PLAY_STORE_LINK = "http://play.google.com/store/apps/details?id=";
    /**
     * Argument keys that AlertDialogFragment writes in getAlertDialogFragment and reads back in
     * setDataOnView.
     */
    public static final String TITLE_KEY = "title";
    public static final String BODY_KEY = "body";
    public static final String POSITIVE_BUTTON_KEY = "positive";
    public static final String NEGATIVE_BUTTON_KEY = "negative";
    public static final String DIALOG_ID_KEY = "id";

    /**
     * Dialog ids passed back to AlertDialogClickListener; 101 is the only one AlertDialogFragment
     * leaves cancelable.
     */
    public static final int DIALOG_EXIT_KEY = 101;
    public static final int DIALOG_RATING_KEY = 102;
    public static final int DIALOG_FC_UPDATE_KEY = 103;
    public static final int DIALOG_SHARE_KEY = 110;
    public static final int DIALOG_SOFT_UPDATE_KEY = 114;
    public static final int DIALOG_LOCATION_HELP_KEY = 120;

    public static final String FCM_KEY_FORCE_UPDATE = "fcupdate";
    public static final String FCM_KEY_FORCE_UPDATE_VERSION = "fcupdate_version";
    public static final String FCM_KEY_SHORT_URL = "short_url";
    public static final String FCM_KEY_SHOW_ADV_DEVICE_UUID_DETAIL_ACTIVITY = "show_adv_deviceuuiddetailactivity";
    public static final String FCM_KEY_SHOW_ADV_PAIRED_DEVICE_LIST_ACTIVITY = "show_adv_paireddevicelistactivity";
    public static final String BASE_URL = "https://www.googleapis.com/urlshortener/v1/url?key=";


    public static final int MAX_SHORT_URL_VALIDITY = 25;
    public static final long FIREBASE_CACHE_EXPIRATION = 0;

    public static void showFragmentDialog(FragmentManager fragmentManager, String title, String body, String positive, String negative, int id){
        AlertDialogFragment dialog = AlertDialogFragment.getAlertDialogFragment(title,body,positive,negative,id);
        // Every dialog uses the same fragment tag.
        dialog.show(fragmentManager, "dialog_fragment");
    }

    /**
     * Returns the count before incrementing: with nothing stored, the first call returns 1 and
     * saves 2. The write is applied asynchronously.
     */
    public static int increaseNoOfLaunches(SharedPreferences sharedPreferences){
        final int value = getNoOfLaunches(sharedPreferences);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(SHARED_PREFERENCE_KEY_NUM_OF_LAUNCH, value+1);
        editor.apply();
        return value;
    }

    public static int getNoOfLaunches(SharedPreferences sharedPreferences){
        // An unset count reads as 1, not 0.
        return sharedPreferences.getInt(SHARED_PREFERENCE_KEY_NUM_OF_LAUNCH, 1);
    }

    /**
     * Unlike the launch counter, this returns the incremented value: the first call saves and
     * returns 1.
     */
    public static int increaseNoOfYesClicked(SharedPreferences sharedPreferences){
        final int value = getNoOfYesClicked(sharedPreferences) + 1;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(SHARED_PREFERENCE_KEY_NUM_OF_RATING_CLICK, value);
        editor.apply();
        return value;
    }

    public static int getNoOfYesClicked(SharedPreferences sharedPreferences){
        return sharedPreferences.getInt(SHARED_PREFERENCE_KEY_NUM_OF_RATING_CLICK, 0);
    }



    /**
     * Return instance of shared preference
     * @param context :
     * @return : instance of shared preference
     */
    public static SharedPreferences getSharedPreference(Context context){
        // MODE_PRIVATE limits the file to this app.
        return context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Checks if internet connection is available or not
     * @param context :
     * @return : true fore wifi or mobile network
     */
    public static boolean isInternetConnected(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // A network that is still connecting already counts as connected.
        return ((activeNetwork != null) && activeNetwork.isConnectedOrConnecting());
    }

    public static int getRemoteVersion(Context context){
        // Reads 0 until setRemoteVersion has stored a value.
        return getSharedPreference(context).getInt(SHARED_PREFERENCE_KEY_REMOTE_VERSION, 0);
    }

    public static void setRemoteVersion(Context context, int value){
        SharedPreferences sp =  getSharedPreference(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(SHARED_PREFERENCE_KEY_REMOTE_VERSION, value);
        editor.apply();
    }

    public static int getVersion(Context context){
        // Reads 0 until setCurrentVersion has stored a value.
        return getSharedPreference(context).getInt(SHARED_PREFERENCE_KEY_VERSION, 0);
    }

    public static void setCurrentVersion(Context context, int value){
        SharedPreferences sp =  getSharedPreference(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(SHARED_PREFERENCE_KEY_VERSION, value);
        editor.apply();
    }

    public static boolean isForceUpdate(Context context){
        // Defaults to false, so no update is forced until setForceUpdate(…, true) runs.
        return getSharedPreference(context).getBoolean(SHARED_PREFERENCE_KEY_FC_UPDATE, false);
    }

    public static void setForceUpdate(Context context, boolean value){
        SharedPreferences sp =  getSharedPreference(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(SHARED_PREFERENCE_KEY_FC_UPDATE, value);
        editor.apply();
    }

    public static void launchGooglePlayStore(Context context){
        // Tries the market: scheme first; if no app handles it, the ActivityNotFoundException
        // branch opens the web page instead. The outer catch logs any failure, including one from
        // the fallback.
        try {
            Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
            Intent market = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK lets this start from a non-Activity context.
            market.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            market.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                context.startActivity(market);
            } catch (ActivityNotFoundException e) {
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_PLAY_STORE_LINK + context.getPackageName()));
                myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                context.startActivity(myAppLinkToMarket);
                printError(TAG, e.getMessage());
            }
        } catch (Exception e){
            printError(TAG, e.getMessage());
        }
    }

    /**
     * The shared text is share_text followed by the stored short URL, or the built-in default if
     * none is stored.
     */
    public static void shareApp(Activity context) {
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");

            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
            final String shortUrl = getShortUrl(context);
            print(TAG,"shortUrl = "+shortUrl);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text) + shortUrl);
            context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.choose_title)));
        } catch (Exception e){
            printError(TAG, e.getMessage());
        }
    }

    public static void setShortUrl(Context context, final String shortUrl){
        print(TAG, "setShortUrl short = "+shortUrl);
        // Null or empty input is ignored, so the previously stored URL and time stay in place.
        if (!TextUtils.isEmpty(shortUrl)) {
            SharedPreferences sp =  getSharedPreference(context);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(SHARED_PREFERENCE_SHORT_URL, shortUrl);
            // Saves the save time in epoch milliseconds together with the URL.
            editor.putLong(SHARED_PREFERENCE_SHORT_URL_TIME, System.currentTimeMillis());
            editor.apply();
        }
    }

    /**
     * Builds the share text in this order: share_text, short URL, the device_data label, then
     * getSharableText's device block. Failures are sent to Crashlytics as well as Logcat.
     */
    public static void shareScanData(Context context, BluetoothDeviceHolder holder) {
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
            final String shortUrl = getShortUrl(context);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text) +
                    shortUrl + context.getString(R.string.device_data) + getSharableText(context, holder));
            context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.share_title)));
        } catch (Exception e){
            reportException(TAG,"Exception shareWord",e);
            printError(TAG, e.getMessage());
        }
    }

    /**
     * Uses the holder's own name first and falls back to the BluetoothDevice name. A blank line
     * follows the name and address sections even when they are skipped. Output with both present
     * and two UUIDs: name line, blank, MAC line, blank, header, then one UUID per line.
     */
    public static String getSharableText(Context context, BluetoothDeviceHolder holder){
        StringBuilder sb = new StringBuilder();

        if (!TextUtils.isEmpty(holder.getName())){
            sb.append(context.getString(R.string.device_name));
            sb.append(holder.getName());
            sb.append("\n");
        } else if (!TextUtils.isEmpty(holder.getBluetoothDevice().getName())){
            sb.append(context.getString(R.string.device_name));
            sb.append(holder.getBluetoothDevice().getName());
            sb.append("\n");
        }
        sb.append("\n");
        if (!TextUtils.isEmpty(holder.getBluetoothDevice().getAddress())){
            sb.append(context.getString(R.string.device_mac));
            sb.append(holder.getBluetoothDevice().getAddress());
            sb.append("\n");
        }
        sb.append("\n");
        // A failure while listing UUIDs is reported, and the text built so far is still returned.
        try {
            if (holder.getParcelUuidList() != null && holder.getParcelUuidList().size() > 0) {
                sb.append(context.getString(R.string.service_list_uuids));
                sb.append("\n");
                for (ParcelUuid parcelUuid : holder.getParcelUuidList()) {
                    sb.append(parcelUuid.toString());
                    sb.append("\n");
                }
            }
        } catch (Exception e){
            reportException(TAG,"Exception shareWord",e);
            printError(TAG, e.getMessage());
        }
        return sb.toString();
    }

    public static void loadBannerAd(Context context, AdView adView){
        // A null AdView is ignored.
        if (adView != null){
            try {
                if (Utility.isInternetConnected(context)) {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                } else{
                    adView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Utility.reportException(TAG, "loadBannerAd", e);
            }
        }
    }


    public static String getShortUrl(Context context){
        final String defaultShortUrl = "https://goo.gl/DVCHXn";
        // Falls back to the built-in default when setShortUrl has never stored a value.
        return getSharedPreference(context).getString(SHARED_PREFERENCE_SHORT_URL, defaultShortUrl);
    }

    public static void showNoInternetToast(Context context){
        Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_LONG).show();
    }

    public static void showToas(Context context,String text){
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void print(String tag, String msg) {
        if (DEBUG)
            Log.d(tag,": -> "+msg);
    }

    public static void printError(String TAG,String Error){
        Log.e(TAG, ":-> "+Error);
    }

    public static void printError(String TAG,String Error, Throwable ex){
        Log.e(TAG, ":-> "+Error, ex);
    }

    /**
     * Report handled exception.
     * @param tag : tag name
     * @param message : message to log
     * @param throwable : throwable object
     */
    public static void reportException(String tag, String message, Throwable throwable){
        // Records the message at ERROR level in Crashlytics, then records the throwable as a
        // handled exception.
        Crashlytics.log(Log.ERROR, tag, message);
        Crashlytics.logException(throwable);
    }

    public static void logFirebaseEvent(FirebaseAnalytics analytics, String id, String name, String type){
        // A null analytics instance makes this a no-op; otherwise it sends a SELECT_CONTENT event
        // with the given id, name and type.
        if (analytics != null){
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
    }
}
