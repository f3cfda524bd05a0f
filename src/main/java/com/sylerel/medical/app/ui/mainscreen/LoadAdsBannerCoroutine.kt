/*
 * Shows the cross-promotion banner on the list screen. The container is looked up on the main
 * thread, and the function returns early if the layout has none. The finally block runs under
 * NonCancellable, so it still completes after the coroutine is cancelled.
 */
package com.sylerel.medical.app.ui.mainscreen

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sylerel.medical.app.R
import com.sylerel.medical.app.ads.AdsManager
import com.sylerel.medical.app.utils.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun ItemsListActivity.loadAdsBannerCoroutine() {
    if (Log.isLevelEnabled(android.util.Log.DEBUG)) {
        TAG
    }

    val layoutLoadAdBanner = withContext(Dispatchers.Main) {
        findViewById<ViewGroup?>(R.id.layout_ad_banner_list)
    }
    layoutLoadAdBanner ?: return

    try {
        // Main.immediate skips a redispatch when the caller is already on the main thread; the ad
        // title becomes visible before the banner is filled.
        withContext(Dispatchers.Main.immediate) {
            findViewById<TextView>(R.id.ad_title_list).visibility = View.VISIBLE
            AdsManager.showCrossPromoBanner(layoutLoadAdBanner)
        }
    } finally {
        withContext(NonCancellable) {
            if (Log.isLevelEnabled(android.util.Log.DEBUG)) {
                TAG
            }
        }
    }
}
