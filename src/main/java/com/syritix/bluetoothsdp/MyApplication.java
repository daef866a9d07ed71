/*
 * Initialises the Mobile Ads SDK once per process and keeps one interstitial ad loading, so any
 * activity can call showInterstitial. loadInterstitial replaces mInterstitialAd with a new
 * instance and starts its request. showInterstitial shows the ad only when it is loaded and enough
 * launches have been recorded, then at once requests the next ad. The ad listener sets the public
 * addLoaded and addClosed flags.
 */
package com.syritix.bluetoothsdp;

import android.app.Application;
import android.content.SharedPreferences;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.syritix.bluetoothsdp.common.Utility;

public class MyApplication extends Application {

    private static final String TAG = "MyApplication";

    private InterstitialAd mInterstitialAd;
    public boolean addClosed = false;
    public boolean addLoaded = false;

    @Override
    public void onCreate() {
        super.onCreate();
        MobileAds.initialize(this, getString(R.string.ad_app_id));
        // Starts loading at startup so an ad has time to load before the first activity asks for
        // it.
        loadInterstitial();
    }

    /**
     * Interstitial Add - Full screen add
     */
    private InterstitialAd newInterstitialAd() {
        InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                addLoaded = true;
                Utility.print(TAG,"onAdLoaded addLoaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Utility.printError(TAG,"onAdFailedToLoad mInterstitialAd error " + errorCode);
            }

            @Override
            public void onAdClosed() {
                addClosed = true;
                Utility.print(TAG,"onAdClosed addClosed");
            }
        });
        return interstitialAd;
    }

    public void showInterstitial(){
        SharedPreferences preference = Utility.getSharedPreference(this);
        int launchCount = Utility.getNoOfLaunches(preference);
        // The launch count comes from shared preferences; a stored count of 2 skips the ad, while
        // 3 or more shows it if it is loaded.
        if(mInterstitialAd != null && mInterstitialAd.isLoaded() && launchCount > 2) {
            mInterstitialAd.show();
            // An interstitial instance is shown only once, so a fresh one is requested right after
            // showing.
            loadInterstitial();
        } else {
            Utility.printError(TAG,"showInterstitial mInterstitialAd =" + mInterstitialAd);
        }
    }

    public void loadInterstitial(){
        // Drops the previous instance; its flags in this class stay as they were until the new
        // ad's listener fires.
        mInterstitialAd = newInterstitialAd();
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }
}
