/*
 * Shows the privacy policy dialog, and its callback starts a coroutine that runs routing and ad
 * setup concurrently.
 */
package com.sylerel.medical.app.ui.mainscreen

import androidx.lifecycle.lifecycleScope
import com.sylerel.medical.app.ads.AdsManager
import com.sylerel.medical.app.events.EventShowNextAdsNetworkFromListActivity
import com.sylerel.medical.app.utils.InAppBilling.PreferencesHelper
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

internal suspend fun ItemsListActivity.privacyPolicyDialogCoroutine() {
    showPrivacyPolicyDialog {
        // Tied to lifecycleScope, so both jobs are cancelled when the activity is destroyed.
        lifecycleScope.launch {
            val routeDialogJob = async {
                routeDialog()
            }

            val mainAdsJob = async {
                // Ad SDK initialisation is skipped when ads are disabled, but onShowAds is still
                // called in both cases.
                if (!PreferencesHelper.isAdsDisabled(baseContext)) {
                    AdsManager.getAdsManagerInstance().init(baseContext)
                }
                onShowAds(
                    EventShowNextAdsNetworkFromListActivity(
                        "from showPrivacyPolicyDialog",
                    )
                )
            }

            // A failure in either job cancels the launched coroutine, and with it the other job.
            awaitAll(routeDialogJob, mainAdsJob)
        }
    }
}
