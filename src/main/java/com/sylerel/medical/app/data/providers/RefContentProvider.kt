/*
 * Serves read and write requests on the app's data repository through Android content URIs. A
 * static UriMatcher maps each path under one authority to an integer code, and query, insert,
 * delete and getType branch on that code. Each data call first fetches the repository from
 * MyApplication and calls openDataBase on it, so the provider itself holds no per-request state.
 * Arguments come from query parameters or the last path segment. query catches exceptions and
 * returns null, while insert and delete let them reach the caller.
 */
package com.sylerel.medical.app.data.providers

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.net.Uri
import com.sylerel.medical.app.application.MyApplication
import com.sylerel.medical.app.utils.Log

/** A ContentProvider instance for accessing the data repositories  */
class RefContentProvider : ContentProvider() {
    /**
     * Returns a Cursor from the repository for the matched code. The projection is passed on only
     * for FAVORITE, and selection, selectionArgs and sortOrder are ignored. Any code without a
     * branch here, including NO_MATCH, falls through to return null.
     */
    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        // Any exception below, such as a NumberFormatException from a non-numeric path segment, is
        // logged and becomes a null result instead of reaching the caller.
        try {
            val db = MyApplication.get().repoData.value
            db.openDataBase()

            when (uriMatcher.match(uri)) {
                TITLES, FAVORITES -> {
                    // The filter comes from the query string, not the path. Both
                    // titles?favorites=true and favorites?favorites=true pass true. A missing
                    // parameter gives null, which compares unequal, so false is passed.
                    val onlyFavorites = "true" == uri.getQueryParameter("favorites")
                    return db.getAllTitles(onlyFavorites)
                }

                FAVORITE -> {
                    return db.getFavorite(
                        uri.lastPathSegment!!.toInt(),
                        projection
                    )
                }

                CATEGORIES -> {
                    val category_id: Int
                    val categotyIdStr = uri.getQueryParameter("category_id")

                    // A missing category_id defaults to 0. A present but non-numeric one throws,
                    // is caught below, and the query returns null.
                    category_id = if (categotyIdStr != null) {
                        categotyIdStr.toInt()
                    } else {
                        0
                    }

                    return db.getCategories(category_id)
                }

                SEARCH -> {
                    val search_concept = uri.getQueryParameter("filter")
                    // Only presence is tested, so search_by_name=false still sets allWords to
                    // true. search_by_fulltext works the same way.
                    val allWords = uri.getQueryParameter("search_by_name") != null
                    val fullText =
                        uri.getQueryParameter("search_by_fulltext") != null

                    return db.search(
                        search_concept,
                        allWords,
                        fullText
                    )
                }

                DETAIL -> {
                    val id = uri.lastPathSegment!!.toInt()
                    return db.getDetail(id)
                }

                DETAIL_BY_URL -> {
                    // Unlike the numeric branches, this segment is passed on as a raw string with
                    // no parsing.
                    val url =
                        uri.lastPathSegment
                    return db.getDetailByUrl(url)
                }

                HISTORY -> return db.getHistoryTitles()

                BLOCK -> {
                    val idContent = uri.lastPathSegment!!.toInt()
                    return db.getBlockContent(idContent)
                }

                LIST_IMAGES4ITEM -> {
                    val id_item = uri.lastPathSegment!!.toInt()
                    return db.getListImages4Item(id_item)
                }

                WATCH_LATER -> {
                    return db.getWatchLaterList()
                }
            }
        } catch (e: Exception) {
            Log.e("RefContentProvider", e) {
                " Cursor cursor = contentProvider.query($uri); failed"
            }
        }
        return null
    }


    /**
     * Codes that return lists get the directory type and single-row codes get the item type.
     * NO_MATCH throws instead of returning a value.
     */
    override fun getType(uri: Uri): String {
        return when (uriMatcher.match(uri)) {
            TITLES, HISTORY, SEARCH, CATEGORIES, WATCH_LATER, LIST_IMAGES4ITEM, FAVORITES ->
                "vnd.android.cursor.dir/titles"

            DETAIL, TITLE, FAVORITE, HISTORY_ITEM, BLOCK, DETAIL_BY_URL ->
                "vnd.android.cursor.item/detail"

            else -> throw java.lang.UnsupportedOperationException("Unknown uri: $uri")
        }
    }

    /**
     * Both handled codes expect a numeric id as the last path segment. The Uri from the repository
     * call is returned as is, and any other code returns null.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val db = MyApplication.get().repoData.value
        db.openDataBase()

        val match = uriMatcher.match(uri)
        val id = uri.lastPathSegment!!.toInt()

        when (match) {
            FAVORITE -> {
                return db.addFavorite(id)
            }

            HISTORY_ITEM -> {
                return db.add2history(id)
            }
        }
        return null
    }

    /**
     * Only FAVORITE removes anything, and its count comes from delFavorite. Every other code
     * reports 0 rows.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val db = MyApplication.get().repoData.value
        db.openDataBase()

        when (uriMatcher.match(uri)) {
            FAVORITE -> {
                val id = uri.lastPathSegment!!.toInt()

                return db.delFavorite(id)
            }
        }
        return 0
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        // Always reports 0 rows changed and never touches the repository.
        return 0
    }

    override fun onCreate(): Boolean {
        // Nothing is prepared here, because each request fetches and opens the repository itself.
        return true
    }

    companion object {
        /**
         * Built once when the companion object is initialized, then shared by every provider
         * instance.
         */
        private val uriMatcher = buildUriMatcher()

        /** all content method uri constants  */
        private const val TITLES = 1
        /**
         * The codes only need to be distinct, since each match result is compared by equality
         * alone.
         */
        private const val TITLE = 10
        private const val DETAIL = 2
        private const val DETAIL_BY_URL = 6
        private const val SEARCH = 3
        private const val FAVORITE = 5
        private const val FAVORITES = 4
        private const val HISTORY = 7
        private const val HISTORY_ITEM = 8
        private const val BLOCK = 9
        private const val WATCH_LATER = 14
        private const val LIST_IMAGES4ITEM = 12
        private const val CATEGORIES = 15

        private fun buildUriMatcher(): UriMatcher {
            // A URI that matches no pattern yields NO_MATCH (-1), which query turns into null and
            // getType turns into an exception.
            val matcher = UriMatcher(UriMatcher.NO_MATCH)

            // Each * matches exactly one path segment, which the handlers read through
            // lastPathSegment. Paths without * accept no extra segments.
            matcher.addURI("com.soft24hours.encyclopedia.genetics.free.offline.base", "titles", TITLES)
            matcher.addURI("com.soft24hours.encyclopedia.genetics.free.offline.base", "categories", CATEGORIES)
            matcher.addURI("com.soft24hours.encyclopedia.genetics.free.offline.base", "detail/*", DETAIL)
            matcher.addURI("com.soft24hours.encyclopedia.genetics.free.offline.base", "title/*", TITLE)
            matcher.addURI("com.soft24hours.encyclopedia.genetics.free.offline.base", "detail_by_url/*", DETAIL_BY_URL)
            matcher.addURI("com.soft24hours.encyclopedia.genetics.free.offline.base", "search", SEARCH)
            matcher.addURI("com.soft24hours.encyclopedia.genetics.free.offline.base", "favorites", FAVORITES)
            matcher.addURI("com.soft24hours.encyclopedia.genetics.free.offline.base", "favorite/*", FAVORITE)
            matcher.addURI("com.soft24hours.encyclopedia.genetics.free.offline.base", "history", HISTORY)
            matcher.addURI("com.soft24hours.encyclopedia.genetics.free.offline.base", "history_iem/*", HISTORY_ITEM)
            matcher.addURI("com.soft24hours.encyclopedia.genetics.free.offline.base", "block_content/*", BLOCK)
            matcher.addURI("com.soft24hours.encyclopedia.genetics.free.offline.base", "watch_later", WATCH_LATER)
            matcher.addURI("com.soft24hours.encyclopedia.genetics.free.offline.base", "list_images4item/*", LIST_IMAGES4ITEM)

            return matcher
        }
    }
}
