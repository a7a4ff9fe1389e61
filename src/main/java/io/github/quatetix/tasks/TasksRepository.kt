/*
 * Wraps the native tasks store, sending each command as an api-1 JSON payload against one SQLite
 * file and unwrapping the reply into its data object or a TasksFailure. After a command, it
 * notifies the widget, reminder and badge providers according to the command's op. network passes
 * the secret and root bytes through and always refreshes the badge.
 */
package io.github.quatetix.tasks

import android.app.Application
import java.io.File
import org.json.JSONObject

class TasksRepository(private val application: Application) {
    /**
     * The same database path is used for both local and network commands.
     */
    private val path = File(application.filesDir, "tasks/data.sqlite3").absolutePath

    fun execute(command: JSONObject): JSONObject {
        val payload = JSONObject().put("api", 1).put("command", command)
        val result = response(NativeTasks.execute(path, payload.toString()))
        // Operations that change tasks refresh the agenda widget and the scheduled reminders.
        if (command.optString("op") in setOf("create", "capture_web", "edit", "complete", "trash", "resolve_conflict")) {
            AgendaProvider.changed(application)
            TaskReminders.changed(application)
        }
        // Every operation that is not read-only may change the badge count.
        if (
            command.optString("op") !in setOf("snapshot", "detail", "alarms", "calendar_agenda", "web_destinations", "archived_lists", "export_snapshot", "accounts", "workspace", "sync_status", "sync_begin", "sync_cancel", "review_reconciliation")
        ) {
            LauncherBadgeProvider.changed(application)
        }
        return result
    }

    fun network(command: JSONObject, secret: ByteArray, roots: ByteArray): JSONObject {
        val payload = JSONObject().put("api", 1).put("command", command)
        val result = response(NativeTasks.network(path, payload.toString(), secret, roots))
        LauncherBadgeProvider.changed(application)
        return result
    }

    private fun response(text: String): JSONObject {
        val value = JSONObject(text)
        // Rejects replies from a native library speaking a different api version before any field
        // is read.
        check(value.getInt("api") == 1) { "Update the app and native library together" }
        if (value.getBoolean("ok")) return value.getJSONObject("data")
        val error = value.getJSONObject("error")
        // A failed reply surfaces its kind and message as a TasksFailure, which TasksModel shows
        // as the error text.
        throw TasksFailure(error.getString("kind"), error.getString("message"))
    }
}
