/*
 * Makes the ads close view visible; callers must already be on the main thread.
 */
package com.sylerel.medical.app.ui.mainscreen

import android.view.View

internal suspend fun ItemsListActivity.showAdsCloseCoroutine() {
    adsCloseView.visibility = View.VISIBLE
}
