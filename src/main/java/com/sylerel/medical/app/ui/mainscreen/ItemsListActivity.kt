/*
 * Runs the main list screen. onCreate wires the ad close button and an observer that shows each
 * text posted to errors as a toast. It registers statusReceiver for install broadcasts, then
 * launches three coroutines: the privacy policy step on the main thread, and reminder scheduling
 * and sign-in on the IO dispatcher. routeDialog either shows the titles at once or opens an
 * uncancellable dialog and starts the install service. That service's broadcasts update the dialog
 * until a finish status dismisses it and loads the titles. The titles come from the content
 * provider as a Cursor bound to the ListView.
 */
package com.sylerel.medical.app.ui.mainscreen

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.SimpleCursorAdapter
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import com.sylerel.medical.app.R
import com.sylerel.medical.app.data.databases.RefContentDBHelper
import com.sylerel.medical.app.data.unzip.UnzipAndCopyDatabaseService
import com.sylerel.medical.app.events.EventShowNextAdsNetworkFromListActivity
import com.sylerel.medical.app.ui.features.common.network.AuthRepo
import com.sylerel.medical.app.ui.features.common.network.AuthenticateAndStoreTokens
import com.sylerel.medical.app.ui.features.common.reminder.ReminderWorker
import com.sylerel.medical.app.utils.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The main screen: the list of titles, with the privacy policy, database install and ads around it. */
class ItemsListActivity : ComponentActivity() {
    internal val TAG = "ItemsListActivity"
    /**
     * The lookup is lazy, so it happens on first use, which must come after setContentView.
     */
    internal val adsCloseView: View by lazy { findViewById(R.id.ads_close) }

    /** Error texts, shown as toasts. */
    private val errors = MutableLiveData<String>()
    /**
     * Set by routeDialog only when the database must be installed. It stays null otherwise, so the
     * receiver's calls on it do nothing.
     */
    private var installDialog: AlertDialog? = null

    /**
     * Every status updates the dialog's message with the step name and percentage. An error finish
     * also posts its message to errors. Both finish states go on to dismiss the dialog and load
     * the titles, and any other process value returns before that.
     */
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val step = intent.getStringExtra(UnzipAndCopyDatabaseService.STATUS_STEP)
            val progress = intent.getIntExtra(UnzipAndCopyDatabaseService.STATUS_PROGRESS, 0)
            installDialog?.setMessage("$step $progress%")
            when (intent.getIntExtra(UnzipAndCopyDatabaseService.STATUS_PROCESS, 0)) {
                UnzipAndCopyDatabaseService.PROCESS_STATUS_FINISH_WITH_ERROR ->
                    errors.value = intent.getStringExtra(UnzipAndCopyDatabaseService.STATUS_MESSAGE)
                UnzipAndCopyDatabaseService.PROCESS_STATUS_FINISH -> Unit
                else -> return
            }
            installDialog?.dismiss()
            showTitles()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_items_list)
        adsCloseView.setOnClickListener {
            findViewById<View>(R.id.layout_ad_banner_list).visibility = View.GONE
            it.visibility = View.GONE
        }
        val showErrorToast = ShowErrorToastAction(this)
        // Bound to this activity's lifecycle, so the toast shows only while the activity is
        // started.
        errors.observe(this, LiveDataFunctionObserver { showErrorToast(it as String) })
        // Registered here and unregistered in onDestroy, so install statuses reach the dialog for
        // as long as the activity exists. RECEIVER_NOT_EXPORTED limits it to broadcasts from this
        // app.
        ContextCompat.registerReceiver(
            this, statusReceiver, IntentFilter(UnzipAndCopyDatabaseService.STATUS), ContextCompat.RECEIVER_NOT_EXPORTED
        )

        lifecycleScope.launch { privacyPolicyDialogCoroutine() }
        // rewrite = false keeps reminders that are already scheduled; ReminderTest checks that a
        // second call leaves the work ids unchanged.
        lifecycleScope.launch(Dispatchers.IO) {
            ReminderWorker.ReminderScheduler(this@ItemsListActivity).scheduleReminders(
                title1 = getString(R.string.reminder_title_1), contentText1 = getString(R.string.reminder_text_1),
                title2 = getString(R.string.reminder_title_2), contentText2 = getString(R.string.reminder_text_2),
                title3 = getString(R.string.reminder_title_3), contentText3 = getString(R.string.reminder_text_3),
                rewrite = false
            )
        }
        // authenticateAndStoreTokens gives null on success or a failure text. A thrown exception
        // becomes the same kind of text, prefixed with the p1_f string.
        lifecycleScope.launch(Dispatchers.IO) {
            val failure = try {
                AuthenticateAndStoreTokens(AuthRepo(applicationContext)).authenticateAndStoreTokens()
            } catch (e: Exception) {
                Log.e(TAG, e) { "Authentication failed" }
                getString(R.string.p1_f) + ": " + e.message
            }
            // postValue is needed because this runs off the main thread; it delivers the text to
            // the observer on the main thread.
            failure?.let(errors::postValue)
        }
    }

    override fun onDestroy() {
        unregisterReceiver(statusReceiver)
        super.onDestroy()
    }

    /** Asks once for the privacy policy to be accepted; later starts go straight to [onAccepted]. */
    fun showPrivacyPolicyDialog(onAccepted: () -> Unit) {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // Once the policy is accepted, the flag skips the dialog on every later start.
        if (prefs.getBoolean(KEY_POLICY_ACCEPTED, false)) return onAccepted()
        AlertDialog.Builder(this)
            .setTitle(R.string.privacy_policy_title)
            .setMessage(R.string.privacy_policy_text)
            .setCancelable(false)
            .setPositiveButton(R.string.accept) { _, _ ->
                prefs.edit().putBoolean(KEY_POLICY_ACCEPTED, true).apply()
                // The dialog can't be cancelled and has only this button, so it closes only by
                // accepting.
                onAccepted()
            }
            .show()
    }

    /** Installs the database first when it isn't there, then shows the titles. */
    fun routeDialog() {
        // Only checks that the file exists; its contents are not tested here.
        if (getDatabasePath(RefContentDBHelper.DB_NAME).exists()) return showTitles()
        installDialog = AlertDialog.Builder(this)
            .setTitle(R.string.install_database)
            .setMessage("")
            .setCancelable(false)
            .show()
        // Progress comes back as STATUS broadcasts to statusReceiver. DataLayerTest makes the same
        // call.
        UnzipAndCopyDatabaseService.startUnzip(this, true)
    }

    /**
     * Loads the banner first and then shows its close button, in that order, inside the caller's
     * coroutine.
     */
    suspend fun onShowAds(event: EventShowNextAdsNetworkFromListActivity) {
        Log.i(TAG) { "onShowAds ${event.from}" }
        loadAdsBannerCoroutine()
        showAdsCloseCoroutine()
    }

    private fun showTitles() {
        // SimpleCursorAdapter needs an _id column in the cursor. Flags 0 turn off automatic
        // requery, and only the title column is shown.
        val titles = contentResolver.query(TITLES_URI, null, null, null, null)
        findViewById<ListView>(R.id.list_titles).adapter = SimpleCursorAdapter(
            this, android.R.layout.simple_list_item_1, titles, arrayOf("title"), intArrayOf(android.R.id.text1), 0
        )
    }

    companion object {
        private const val PREFS_NAME = "main_screen"
        private const val KEY_POLICY_ACCEPTED = "privacy_policy_accepted"
        private val TITLES_URI = Uri.parse("content://${RefContentDBHelper.AUTHORITY}/titles")
    }
}
