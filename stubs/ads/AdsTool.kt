// Stand-in for the ad service, which is not rebuilt here: it shows no ad, and every callback goes on
// at once as "not shown". The companion holds the settings that MhHome reads from the server.
package com.lorrolin.manutdnews2

import android.app.Activity
import android.widget.RelativeLayout

class AdsTool {
    interface BlockAdsInterstitial {
        fun goiLai(show: Boolean)
    }

    var isDestroyed = false

    fun loadAdsBanner(activity: Activity, view: RelativeLayout, adUnit: String) {}

    fun loadAdsInterstitial(activity: Activity, adUnit: String) {}

    fun showAdsInterstitial(block: BlockAdsInterstitial) {
        block.goiLai(false)
    }

    fun taiQcGoc(activity: Activity, view: RelativeLayout, adUnit: String, block: BlockAdsInterstitial) {
        block.goiLai(false)
    }

    fun changeViewAdsNative(view: RelativeLayout) {}

    companion object {
        var showAds = false
        var firstFull = false
        var showBanner = false
        var randomFull = 0
        var showFull = false
        var showGoc = false
        var soLanMoApp = 0
        var countFull = 0
        var countGoc = 0
    }
}
