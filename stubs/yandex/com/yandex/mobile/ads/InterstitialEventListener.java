// Stand-in for the Yandex Mobile Ads SDK's interstitial listener (an ad service, not rebuilt here).
package com.yandex.mobile.ads;

public interface InterstitialEventListener {
    void onInterstitialLoaded();

    class SimpleInterstitialEventListener implements InterstitialEventListener {
        @Override
        public void onInterstitialLoaded() {
        }
    }
}
