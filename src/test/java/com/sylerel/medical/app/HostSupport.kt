package com.sylerel.medical.app

import android.app.Application
import android.app.IntentService
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The host's part that Robolectric leaves to tests: runs the service that the app started, to its end. */
fun runStartedService(app: Application) {
    val intent = shadowOf(app).nextStartedService
    val cls = Class.forName(intent.component!!.className).asSubclass(IntentService::class.java)
    Robolectric.buildService(cls, intent).create().startCommand(0, 1)
    ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() }.forEach { shadowOf(it).idle() }
    shadowOf(Looper.getMainLooper()).idle()
}
