package com.pelratro;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import billing.StoreBilling;

/**
 * Shows or hides the ad banner placeholder, and removes the ads for good once the removal is
 * bought. The ad network itself is not part of the app.
 */
public class AdsController {
    private MainActivity activity;
    private View adBanner;
    private boolean adsRemoved;

    public AdsController(MainActivity mainActivity) {
        activity = mainActivity;
        adBanner = activity.findViewById(R.id.adBanner);
        adsRemoved = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pref_ads_removed", false);
        setAdsVisible(true);
    }

    /**
     * Once the ads are removed the banner stays gone.
     */
    public void setAdsVisible(boolean visible) {
        adBanner.setVisibility(visible && !adsRemoved ? View.VISIBLE : View.GONE);
    }

    public void removeAds() {
        if (StoreBilling.purchase(activity, "remove_ads")) {
            adsRemoved = true;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            editor.putBoolean("pref_ads_removed", true);
            editor.apply();
            setAdsVisible(false);
        } else {
            Utils.showDialog(activity, R.string.dialog_remove_ads_unpaid_title, R.string.dialog_remove_ads_unpaid_message);
        }
    }

    public void onMoreLongClick() {
        removeAds();
    }
}
