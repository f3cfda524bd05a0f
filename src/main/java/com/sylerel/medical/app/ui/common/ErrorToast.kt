/*
 * Shows a message to the user as a long toast over an activity.
 */
package com.sylerel.medical.app.ui.common

import android.app.Activity
import android.widget.Toast

object ErrorToast {
    fun show(activity: Activity, msg: String) {
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
    }
}
