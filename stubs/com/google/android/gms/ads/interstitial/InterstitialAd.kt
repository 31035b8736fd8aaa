// Stand-in for Google Mobile Ads' interstitial ads, which no registry here serves: a load answers a
// second later, on the main looper, and fails with no network; the ad is a plain dialog whose closing
// dismisses it.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

class InterstitialAd private constructor() {

    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle("Ad")
            .setMessage("A stand-in ad.")
            .setPositiveButton("Close", null)
            .setOnDismissListener { fullScreenContentCallback?.onAdDismissedFullScreenContent() }
            .show()
        fullScreenContentCallback?.onAdShowedFullScreenContent()
    }

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            // The network is read when load is called, not a second later; adUnitId and request
            // are ignored, whereas the real SDK requests that ad unit.
            val network = context.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo
            Handler(Looper.getMainLooper()).postDelayed({
                if (network?.isConnected == true) callback.onAdLoaded(InterstitialAd())
                else callback.onAdFailedToLoad(LoadAdError())
            }, 1000)
        }
    }
}
