/*
 * Draws the tasks of one reminder list, or of a search or list-less view, either as a horizontal
 * board of section columns or as a vertical list under a title header. TaskListBody groups tasks
 * by section and hands rows, section headings and new-reminder entries to the internal helpers
 * below. All of these share one TaskDrag, so cards, headings and entries each register as drop
 * zones inside TaskDragHost. Whenever the drag state holds a frozen snapshot, grouping uses it
 * instead of the live one, so the layout holds still during a move. Completing a task goes through
 * TaskListBodyToggle, which sends a "complete" command to the model.
 */
package io.github.quatetix.tasks

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.ZoneId

@Composable
fun TaskListBody(snapshot: Snapshot, list: TaskList?, title: String, model: TasksModel, edit: (String) -> Unit) {
    // The columns layout only applies to a concrete list while not searching.
    val columns = list != null && snapshot.layout(list.id) == "columns" && model.search.isEmpty()
    // Keyed on list id, layout mode and search text, so switching any of them discards the old
    // drag state instead of carrying it into another view.
    val drag = remember(list?.id, columns, model.search) { TaskDrag() }
    val displaySnapshot = drag.frozen ?: snapshot
    val lazyListState = rememberLazyListState()
    val listAccent = list?.let { listColor(it.color) } ?: MaterialTheme.colorScheme.primary
    // In light theme the accent is pulled 30% toward black, which darkens light list colours.
    val accent = if (!isSystemInDarkTheme()) lerp(listAccent, Color.Black, 0.3f) else listAccent
    val listSections = displaySnapshot.sections.filter { it.list == list?.id }
    val unsectioned = displaySnapshot.tasks.filter { it.section == null }
    val groups = listSections.map { section -> Triple<String?, String, List<TaskItem>>(section.id, section.name, displaySnapshot.tasks.filter { it.section == section.id }) }.toMutableList().also {
        // The null-id group is added when the list has no sections (titled "Reminders"), when some
        // tasks have no section ("Unsectioned"), or when the drag state holds a frozen snapshot,
        // so an empty no-section target exists. For example, two sections with every task
        // sectioned give only two groups.
        if (listSections.isEmpty() || unsectioned.isNotEmpty() || drag.frozen != null) it += Triple(null, if (listSections.isEmpty()) "Reminders" else "Unsectioned", unsectioned)
    }
    // Editing needs a writable list, no active search and an idle model; this decides whether
    // TaskDragHost allows moves.
    val canEdit = list?.writable == true && model.search.isEmpty() && !model.busy

    fun toggle(task: TaskItem) = TaskListBodyToggle(model, task)

    @Composable
    fun row(task: TaskItem, card: Boolean) = TaskListBodyRow(drag, accent, model, list, edit, task, !card)

    @Composable
    fun heading(section: String?, name: String, tasks: List<TaskItem>) = TaskListBodyHeading(listSections, drag, model, section, name, tasks)

    @Composable
    fun entry(current: TaskList, section: String?, tasks: List<TaskItem>) = TaskListBodyEntry(drag, model, current, section, tasks)

    TaskDragHost(
        drag,
        snapshot,
        list,
        canEdit,
        accent,
        model,
    ) {
        if (columns) {
            val current = requireNotNull(list)
            // Worked example: a 400 dp screen gives 320 dp columns, while a 600 dp screen gives
            // 480, which is capped at 360.
            val columnWidth = (LocalConfiguration.current.screenWidthDp * 0.8f).coerceIn(280f, 360f).dp
            LazyRow(
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("task-board")
                    .taskScrollZone(drag, "board", lazyListState, true),
                state = lazyListState,
                contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The null-id group is keyed "unsectioned" so every column keeps a unique, stable
                // key.
                items(groups, key = { it.first ?: "unsectioned" }) { (sectionId, name, tasks) ->
                    Column(
                        modifier = Modifier
                            .width(columnWidth)
                            .fillMaxHeight(),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        heading(sectionId, name, tasks)
                        tasks.forEach { row(it, true) }
                        // A column for a read-only list gets no new-reminder entry and so no end
                        // drop zone.
                        if (current.writable) entry(current, sectionId, tasks)
                    }
                }
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .taskScrollZone(drag, "classic", lazyListState),
                state = lazyListState,
                contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 100.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                item("heading") { Column(modifier = Modifier.padding(start = 4.dp, bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(title, color = accent, fontSize = 40.sp, fontWeight = FontWeight.Bold, lineHeight = 46.sp)
                    // The subtitle counts the displayed tasks and appends "Local only" or the
                    // account name; with no list it shows only the count.
                    Text("${displaySnapshot.tasks.size} reminders${list?.let { if (it.local) " · Local only" else " · ${it.accountName}" } ?: ""}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                }
                // Section groups appear only for a concrete list outside search. Otherwise plain
                // cards come from the live snapshot and register no drop zones.
                if (list != null && model.search.isEmpty()) {
                    groups.forEach { (sectionId, name, tasks) ->
                        val section = listSections.firstOrNull { it.id == sectionId }
                        // Headings appear only when the list has real sections, so the lone
                        // "Reminders" group of an unsectioned list has none.
                        if (listSections.isNotEmpty()) item(key = "section:${sectionId ?: "none"}") { heading(sectionId, name, tasks) }
                        // A collapsed section emits no rows, but its heading and entry remain, so
                        // drops onto its start and end still work.
                        items(if (section != null && section.collapsed) emptyList() else tasks, key = { it.uuid }) { item -> row(item, false) }
                        if (list.writable) item(key = "entry:${list.id}:${sectionId ?: "none"}") { entry(list, sectionId, tasks) }
                    }
                } else {
                    items(snapshot.tasks, key = { it.uuid }) { task ->
                        TaskCard(task, accent, !model.busy && !task.conflict, { edit(task.uuid) }, { toggle(task) }, false, false)
                    }
                }
                // The empty-state message is shown only in the list-less view.
                if (snapshot.tasks.isEmpty() && list == null) item { EmptyState("No reminders", "Reminder lists from every selected account will appear like Calendar's remote and local groups.") }
            }
        }
    }
}

internal fun TaskListBodyToggle(model: TasksModel, task: TaskItem) {
    // Flips the completion flag and sends the task's revision with the device's time-zone id.
    model.mutate(command("complete", "uuid" to task.uuid, "revision" to task.revision, "completed" to !task.completed, "zone" to ZoneId.systemDefault().id))
}

// root marks a row of the flat list view; board columns draw cards.
@Composable
internal fun TaskListBodyRow(drag: TaskDrag, color: Color, model: TasksModel, list: TaskList?, edit: (String) -> Unit, task: TaskItem, root: Boolean) {
    Box(
        Modifier
            .taskDropZone(drag, "task:${task.uuid}", task.section, task)
            .graphicsLayer { alpha = if (drag.dragging && drag.source?.uuid == task.uuid) .3f else 1f },
    ) {
        // A card is interactive only when the model is idle, no drag runs, the task has no
        // conflict and the list is writable.
        TaskCard(task, color, !model.busy && !drag.dragging && !task.conflict && list != null && list.writable, { edit(task.uuid) }, { TaskListBodyToggle(model, task) }, !root, list != null && !list.local)
    }
}

@Composable
internal fun TaskListBodyHeading(listSections: List<TaskSection>, drag: TaskDrag, model: TasksModel, section: String?, name: String, tasks: List<TaskItem>) {
    val found = listSections.firstOrNull { it.id == section }
    Box(
        Modifier
            .testTag("task-drop-start:${section ?: "none"}")
            .taskDropZone(drag, "start:$section", section, anchor = tasks.firstOrNull { it.uuid != drag.source?.uuid }, after = false),
    ) {
        // Known sections get the full SectionHeading. The synthetic group shows only its name.
        if (found != null) SectionHeading(found, model)
        else Text(name, Modifier.padding(start = 4.dp, top = 12.dp, bottom = 8.dp), fontSize = 21.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun TaskListBodyEntry(drag: TaskDrag, model: TasksModel, current: TaskList, section: String?, tasks: List<TaskItem>) {
    Box(
        Modifier
            .testTag("task-drop-end:${section ?: "none"}")
            .taskDropZone(drag, "end:$section", section, anchor = tasks.lastOrNull { it.uuid != drag.source?.uuid }),
    ) {
        NewReminder(model, current.id, section)
    }
}
