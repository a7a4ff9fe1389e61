/*
 * Serves a read-only, single-row cursor holding the number of tasks counted for today. It gets
 * that number by running a "home" snapshot through TasksRepository in the device's default time
 * zone. Queries must use exactly URI, with no selection, arguments or sort order. The cursor
 * registers for change notifications on URI, and the companion's changed method fires them so
 * observers requery.
 */
package io.github.quatetix.tasks

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.net.Uri
import java.time.ZoneId

class LauncherBadgeProvider : ContentProvider() {
    override fun onCreate(): Boolean = true
    override fun getType(uri: Uri): String = "vnd.android.cursor.item/vnd.aurora.launcher-badge"
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): MatrixCursor {
        // The projection must be null or exactly ["count"]; for example ["count", "x"] or ["x"]
        // throws.
        if (uri != URI || selection != null || selectionArgs != null || sortOrder != null || (projection != null && projection.toList() != listOf("count"))) {
            throw IllegalArgumentException("Unsupported badge query")
        }
        val app = context!!.applicationContext as Application
        val summary = TasksRepository(app).execute(
            command(
                "snapshot",
                "view" to "home",
                "zone" to ZoneId.systemDefault().id,
            ),
        )
        // The long is clamped into Int range: a negative count becomes 0, and 3,000,000,000
        // becomes Int.MAX_VALUE.
        val count = summary.getJSONObject("counts").getLong("today")
            .coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
        return MatrixCursor(arrayOf("count")).apply {
            addRow(arrayOf<Any>(count))
            setNotificationUri(app.contentResolver, URI)
        }
    }
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("Badge is read only")
    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = throw UnsupportedOperationException("Badge is read only")
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("Badge is read only")
    companion object {
        val URI: Uri = Uri.parse("content://io.github.quatetix.tasks.badges/count")
        fun changed(context: Context) {
            // Any throwable from notifyChange is swallowed, so signalling a badge change never
            // fails the caller.
            runCatching { context.contentResolver.notifyChange(URI, null) }
        }
    }
}
