package com.sylerel.medical.app.utils

/** Logging through android.util.Log; a message is built only when its level is on. */
object Log {
    /** Levels are android.util.Log's: 3 debug, 4 info, 6 error. Debug is off. */
    fun isLevelEnabled(level: Int): Boolean = level >= android.util.Log.INFO

    inline fun i(tag: String, message: () -> String) {
        if (isLevelEnabled(android.util.Log.INFO)) android.util.Log.i(tag, message())
    }

    inline fun e(tag: String, throwable: Throwable, message: () -> String) {
        if (isLevelEnabled(android.util.Log.ERROR)) android.util.Log.e(tag, message(), throwable)
    }
}
