// Stands in for the native library's iCalendar (VTODO) reading and writing.
package aurora.tasks.client

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/** The task fields a VTODO carries; due as the app's JSON ({"Date"}, {"Utc"}, {"Floating"}, {"Zoned"}). */
internal data class Todo(
    val uid: String, val title: String, val description: String, val notes: String, val due: JSONObject?,
    val priority: Long, val completed: Boolean, val completedAt: Long?, val reminder: Long?, val section: String?,
) {
    /** The fields a conflict compares and shows (the `remote` of a task). */
    fun remote(): JSONObject = JSONObject().put("title", title).put("description", description).put("notes", notes)
        .put("due", due ?: JSONObject.NULL).put("priority", priority).put("completed", completed)

    fun sameContent(other: Todo) = title == other.title && description == other.description && notes == other.notes &&
        due?.let(::dueLine) == other.due?.let(::dueLine) && priority == other.priority && completed == other.completed

    fun toICal(): String {
        val lines = mutableListOf("BEGIN:VCALENDAR", "VERSION:2.0", "PRODID:-//Aurora Tasks//EN", "BEGIN:VTODO",
            "UID:$uid", "DTSTAMP:" + STAMP.format(Instant.now().atOffset(ZoneOffset.UTC)), "SUMMARY:" + escape(title))
        if (description.isNotEmpty()) lines += "DESCRIPTION:" + escape(description)
        if (notes.isNotEmpty()) lines += "X-AURORA-NOTES:" + escape(notes)
        due?.let { lines += dueLine(it) }
        if (priority > 0) lines += "PRIORITY:$priority"
        lines += "STATUS:" + if (completed) "COMPLETED" else "NEEDS-ACTION"
        if (completed) lines += "COMPLETED:" + STAMP.format(Instant.ofEpochSecond(completedAt ?: Instant.now().epochSecond).atOffset(ZoneOffset.UTC))
        section?.let { lines += "X-AURORA-SECTION:" + escape(it) }
        reminder?.let {
            lines += listOf("BEGIN:VALARM", "ACTION:DISPLAY", "DESCRIPTION:" + escape(title),
                "TRIGGER;VALUE=DATE-TIME:" + STAMP.format(Instant.ofEpochSecond(it).atOffset(ZoneOffset.UTC)), "END:VALARM")
        }
        lines += listOf("END:VTODO", "END:VCALENDAR")
        return lines.joinToString("") { fold(it) + "\r\n" }
    }

    companion object {
        /** Reads the first VTODO of an iCalendar text, or null when it holds none. */
        fun parse(text: String): Todo? {
            val props = HashMap<String, Pair<Map<String, String>, String>>()
            var depth = 0; var inTodo = false; var inAlarm = false; var trigger: Long? = null
            for (line in text.replace("\r\n", "\n").replace("\n ", "").replace("\n\t", "").split("\n")) {
                val colon = quotedIndexOf(line, ':').takeIf { it > 0 } ?: continue
                val head = line.substring(0, colon).split(';'); val value = line.substring(colon + 1)
                val name = head[0].uppercase()
                val params = head.drop(1).associate { it.substringBefore('=').uppercase() to it.substringAfter('=').trim('"') }
                when {
                    name == "BEGIN" && value.equals("VTODO", true) && !inTodo && depth == 0 -> inTodo = true
                    name == "BEGIN" && value.equals("VALARM", true) && inTodo -> inAlarm = true
                    name == "END" && value.equals("VALARM", true) -> inAlarm = false
                    name == "END" && value.equals("VTODO", true) && inTodo -> { depth = 1; inTodo = false }
                    inAlarm -> if (name == "TRIGGER" && params["VALUE"] == "DATE-TIME") trigger = runCatching { instant(value) }.getOrNull()
                    inTodo -> props.putIfAbsent(name, params to value)
                }
            }
            val uid = props["UID"]?.second ?: return null
            val due = props["DUE"]?.let { (params, value) -> runCatching { due(params, value) }.getOrNull() }
            val status = props["STATUS"]?.second?.uppercase()
            return Todo(uid, unescape(props["SUMMARY"]?.second ?: ""), unescape(props["DESCRIPTION"]?.second ?: ""),
                unescape(props["X-AURORA-NOTES"]?.second ?: ""), due, props["PRIORITY"]?.second?.trim()?.toLongOrNull()?.coerceIn(0, 9) ?: 0,
                status == "COMPLETED" || (status == null && props.containsKey("COMPLETED")),
                props["COMPLETED"]?.second?.let { runCatching { instant(it) }.getOrNull() }, trigger, props["X-AURORA-SECTION"]?.second?.let(::unescape))
        }

        private val STAMP: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'")
        private val LOCAL: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss")
        private val DATE: DateTimeFormatter = DateTimeFormatter.BASIC_ISO_DATE
        private val ISO_LOCAL: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

        /** The DUE line of a due value (also its normal form for comparing). */
        fun dueLine(due: JSONObject): String = when {
            due.has("Date") -> "DUE;VALUE=DATE:" + LocalDate.parse(due.getString("Date")).format(DATE)
            due.has("Utc") -> "DUE:" + STAMP.format(dueInstant(due, ZoneOffset.UTC).atOffset(ZoneOffset.UTC))
            due.has("Floating") -> "DUE:" + LocalDateTime.parse(due.getString("Floating")).format(LOCAL)
            else -> due.getJSONArray("Zoned").let { "DUE;TZID=${it.getString(1)}:" + LocalDateTime.parse(it.getString(0)).format(LOCAL) }
        }

        private fun due(params: Map<String, String>, value: String): JSONObject = when {
            params["VALUE"] == "DATE" || value.length == 8 -> JSONObject().put("Date", LocalDate.parse(value, DATE).toString())
            value.endsWith("Z") -> JSONObject().put("Utc", instant(value).let { Instant.ofEpochSecond(it).toString() })
            params["TZID"] != null -> JSONObject().put("Zoned", JSONArray().put(LocalDateTime.parse(value, LOCAL).format(ISO_LOCAL)).put(params["TZID"]))
            else -> JSONObject().put("Floating", LocalDateTime.parse(value, LOCAL).format(ISO_LOCAL))
        }

        private fun instant(value: String): Long = LocalDateTime.parse(value.trim().removeSuffix("Z"), LOCAL).toEpochSecond(ZoneOffset.UTC)

        private fun quotedIndexOf(line: String, char: Char): Int {
            var quoted = false
            line.forEachIndexed { i, c -> if (c == '"') quoted = !quoted else if (c == char && !quoted) return i }
            return -1
        }

        private fun escape(text: String) = text.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\r\n", "\\n").replace("\n", "\\n")

        private fun unescape(text: String) = Regex("""\\([\\;,nN])""").replace(text) { if (it.groupValues[1].equals("n", true)) "\n" else it.groupValues[1] }

        /** Folds a content line at 74 octets-ish (by characters, never splitting a surrogate pair). */
        private fun fold(line: String): String {
            if (line.length <= 74) return line
            val out = StringBuilder(); var start = 0
            while (start < line.length) {
                var end = minOf(line.length, start + if (start == 0) 74 else 73)
                if (end < line.length && Character.isHighSurrogate(line[end - 1])) end--
                if (start > 0) out.append("\r\n ")
                out.append(line, start, end); start = end
            }
            return out.toString()
        }
    }
}
