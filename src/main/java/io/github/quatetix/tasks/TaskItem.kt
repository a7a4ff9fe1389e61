/*
 * Wraps one task's JSON and reads its fields at construction. It works out from the due object
 * whether the task is overdue and what due label to show. Both methods test the due forms in the
 * same order: Date, Utc, Floating, then Zoned, which is a local timestamp paired with a zone id.
 */
package io.github.quatetix.tasks

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

import org.json.JSONObject

data class TaskItem(val json: JSONObject) {
    /**
     * Required fields use get calls, so a missing key or a wrong type throws JSONException while
     * the item is being constructed.
     */
    val uuid = json.getString("uuid"); val revision = json.getLong("revision"); val position = json.getLong("position")
    val title = json.getString("title"); val description = json.getString("description")
    val notes = json.getString("notes"); val list = json.getString("list")
    val section = json.optional("section"); val completed = json.getBoolean("completed"); val trashed = json.getBoolean("trashed")
    val conflict = json.getBoolean("conflict"); val dirty = json.optBoolean("dirty"); val priority = json.getInt("priority")
    val hasReminder = !json.isNull("reminder")
    /**
     * timed holds only when a due object exists and dueDate is null.
     */
    private val due = json.optJSONObject("due"); val dueDate = due?.optional("Date"); val timed = due != null && dueDate == null

    fun overdue(): Boolean {
        val current = due ?: return false
        // Completed or cancelled tasks are never overdue, whatever their due value.
        if (completed || json.optString("status") == "CANCELLED") return false
        return when {
            // The Date form compares calendar days, so a task due today is not overdue until
            // tomorrow.
            dueDate != null -> LocalDate.parse(dueDate).isBefore(LocalDate.now())
            current.has("Utc") -> OffsetDateTime.parse(current.getString("Utc")).toInstant().isBefore(Instant.now())
            current.has("Floating") -> LocalDateTime.parse(current.getString("Floating")).isBefore(LocalDateTime.now())
            current.has("Zoned") -> {
                // Index 0 is the local timestamp and index 1 is the zone id.
                val zoned = current.getJSONArray("Zoned")
                LocalDateTime.parse(zoned.getString(0))
                    .atZone(ZoneId.of(zoned.getString(1)))
                    .toInstant()
                    .isBefore(Instant.now())
            }
            else -> false
        }
    }

    /**
     * Utc and Zoned times are shown in the system zone and Floating times as stored, all in the
     * default locale's short style; the result is null when no due form matches.
     */
    fun dueLabel(): String? {
        val locale = Locale.getDefault()
        val dateOnly = DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT).withLocale(locale)
        val dateTime = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withLocale(locale)
        return when {
            dueDate != null -> LocalDate.parse(dueDate).format(dateOnly)
            due?.has("Utc") == true -> OffsetDateTime.parse(due.getString("Utc"))
                .atZoneSameInstant(ZoneId.systemDefault()).format(dateTime)
            due?.has("Floating") == true -> LocalDateTime.parse(due.getString("Floating")).format(dateTime)
            due?.has("Zoned") == true -> {
                val zoned = due.getJSONArray("Zoned")
                LocalDateTime.parse(zoned.getString(0))
                    .atZone(ZoneId.of(zoned.getString(1)))
                    .withZoneSameInstant(ZoneId.systemDefault())
                    .format(dateTime)
            }
            else -> null
        }
    }
}
