// Stand-in for the Yandex Mobile Ads SDK's interstitial ad (an ad service, not rebuilt here): it
// fetches no ad; loadAd marks it loaded at once and tells the listener, and show only logs, under
// the tag "YandexMobileAds".
package com.yandex.mobile.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private static final String TAG = "YandexMobileAds";
    private String blockId;
    private InterstitialEventListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public void setInterstitialEventListener(InterstitialEventListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest adRequest) {
        loaded = true;
        Log.i(TAG, "loaded " + blockId);
        if (listener != null) {
            listener.onInterstitialLoaded();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        Log.i(TAG, "shown " + blockId);
    }
}
