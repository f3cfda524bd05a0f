/*
 * Prepares the local database on a background worker and reports the outcome by broadcast.
 * startUnzip sends an intent that onHandleIntent routes to handleActionUnzip. That method
 * initializes the database, sets up full-text search when asked, tests the result and closes it.
 * Intermediate progress goes out through setProgress from ProcessNotify. The final result is
 * broadcast at progress 100 with either a finish or an error status.
 */
package com.sylerel.medical.app.data.unzip

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteException
import com.sylerel.medical.app.R
import com.sylerel.medical.app.application.MyApplication
import com.sylerel.medical.app.data.databases.RefContentDBHelper
import com.sylerel.medical.app.utils.Log

/**
 * As an IntentService, it handles queued intents one at a time off the main thread.
 */
class UnzipAndCopyDatabaseService () : IntentService(
    "UnzipAndCopyDatabaseService"
) ,
    ProcessNotify
{
    override fun onHandleIntent(intent: Intent?) {
        // A null intent, or one with any other action, is ignored.
        if (intent != null) {
            val action = intent.action
            if (ACTION_START_UNZIP == action) {
                val withFulltextSearch = intent.getBooleanExtra("withFulltextSearch", false)
                handleActionUnzip(withFulltextSearch)
            }
        }
    }

    // Only SQLiteException becomes false. Other exceptions propagate to the Throwable catch in
    // handleActionUnzip.
    private fun testDataBase(db: RefContentDBHelper, withExternalFulltextSearch:Boolean ): Boolean {
        try {
            db.testDataBase(withExternalFulltextSearch)
            return true
        } catch (e: SQLiteException) {
            Log.e("UNZIP", e) { "Test readable the database failed" }
            return false
        }
    }

    private fun handleActionUnzip(withFulltextSearch: Boolean) {
        Log.i("UNZIP") { "Start unzip, withFulltextSearch=$withFulltextSearch" }

        val db = MyApplication.get().repoData.value
        // Stays empty on success, and any non-empty value selects PROCESS_STATUS_FINISH_WITH_ERROR
        // in the final broadcast.
        var error = ""

        // An exception in this block is logged and sets error, so the final status reports it.
        try {
            Log.i("UNZIP") { "Before createDataBase" }

            db.initDatabase(this)

            Log.i("UNZIP") { "After createDataBase" }

            if (withFulltextSearch) {
                db.initFTS(this)
            }

            Log.i("UNZIP") { "After init FTS" }
            Log.i("UNZIP") { "After getWritableDatabase" }

            if (!testDataBase(db, withFulltextSearch)) {
                // Appends rather than assigns, but a Throwable caught below replaces the whole
                // message.
                error += getString(R.string.copy_db_to_internal_memory_failed)
            }

            Log.i("UNZIP") { "After testDatabase" }

            // Reached only when nothing above threw.
            db.close()
        } catch (ex: Throwable) {
            Log.e(
                "UNZIP", ex
            ) { "Unzip and init database failed" }
            error = getString(R.string.copy_db_to_internal_memory_failed)
        }

        Log.i("UNZIP") { "finish unzip, error=$error" }

        notifyStatus(
            "",
            100, if (error.isEmpty()) PROCESS_STATUS_FINISH else PROCESS_STATUS_FINISH_WITH_ERROR,
            error
        )
    }

    private fun notifyStatus(nameStep: String, progress: Int, processStatus: Int, errMsg: String) {
        val tmpIntent = Intent(STATUS)
        tmpIntent.putExtra(STATUS_PROGRESS, progress)
        tmpIntent.putExtra(STATUS_PROCESS, processStatus)
        tmpIntent.putExtra(STATUS_STEP, nameStep)
        tmpIntent.putExtra(STATUS_MESSAGE, errMsg)
        // Restricting the broadcast to this app's package means only this app's receivers get the
        // status.
        tmpIntent.setPackage(MyApplication.appContext.packageName)

        sendBroadcast(tmpIntent)
    }

    companion object {
        private const val ACTION_START_UNZIP =
            "com.sylerel.medical.app.data.unzip.action.ACTION_START_UNZIP"
        private const val APP_UPDATE_CHANNEL_ID =
            "com.soft24hours.encyclopedia.genetics.free.offline.update"
        const val STATUS = "com.sylerel.medical.app.data.unzip.action.STATUS"

        const val STATUS_PROGRESS = "progress"
        const val STATUS_PROCESS = "process_status"
        const val STATUS_STEP = "step"
        const val STATUS_MESSAGE = "message"

        fun startUnzip(context: Context, withFulltextSearch: Boolean) {
            val intent = Intent(context, UnzipAndCopyDatabaseService::class.java)
            intent.setAction(ACTION_START_UNZIP)
            // The extra key must match the one read in onHandleIntent, where a missing extra reads
            // as false.
            intent.putExtra("withFulltextSearch", withFulltextSearch)
            context.startService(intent)
        }


        const val PROCESS_STATUS_INIT = 0
        const val PROCESS_STATUS_PROCESS = 1
        const val PROCESS_STATUS_FINISH = 2
        const val PROCESS_STATUS_FINISH_WITH_ERROR = 3

        private const val IdNotify = 1
    }

    override fun setProgress(nameStep: String, progress: Int) {
        // Intermediate updates always carry PROCESS_STATUS_PROCESS and an empty message, so only
        // the final broadcast can report an error.
        notifyStatus(nameStep, progress, PROCESS_STATUS_PROCESS, "")
    }
}
