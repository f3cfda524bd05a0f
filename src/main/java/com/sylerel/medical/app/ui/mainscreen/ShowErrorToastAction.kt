/*
 * Wraps the activity as a String-to-Unit function that shows each message as an error toast.
 */
package com.sylerel.medical.app.ui.mainscreen

import com.sylerel.medical.app.ui.common.ErrorToast

class ShowErrorToastAction(private val activity: ItemsListActivity) : (String) -> Unit {
    override fun invoke(msg: String) {
        ErrorToast.show(activity, msg)
    }
}
