package io.github.quatetix.tasks

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.net.Uri
import java.time.Instant
import java.time.ZoneId

/**
 * Read-only provider listing the dated tasks ahead, in order, for agenda widgets.
 */
class AgendaProvider : ContentProvider() {
    override fun onCreate(): Boolean = true
    override fun getType(uri: Uri): String = "vnd.android.cursor.dir/vnd.aurora.agenda"
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): MatrixCursor {
        // Only the exact agenda URI is served, with no selection or sort, and known columns only.
        val columns = projection ?: COLUMNS
        if (uri != URI || selection != null || selectionArgs != null || sortOrder != null || columns.any { it !in COLUMNS }) {
            throw IllegalArgumentException("Unsupported agenda query")
        }
        val app = context!!.applicationContext as Application
        val agenda = TasksRepository(app).execute(
            command(
                "calendar_agenda",
                "now" to Instant.now().epochSecond,
                "zone" to ZoneId.systemDefault().id,
            ),
        )
        return MatrixCursor(columns).apply {
            agenda.getJSONArray("items").objects().forEach { item ->
                addRow(columns.map { column -> item.get(column).let { if (it is Boolean) (if (it) 1 else 0) else it } })
            }
            setNotificationUri(app.contentResolver, URI)
        }
    }
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("Agenda is read only")
    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = throw UnsupportedOperationException("Agenda is read only")
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("Agenda is read only")
    companion object {
        val URI: Uri = Uri.parse("content://io.github.quatetix.tasks.agenda/tasks")
        val COLUMNS = arrayOf("uuid", "title", "list", "start", "all_day")
        fun changed(context: Context) {
            // Failures are swallowed so an agenda refresh never breaks the caller.
            runCatching { context.contentResolver.notifyChange(URI, null) }
        }
    }
}
