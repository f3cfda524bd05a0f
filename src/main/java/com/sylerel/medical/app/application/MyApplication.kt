/*
 * Sets up process-wide state when the app starts: onCreate stores the instance for the companion
 * accessors, then reads the install id from private preferences, or creates and saves one, into
 * StaticData.userId. The database helper is built only on first use of repoData.
 */
package com.sylerel.medical.app.application

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import com.sylerel.medical.app.data.databases.RefContentDBHelper
import com.sylerel.medical.app.data.models.StaticData
import java.util.UUID

class MyApplication : Application(), Configuration.Provider {
    val repoData: Lazy<RefContentDBHelper> = lazy { RefContentDBHelper(this) }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        instance = this
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // On the first run the read gives null, so a random UUID is created and saved; apply()
        // writes in the background.
        StaticData.userId = prefs.getString(KEY_USER_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_USER_ID, it).apply() }
    }

    companion object {
        private const val PREFS_NAME = "app"
        private const val KEY_USER_ID = "user_id"
        private lateinit var instance: MyApplication

        fun get(): MyApplication = instance

        val appContext: Context
            get() = instance.applicationContext
    }
}
