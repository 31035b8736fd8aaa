// Stand-in for Google Mobile Ads, which no registry here serves; an ad service is not rebuilt.
// It has only the members the bookshelf calls; its ads are plain dialogs (see interstitial/).
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    /**
     * Does nothing, unlike the real SDK, which starts initializing here.
     */
    fun initialize(context: Context) {}
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdError

class LoadAdError : AdError()

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
}
