package com.sylerel.medical.app.utils.InAppBilling

import android.content.Context

object PreferencesHelper {
    const val PREFS_NAME = "in_app_billing"
    const val KEY_ADS_DISABLED = "ads_disabled"

    /** The flag a purchase would set. Billing is not part of this build: nothing in the app sets it. */
    fun isAdsDisabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_ADS_DISABLED, false)
}
