// Stand-in for the Google Mobile Ads SDK's ad request: only the members FiltersActivity calls.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
