// STAND-IN: the ad networks are not rebuilt. This object only records that init ran and shows one
// plain placeholder banner.
package com.sylerel.medical.app.ads

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView

object AdsManager {
    var initialized = false

    fun getAdsManagerInstance(): AdsManager = this

    fun init(context: Context) {
        initialized = true
    }

    fun showCrossPromoBanner(layout: ViewGroup) {
        layout.addView(TextView(layout.context).apply {
            text = "Ad banner placeholder"
            gravity = Gravity.CENTER
            setTextColor(Color.BLACK)
            setBackgroundColor(Color.rgb(0xFF, 0xD5, 0x4F))
            minHeight = (50 * resources.displayMetrics.density).toInt()
        })
    }
}
