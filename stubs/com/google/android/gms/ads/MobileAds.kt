// Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: only the
// members FiltersActivity calls. No ad server exists, so no ad ever loads.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, applicationCode: String) {
    }
}
