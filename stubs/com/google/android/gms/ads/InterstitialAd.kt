// Stand-in for the Google Mobile Ads SDK's interstitial: only the members FiltersActivity calls.
// No ad server exists here, so a load never completes: the ad is never loaded and never shown.
package com.google.android.gms.ads

import android.content.Context

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    val isLoaded: Boolean = false
    val isLoading: Boolean = false

    fun loadAd(request: AdRequest) {
    }

    fun show() {
    }
}
