/*
 * Tests reminder scheduling and delivery with WorkManager's test driver. The setup puts in a
 * synchronous WorkManager before starting ItemsListActivity, then waits for the three reminders
 * that the activity schedules on the IO dispatcher. The tests check the tags and the doubling
 * delays, that a second schedule call keeps the same work, and that running the first reminder
 * posts a notification that opens the list. Without the notification permission, nothing is posted
 * but the work still succeeds.
 */
package com.sylerel.medical.app.ui.features.common.reminder

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.sylerel.medical.app.BuildConfig
import com.sylerel.medical.app.ui.mainscreen.ItemsListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val tags = (1..3).map { "reminder_${it}_${BuildConfig.APPLICATION_ID}" }
    private lateinit var workManager: WorkManager

    @Before
    fun startApp() {
        // This must come before the activity starts, so the scheduler gets the test WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        workManager = WorkManager.getInstance(app)
        Robolectric.buildActivity(ItemsListActivity::class.java).setup()
        val deadline = System.currentTimeMillis() + 10_000
        // Polls because the scheduling runs on the IO dispatcher, not the main looper; it gives up
        // after 10 seconds.
        while (reminders().size < 3 && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    /**
     * Follows the order of the tags, so the results come in reminder order, first to third.
     */
    private fun reminders(): List<WorkInfo> = tags.flatMap { workManager.getWorkInfosByTag(it).get() }

    private fun runFirstReminder(): WorkInfo {
        val first = reminders().first()
        // Marks the delay as met so the work runs now. With the synchronous executor it has
        // finished by the time its info is read.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(first.id)
        return workManager.getWorkInfoById(first.id).get()!!
    }

    @Test
    fun startSchedulesThreeRemindersOnce() {
        val scheduled = reminders()
        // Each scheduled work must carry exactly one of the three tags, in order.
        assertEquals(tags, scheduled.map { info -> tags.single { it in info.tags } })
        // The delays double: 24, 48 and 96 hours, given in milliseconds.
        assertEquals(listOf(24L, 48L, 96L).map(TimeUnit.HOURS::toMillis), scheduled.map { it.initialDelayMillis })

        ReminderWorker.ReminderScheduler(app).scheduleReminders(
            title1 = "t1", contentText1 = "c1", title2 = "t2", contentText2 = "c2", title3 = "t3", contentText3 = "c3",
            rewrite = false
        )
        // With rewrite = false, the second call leaves the existing work in place, so the ids are
        // unchanged.
        assertEquals(scheduled.map { it.id }, reminders().map { it.id })
    }

    @Test
    fun dueReminderPostsNotificationThatOpensTheList() {
        // POST_NOTIFICATIONS is granted here; the last test leaves it out.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(WorkInfo.State.SUCCEEDED, runFirstReminder().state)

        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("reminder_channel_${BuildConfig.APPLICATION_ID}", notification.channelId)
        assertEquals("Genetics for today", shadowOf(notification).contentTitle)
        assertEquals("One short article a day: open the reference and read on.", shadowOf(notification).contentText)
        // Tapping the notification starts ItemsListActivity.
        assertEquals(ItemsListActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun withoutPermissionNothingIsPostedAndWorkSucceeds() {
        assertEquals(WorkInfo.State.SUCCEEDED, runFirstReminder().state)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }
}
