package com.sylerel.medical.app

/** The constants that the Android build would generate for this app. */
object BuildConfig {
    const val APPLICATION_ID = "com.soft24hours.encyclopedia.genetics.free.offline"
    const val VERSION_CODE = 1
}
