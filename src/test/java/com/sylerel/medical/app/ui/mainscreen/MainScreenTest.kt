/*
 * Robolectric tests drive ItemsListActivity through its first launch: a privacy policy dialog,
 * then a progress dialog while a started service installs the database, then the titles list and
 * the ad area. Each test launches the activity from the package's launcher intent, idles the main
 * looper so posted work runs, and reads the shown titles from the list adapter. Before each test,
 * WorkManager is reinitialized and the shared AdsManager flag is reset. The last test checks that
 * LiveDataFunctionObserver wrappers of one callback act as a single observer.
 */
package com.sylerel.medical.app.ui.mainscreen

import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.database.Cursor
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.lifecycle.MutableLiveData
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.sylerel.medical.app.R
import com.sylerel.medical.app.ads.AdsManager
import com.sylerel.medical.app.runStartedService
import com.sylerel.medical.app.utils.InAppBilling.PreferencesHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The synchronous executor runs enqueued work inline, so results are visible as soon as
        // the call returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        // AdsManager is an object, so its flag would otherwise carry over from an earlier test in
        // the same process.
        AdsManager.initialized = false
    }

    /**
     * Runs every task queued on the main looper, so dialogs and posted updates appear before the
     * next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun start(): ItemsListActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        // setup() moves the activity through create, start and resume before the looper is idled.
        return Robolectric.buildActivity(ItemsListActivity::class.java, intent).setup().get().also { idle() }
    }

    private fun acceptPolicy() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun titles(activity: ItemsListActivity): List<String> {
        // Before the data loads the list may have no adapter, and that counts as no titles.
        val adapter = activity.findViewById<ListView>(R.id.list_titles).adapter ?: return emptyList()
        // Each item is cast to a Cursor, and column 1 of that row is read as the title.
        return (0 until adapter.count).map { (adapter.getItem(it) as Cursor).getString(1) }
    }

    @Test
    fun firstStartAsUserThenSecondStartWithoutDialog() {
        val activity = start()
        val policy = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(policy.isShowing)
        assertEquals(app.getString(R.string.privacy_policy_title), shadowOf(policy).title)

        acceptPolicy()
        val progress = ShadowAlertDialog.getLatestAlertDialog()
        // A different dialog object shows that the progress dialog replaced the accepted policy
        // dialog.
        assertNotSame(policy, progress)
        assertTrue(progress.isShowing)
        runStartedService(app)
        assertFalse(progress.isShowing)
        assertEquals(listOf("DNA", "Dominant allele", "Mendelian inheritance", "Messenger RNA"), titles(activity))

        assertTrue(AdsManager.initialized)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ad_title_list).visibility)
        val banner = activity.findViewById<ViewGroup>(R.id.layout_ad_banner_list)
        assertEquals(2, banner.childCount)
        assertEquals(View.VISIBLE, activity.adsCloseView.visibility)
        activity.adsCloseView.performClick()
        assertEquals(View.GONE, banner.visibility)

        val second = start()
        // The latest dialog is still the first launch's progress dialog, so the second launch
        // opened no dialog at all.
        assertSame(progress, ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(4, titles(second).size)
    }

    @Test
    fun adsDisabledSkipsTheAdsSdkButStillShowsTheAds() {
        // commit() writes synchronously, so the flag is stored before the activity reads it.
        app.getSharedPreferences(PreferencesHelper.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(PreferencesHelper.KEY_ADS_DISABLED, true).commit()
        val activity = start()
        acceptPolicy()
        assertFalse(AdsManager.initialized)
        assertEquals(View.VISIBLE, activity.adsCloseView.visibility)
    }

    @Test
    fun installErrorShowsItsMessageAsToast() {
        // A plain file where the databases folder should be makes the database copy fail.
        File(app.dataDir, "databases").apply { deleteRecursively() }.writeText("not a folder")
        val activity = start()
        acceptPolicy()
        runStartedService(app)
        assertTrue(ShadowToast.showedToast(app.getString(R.string.copy_db_to_internal_memory_failed)))
        assertEquals(emptyList<String>(), titles(activity))
    }

    @Test
    fun wrappersOfOneCallbackAreOneObserver() {
        val seen = mutableListOf<Any?>()
        val callback: (Any?) -> Unit = { seen += it }
        val data = MutableLiveData<String>()
        // Both registrations wrap the same callback, and the test expects them to be one observer,
        // so "error" is recorded only once.
        data.observeForever(LiveDataFunctionObserver(callback))
        data.observeForever(LiveDataFunctionObserver(callback))
        data.value = "error"
        assertEquals(listOf("error"), seen)
        // A third, fresh wrapper of the same callback is enough to remove the registered observer.
        data.removeObserver(LiveDataFunctionObserver(callback))
        assertFalse(data.hasObservers())
    }
}
