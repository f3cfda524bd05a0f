/*
 * Shows reminder notifications later through WorkManager. ReminderScheduler builds three one-time
 * requests, each carrying a title and text as input data and each with its own delay, which
 * defaults to 24, 48 and 96 hours. Each request is tagged and enqueued as unique work under a name
 * that includes the application id. When a request runs, doWork reads the two strings, makes sure
 * the notification channel exists and posts a notification that opens ItemsListActivity. All
 * reminders share one notification id, so a later reminder replaces an earlier one still on
 * screen.
 */
package com.sylerel.medical.app.ui.features.common.reminder

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import com.sylerel.medical.app.BuildConfig
import com.sylerel.medical.app.R
import com.sylerel.medical.app.ui.mainscreen.ItemsListActivity
import com.sylerel.medical.app.utils.Log

import java.util.concurrent.TimeUnit

/**
 * WorkManager calls doWork on a background thread, and one instance handles one request.
 */
class ReminderWorker(
    context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {

    companion object {
        private const val TAG = "ReminderWorker"
        private const val NOTIFICATION_ID = 1  // Один ID для всех уведомлений

        /**
         * Default delays in hours; scheduleReminders applies them with TimeUnit.HOURS, so 24 fires
         * one day after enqueueing.
         */
        private const val REMINDER_1 = 24
        private const val REMINDER_2 = 48
        private const val REMINDER_3 = 96

        /**
         * scheduleReminders writes these keys and doWork reads them; a request lacking either one
         * posts nothing.
         */
        const val KEY_TITLE = "title"
        const val KEY_CONTENT_TEXT = "content_text"

        // Уникальные имена для каждой напоминалки
        private const val REMINDER_NAME_1 = "reminder_1_${BuildConfig.APPLICATION_ID}"
        private const val REMINDER_NAME_2 = "reminder_2_${BuildConfig.APPLICATION_ID}"
        private const val REMINDER_NAME_3 = "reminder_3_${BuildConfig.APPLICATION_ID}"

        /**
         * FLAG_IMMUTABLE exists only from API 23, so older versions get FLAG_UPDATE_CURRENT alone.
         */
        private val PENDING_INTENT_FLAGS = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
    }

    private val notificationManager = NotificationManagerCompat.from(context)
    private val channelId = "reminder_channel_${BuildConfig.APPLICATION_ID}"

    /**
     * Runs before every notification; creating a channel with an id that already exists adds no
     * second channel, and below API 26 nothing is created.
     */
    private fun createNotificationChannel() {
        Log.isLevelEnabled(android.util.Log.DEBUG)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                applicationContext.getString(R.string.na_18),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = applicationContext.getString(R.string.na_19)
                enableLights(true)
                enableVibration(true)
            }
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun showNotification(title: String, contentText: String) {
        Log.isLevelEnabled(android.util.Log.DEBUG)
        try {
            val intent = Intent(applicationContext, ItemsListActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Request code 0 with FLAG_UPDATE_CURRENT makes every reminder reuse the same
            // PendingIntent.
            val pendingIntent = PendingIntent.getActivity(
                applicationContext, 0, intent, PENDING_INTENT_FLAGS
            )

            // Before API 26 there is no channel to set importance, sound and vibration, so
            // priority and defaults go on the builder.
            val notificationBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationCompat.Builder(applicationContext, channelId)
            } else {
                NotificationCompat.Builder(applicationContext)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setDefaults(Notification.DEFAULT_ALL)
            }

            val notification = notificationBuilder
                .setSmallIcon(R.drawable.ic_book)
                .setContentTitle(title)
                .setContentText(contentText)
                .setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build()

            // Without POST_NOTIFICATIONS granted, the notification is dropped without an error and
            // the work still ends as success.
            if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED) {
                notificationManager.notify(NOTIFICATION_ID, notification)
            }
        } catch (e: Throwable) {
            Log.e(TAG, e) { "Failed to show notification" }
        }
    }

    /**
     * A missing title or text still yields success. Errors from reading input or creating the
     * channel give Result.failure, while errors in building or posting the notification are caught
     * in showNotification.
     */
    override fun doWork(): Result {
        Log.isLevelEnabled(android.util.Log.DEBUG)
        return try {
            val title = inputData.getString(KEY_TITLE)
            val contentText = inputData.getString(KEY_CONTENT_TEXT)

            if (title != null && contentText != null) {
                createNotificationChannel()
                showNotification(title, contentText)
            }

            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, e) { "Failed to run reminder work" }
            Result.failure()
        }
    }

    /**
     * Nested without inner, so it can use the companion's private names but holds no worker state.
     */
    class ReminderScheduler(context: Context) {
        private val workManager = WorkManager.getInstance(context)

        private fun cancelExistingReminders() {
            Log.isLevelEnabled(android.util.Log.DEBUG)

            workManager.cancelAllWorkByTag(REMINDER_NAME_1)
            workManager.cancelAllWorkByTag(REMINDER_NAME_2)
            workManager.cancelAllWorkByTag(REMINDER_NAME_3)
        }


        /**
         * Blocks the calling thread until WorkManager answers. Work in any unfinished state counts
         * as existing, while succeeded, failed or cancelled work does not. Any error returns
         * false, which makes scheduleReminders enqueue that reminder again.
         */
        private fun isScheduleExists(workName: String): Boolean {
            val workInfosFuture = workManager.getWorkInfosByTag(workName)
            return try {
                val workInfos = workInfosFuture.get()
                val hasActiveWork = workInfos.any { !it.state.isFinished }
                Log.isLevelEnabled(android.util.Log.DEBUG)
                hasActiveWork
            } catch (e: Exception) {
                if (Log.isLevelEnabled(android.util.Log.ERROR)) {
                    android.util.Log.e(TAG, "Error checking schedule existence: ${e.message}")
                }
                false
            }
        }

        /**
         * With rewrite false, only reminders without pending work are enqueued. For example, if
         * reminder 1 has already fired while 2 and 3 are still waiting, only reminder 1 is queued
         * again, with a fresh 24-hour delay counted from now.
         */
        fun scheduleReminders(
            title1: String,
            contentText1: String,
            intervalHours1: Int = REMINDER_1,
            title2: String,
            contentText2: String,
            intervalHours2: Int = REMINDER_2,
            title3: String,
            contentText3: String,
            intervalHours3: Int = REMINDER_3,
            rewrite: Boolean
        ) {

            // Cancelling by tag first makes sure no older request, even one enqueued under a
            // different unique name, outlives the rewrite.
            if (rewrite) {
                cancelExistingReminders()
            }

            val dataBuilder = { title: String, contentText: String ->
                workDataOf(
                    KEY_TITLE to title,
                    KEY_CONTENT_TEXT to contentText
                )
            }

            // NOT_REQUIRED lets the reminder run with no network, and the delay counts from the
            // moment of enqueueing.
            val reminder1 = OneTimeWorkRequestBuilder<ReminderWorker>()
                .setInitialDelay(intervalHours1.toLong(), TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                        .build()
                )
                .setInputData(dataBuilder(title1, contentText1))
                .addTag(REMINDER_NAME_1)
                .build()

            val reminder2 = OneTimeWorkRequestBuilder<ReminderWorker>()
                .setInitialDelay(intervalHours2.toLong(), TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                        .build()
                )
                .setInputData(dataBuilder(title2, contentText2))
                .addTag(REMINDER_NAME_2)
                .build()

            val reminder3 = OneTimeWorkRequestBuilder<ReminderWorker>()
                .setInitialDelay(intervalHours3.toLong(), TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                        .build()
                )
                .setInputData(dataBuilder(title3, contentText3))
                .addTag(REMINDER_NAME_3)
                .build()


            // Each name serves both as the request's tag, used for cancelling and for lookups, and
            // as its unique work name. REPLACE cancels any unfinished work with the same name, so
            // each name holds at most one pending reminder.
            listOf(
                REMINDER_NAME_1 to reminder1,
                REMINDER_NAME_2 to reminder2,
                REMINDER_NAME_3 to reminder3
            ).forEach { (name, request) ->
                if (rewrite || !isScheduleExists(name)) {
                    workManager.enqueueUniqueWork(
                        name,
                        ExistingWorkPolicy.REPLACE,
                        request
                    )
                }
            }

            Log.isLevelEnabled(android.util.Log.DEBUG)
        }
    }
}
