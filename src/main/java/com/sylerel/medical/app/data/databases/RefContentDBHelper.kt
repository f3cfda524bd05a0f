/*
 * Wraps one SQLite database file. initDatabase copies the first entry of the zipped asset into the
 * app's database path, and initFTS then rebuilds an FTS4 table from the articles. The query
 * methods read articles, categories, favorites, history, blocks, images and the watch-later list
 * as Cursors, which the caller must close. openDataBase opens a single handle on first use and
 * every call shares it until close. Progress goes to the passed context only when it implements
 * ProcessNotify. The insert methods return content URIs under AUTHORITY, built from a path and an
 * id.
 */
package com.sylerel.medical.app.data.databases

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import com.sylerel.medical.app.BuildConfig
import com.sylerel.medical.app.R
import com.sylerel.medical.app.data.unzip.ProcessNotify
import java.io.IOException
import java.util.zip.ZipInputStream

/** The app's SQLite database, shipped zipped in the assets and installed into the database folder. */
class RefContentDBHelper(private val context: Context) {
    /**
     * The cached handle: null before the first open and again after close.
     */
    private var db: SQLiteDatabase? = null

    /** Unzips the shipped database over the installed one; a ProcessNotify context hears the percentage. */
    fun initDatabase(context: Context) {
        val step = context.getString(R.string.step_unzip)
        val file = context.getDatabasePath(DB_NAME)
        // Creates the database folder, which may not exist yet on a fresh install, before the file
        // is written.
        file.parentFile?.mkdirs()
        // Only the first entry of the archive is copied, and it overwrites any existing file.
        ZipInputStream(context.assets.open(DB_ZIP)).use { zip ->
            val entry = zip.nextEntry ?: throw IOException("$DB_ZIP holds no database")
            file.outputStream().use { out ->
                val buffer = ByteArray(64 * 1024)
                var written = 0L
                var reported = -1
                while (true) {
                    val read = zip.read(buffer)
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    written += read
                    // entry.size is -1 when the archive doesn't record it, and progress then stays
                    // 0. Example: 65,536 of 200,000 bytes written gives 6,553,600 / 200,000 = 32.
                    val progress = if (entry.size > 0) (written * 100 / entry.size).toInt() else 0
                    // Reports only when the whole-percent value changes, so a large file sends at
                    // most 101 updates rather than one per buffer.
                    if (progress != reported) (context as? ProcessNotify)?.setProgress(step, progress)
                    reported = progress
                }
            }
        }
    }

    /** Builds the full-text index (FTS4) over the articles' titles and texts. */
    fun initFTS(context: Context) {
        val step = context.getString(R.string.step_fulltext)
        (context as? ProcessNotify)?.setProgress(step, 0)
        val db = openDataBase()
        // Dropping first makes the rebuild repeatable. Each index row's docid is the article's
        // _id, and search joins on that.
        db.execSQL("DROP TABLE IF EXISTS articles_fts")
        db.execSQL("CREATE VIRTUAL TABLE articles_fts USING fts4(title, text)")
        db.execSQL("INSERT INTO articles_fts(docid, title, text) SELECT _id, title, text FROM articles")
        (context as? ProcessNotify)?.setProgress(step, 100)
    }

    /** Throws SQLiteException when the articles, or the full-text index when asked, can't be read. */
    fun testDataBase(withExternalFulltextSearch: Boolean) {
        query("SELECT count(*) FROM articles").close()
        if (withExternalFulltextSearch) query("SELECT count(*) FROM articles_fts").close()
    }

    /**
     * Keeps using the cached handle while it is open; otherwise opens the file read-write and
     * caches the new handle.
     */
    fun openDataBase(): SQLiteDatabase = db?.takeIf { it.isOpen }
        ?: SQLiteDatabase.openDatabase(context.getDatabasePath(DB_NAME).path, null, SQLiteDatabase.OPEN_READWRITE)
            .also { db = it }

