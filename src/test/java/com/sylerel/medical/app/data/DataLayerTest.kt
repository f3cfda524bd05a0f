/*
 * Tests the data layer through the content provider on Robolectric. Before each test, a receiver
 * collects every install status, the install with full text is started, and runStartedService runs
 * it to the end, so each test starts with the sample database in place. The tests then read one
 * column per URI and compare it with the sample rows. They also add and delete favorites, and
 * check how the provider handles bad ids, unknown paths and updates.
 */
package com.sylerel.medical.app.data

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.core.content.ContextCompat
import com.sylerel.medical.app.runStartedService
import com.sylerel.medical.app.data.databases.RefContentDBHelper
import com.sylerel.medical.app.data.unzip.UnzipAndCopyDatabaseService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Keeps every status broadcast in the order it arrived.
     */
    private val statuses = mutableListOf<Intent>()

    @Before
    fun install() {
        ContextCompat.registerReceiver(app, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                statuses += intent
            }
        }, IntentFilter(UnzipAndCopyDatabaseService.STATUS), ContextCompat.RECEIVER_NOT_EXPORTED)
        UnzipAndCopyDatabaseService.startUnzip(app, true)
        // Runs the service synchronously, so the install is finished before the test body starts.
        runStartedService(app)
    }

    private fun uri(path: String) = Uri.parse("content://${RefContentDBHelper.AUTHORITY}/$path")

    /**
     * Reads the column from each row until moveToNext fails. The !! fails the test if the provider
     * returns no cursor.
     */
    private fun rows(path: String, column: String = "title"): List<String> =
        app.contentResolver.query(uri(path), null, null, null, null)!!.use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.getString(cursor.getColumnIndexOrThrow(column)) else null }.toList()
        }

    @Test
    fun installWithFullTextReportsStepsThenEveryQueryPathReturnsSampleRows() {
        val steps = statuses.map { it.getIntExtra(UnzipAndCopyDatabaseService.STATUS_PROCESS, -1) }
        // Every status before the last must be a progress status, and there must be at least one.
        assertTrue(steps.dropLast(1).isNotEmpty() && steps.dropLast(1).all { it == UnzipAndCopyDatabaseService.PROCESS_STATUS_PROCESS })
        assertEquals(UnzipAndCopyDatabaseService.PROCESS_STATUS_FINISH, steps.last())
        assertEquals(100, statuses.last().getIntExtra(UnzipAndCopyDatabaseService.STATUS_PROGRESS, 0))

        assertEquals(listOf("DNA", "Dominant allele", "Mendelian inheritance", "Messenger RNA"), rows("titles"))
        assertEquals(listOf("Heredity", "Molecular genetics"), rows("categories", "name"))
        assertEquals(listOf("Gene expression"), rows("categories?category_id=1", "name"))
        // With search_by_name=1 the two words match separately and in any order. Without it, the
        // whole phrase matches no title.
        assertEquals(listOf("Messenger RNA"), rows("search?filter=RNA%20messenger&search_by_name=1"))
        assertEquals(emptyList<String>(), rows("search?filter=RNA%20messenger"))
        // trait* is an FTS prefix query over the titles and texts, so it finds articles whose text
        // has words such as "traits".
        assertEquals(listOf("Dominant allele", "Mendelian inheritance"), rows("search?filter=trait*&search_by_fulltext=1"))
        assertEquals(listOf("DNA"), rows("detail/1"))
        assertEquals(listOf("Messenger RNA"), rows("detail_by_url/messenger-rna"))
        // Only the content before the first comma is compared.
        assertEquals(listOf("Crossing pea plants"), rows("block_content/2", "content").map { it.substringBefore(",") })
        assertEquals(listOf("images/dna_double_helix.png", "images/base_pairs.png"), rows("list_images4item/1", "path"))
        assertEquals(listOf("Mendelian inheritance"), rows("watch_later"))

        // The returned URI holds the new history row id, 1, not the article id, 3.
        assertEquals(uri("history_iem/1"), app.contentResolver.insert(uri("history_iem/3"), null))
        app.contentResolver.insert(uri("history_iem/1"), null)
        // The newest entry comes first: article 1 was added after article 3.
        assertEquals(listOf("DNA", "Dominant allele"), rows("history"))
    }

    @Test
    fun addingAndDeletingFavoritesChangesFavoriteTitles() {
        // The favorite URI echoes the article id that was inserted.
        assertEquals(uri("favorite/2"), app.contentResolver.insert(uri("favorite/2"), null))
        app.contentResolver.insert(uri("favorite/1"), null)
        assertEquals(listOf("DNA", "Messenger RNA"), rows("titles?favorites=true"))
        assertEquals(listOf("2"), rows("favorite/2", "_id"))

        assertEquals(1, app.contentResolver.delete(uri("favorite/2"), null, null))
        // After deleting favorite 2, only DNA remains among the favorite titles.
        assertEquals(listOf("DNA"), rows("favorites?favorites=true"))
        assertEquals(emptyList<String>(), rows("favorite/2", "_id"))
    }

    @Test
    fun providerErrorRules() {
        // A non-numeric id and the title path both give a null cursor instead of an exception,
        // even though getType knows title/1.
        assertNull(app.contentResolver.query(uri("detail/abc"), null, null, null, null))
        assertNull(app.contentResolver.query(uri("title/1"), null, null, null, null))
        val provider = app.contentResolver.acquireContentProviderClient(RefContentDBHelper.AUTHORITY)!!.localContentProvider!!
        assertEquals("vnd.android.cursor.item/detail", provider.getType(uri("title/1")))
        assertThrows(UnsupportedOperationException::class.java) { provider.getType(uri("unknown")) }
        // Updates change nothing and report 0 rows.
        assertEquals(0, app.contentResolver.update(uri("favorite/1"), null, null, null))
    }
}
