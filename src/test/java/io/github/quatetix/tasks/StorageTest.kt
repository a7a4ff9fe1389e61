/*
 * Drives TasksRepository.execute directly with command(...) requests on the Robolectric
 * application, with no UI. Results are wrapped in TaskItem or Snapshot. Each edit or completion
 * must pass the revision from the latest result, and refused requests throw TasksFailure with a
 * string kind. Snapshots and alarms ask for zone UTC, and due dates are built in UTC, so
 * date-based views do not depend on the machine's zone.
 */
package io.github.quatetix.tasks

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val app = RuntimeEnvironment.getApplication()
    private val repository = TasksRepository(app)

    private fun run(op: String, vararg values: Pair<String, Any?>) = repository.execute(command(op, *values))
    /**
     * A null list puts the task in the default list, which is inbox, as the list view in
     * createCompleteAndViews shows.
     */
    private fun create(title: String, section: String? = null) = TaskItem(run("create", "title" to title, "list" to null, "section" to section))
    /**
     * Sends every editable field; the revision comes from the TaskItem passed in, so passing an
     * older copy makes the request stale.
     */
    private fun edit(task: TaskItem, title: String = task.title, due: JSONObject? = null, priority: Int = 0) = TaskItem(run(
        "edit", "uuid" to task.uuid, "revision" to task.revision, "title" to title, "notes" to "", "description" to "",
        "due" to due, "priority" to priority, "list" to task.list,
    ))
    private fun view(view: String, list: String? = null, search: String = "", completed: Boolean? = false) = Snapshot(run(
        "snapshot", "view" to view, "list" to list, "search" to search, "show_completed" to completed, "zone" to "UTC",
    ))
    private fun titles(view: String, list: String? = null, search: String = "", completed: Boolean? = false) =
        view(view, list, search, completed).tasks.map { it.title }
    /**
     * assertThrows returns the thrown TasksFailure, and only its kind string is compared.
     */
    private fun kind(block: () -> Unit) = assertThrows(TasksFailure::class.java) { block() }.kind
    /**
     * A drop identifies a task by its uuid, its revision and its current position.
     */
    private fun ref(task: TaskItem) = JSONObject().put("uuid", task.uuid).put("revision", task.revision).put("position", task.position)

    @Test
    fun freshStoreHasInbox() {
        val home = view("home")
        assertEquals(listOf("Inbox"), home.lists.map { it.name })
        // A fresh store counts zero tasks both overall and in inbox.
        assertEquals(listOf(0, 0), listOf(home.count("all"), home.count("inbox")))
        assertEquals("inbox", home.json.getString("default_list"))
    }

    @Test
    fun createCompleteAndViews() {
        val milk = create("Buy milk")
        // Due today in UTC and priority 1, so the task shows in both today and flagged.
        edit(create("Call mum"), due = JSONObject().put("Date", LocalDate.now(ZoneOffset.UTC).toString()), priority = 1)
        run("complete", "uuid" to milk.uuid, "revision" to milk.revision, "completed" to true, "zone" to "UTC")
        // Buy milk is completed and completed tasks are hidden by default, so only Call mum
        // remains.
        assertEquals(listOf("Call mum"), titles("today"))
        assertEquals(listOf("Call mum"), titles("flagged"))
        assertEquals(listOf("Call mum"), titles("list", "inbox", completed = null))
        assertEquals(setOf("Call mum", "Buy milk"), titles("all", completed = true).toSet())
        // The search "MILK" matches "Buy milk" whatever the case, and with completed tasks shown,
        // the today view finds it.
        assertEquals(listOf("Buy milk"), titles("today", search = "MILK", completed = true))
        // Each count leaves out the completed task: one in today, one overall, one in inbox.
        assertEquals(listOf(1, 1, 1), view("home").let { listOf(it.count("today"), it.count("all"), it.count("inbox")) })
        // A new repository reads the same stored data.
        assertEquals(2, Snapshot(TasksRepository(app).execute(command("snapshot", "view" to "all", "show_completed" to true))).tasks.size)
    }

    @Test
    fun refusedEditsAndTrash() {
        val task = create("Draft")
        val edited = edit(task, "Final")
        // The edit reuses the revision from before the first edit, so it is refused as stale.
        assertEquals("stale", kind { edit(task, "Other") })
        // A title that is only blank is invalid, both on edit and on create.
        assertEquals("invalid", kind { edit(edited, " ") })
        assertEquals("invalid", kind { create("") })
        // A trashed task shows only in the trash view and drops out of all.
        run("trash", "uuid" to edited.uuid, "list" to edited.list)
        assertEquals(listOf("Final"), titles("trash"))
        assertEquals(emptyList<String>(), titles("all"))
    }

    @Test
    fun dropIntoSectionAfterAnchor() {
        val section = run("create_section", "name" to "Doing", "list" to "inbox").getString("id")
        // Creates a, b and c inside the section and d outside any section.
        val (a, _, _) = listOf("a", "b", "c").map { create(it, section) }
        val d = create("d")
        // Manual sort makes the drop anchor decide the position.
        run("set_list_options", "list" to "inbox", "sort" to "manual", "show_completed" to false)
        // Moves d from no section into the section, placed just after a.
        run(
            "drop_task", "task" to ref(d), "list" to "inbox", "original_section" to null, "section" to section, "anchor" to ref(a),
            "after" to true, "sort" to "manual", "show_completed" to false, "zone" to "UTC",
        )
        // After the drop, d sits right after its anchor: a, d, b, c.
        assertEquals(listOf("a", "d", "b", "c"), view("list", "inbox", completed = null).tasks.filter { it.section == section }.map { it.title })
    }

    @Test
    fun alarmsAreDueOnce() {
        // A fixed clock keeps "due" and "next" the same on every run.
        val now = 1_800_000_000L
        val timed = edit(create("Dentist"), due = JSONObject().put("Utc", Instant.ofEpochSecond(now - 60).toString()))
        edit(create("Taxes"), due = JSONObject().put("Date", "2030-01-02"))
        fun alarms() = run("alarms", "now" to now, "zone" to "UTC", "date_hour" to 8, "date_minute" to 30)
        val first = alarms()
        val tag = first.getJSONArray("due").getJSONObject(0).getString("tag")
        // Only the timed task is already due, while both tasks count as active.
        assertEquals(listOf(1, 2), listOf(first.getJSONArray("due").length(), first.getJSONArray("active").length()))
        // The next alarm is the date-only task's day at date_hour:date_minute (8:30) in UTC.
        assertEquals(LocalDate.parse("2030-01-02").atTime(8, 30).toEpochSecond(ZoneOffset.UTC), first.getLong("next"))
        // Acknowledging the tag returned for the due alarm keeps it from being due again at the
        // same now.
        run("acknowledge", "uuid" to timed.uuid, "tag" to tag)
        assertEquals(0, alarms().getJSONArray("due").length())
    }
}