    fun close() {
        db?.close()
        db = null
    }

    fun getAllTitles(onlyFavorites: Boolean): Cursor = query(
        "SELECT _id, title FROM articles" +
            (if (onlyFavorites) " WHERE _id IN (SELECT _id FROM favorites)" else "") + " ORDER BY title"
    )

    fun getFavorite(id: Int, projection: Array<String>?): Cursor =
        openDataBase().query("favorites", projection, "_id = ?", arrayOf(id.toString()), null, null, null)

    /** Parent 0 is the top level. */
    fun getCategories(parentId: Int): Cursor =
        query("SELECT _id, name FROM categories WHERE parent_id = ? ORDER BY name", parentId)

    /** By title: the filter as one phrase, or with allWords each of its words; fullText matches the index. */
    fun search(filter: String?, allWords: Boolean, fullText: Boolean): Cursor {
        val text = filter.orEmpty()
        if (fullText) {
            return query(
                "SELECT _id, title FROM articles WHERE _id IN " +
                    "(SELECT docid FROM articles_fts WHERE articles_fts MATCH ?) ORDER BY title", text
            )
        }
        // With allWords, "RNA messenger" becomes two LIKE clauses, %RNA% and %messenger%, which
        // both must match, so "Messenger RNA" is found. Without it, the whole phrase is one
        // pattern and that title is not found. A blank filter with allWords leaves no clauses and
        // returns every article.
        val words = if (allWords) text.split(' ').filter { it.isNotBlank() } else listOf(text)
        return query(
            "SELECT _id, title FROM articles WHERE 1" + words.joinToString("") { " AND title LIKE ?" } +
                " ORDER BY title", *words.map { "%$it%" }.toTypedArray()
        )
    }

    fun getDetail(id: Int): Cursor = query("SELECT * FROM articles WHERE _id = ?", id)

    fun getDetailByUrl(url: String?): Cursor = query("SELECT * FROM articles WHERE url = ?", url)

    /** Newest first. */
    fun getHistoryTitles(): Cursor = query(
        "SELECT a._id, a.title FROM history h JOIN articles a ON a._id = h.article_id ORDER BY h._id DESC"
    )

    fun getBlockContent(id: Int): Cursor = query("SELECT * FROM blocks WHERE _id = ?", id)

    fun getListImages4Item(itemId: Int): Cursor = query("SELECT * FROM images WHERE article_id = ?", itemId)

    fun getWatchLaterList(): Cursor = query(
        "SELECT a._id, a.title FROM watch_later w JOIN articles a ON a._id = w.article_id ORDER BY w._id"
    )

    fun addFavorite(id: Int): Uri {
        val values = ContentValues().apply { put("_id", id) }
        // A duplicate id is ignored instead of raising an error, and the same URI comes back
        // either way.
        openDataBase().insertWithOnConflict("favorites", null, values, SQLiteDatabase.CONFLICT_IGNORE)
        return contentUri("favorite", id.toLong())
    }

    fun add2history(id: Int): Uri {
        val values = ContentValues().apply { put("article_id", id) }
        // The URI carries the new history row's id, not the article id.
        return contentUri("history_iem", openDataBase().insertOrThrow("history", null, values))
    }

    fun delFavorite(id: Int): Int = openDataBase().delete("favorites", "_id = ?", arrayOf(id.toString()))

    /**
     * Each argument is bound as its toString form, so Int ids become the string arguments that
     * rawQuery takes.
     */
    private fun query(sql: String, vararg args: Any?): Cursor =
        openDataBase().rawQuery(sql, args.map { it?.toString() }.toTypedArray())

    private fun contentUri(path: String, id: Long): Uri = Uri.parse("content://$AUTHORITY/$path/$id")

    companion object {
        const val AUTHORITY = "${BuildConfig.APPLICATION_ID}.base"
        const val DB_NAME = "genetics.db"
        private const val DB_ZIP = "genetics.zip"
    }
}
