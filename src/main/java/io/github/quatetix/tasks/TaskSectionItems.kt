/*
 * Adds one task section's rows to a lazy list: a row per task unless the section is collapsed,
 * then an entry row if the current list is writable. The entry row still gets every task, even
 * when the section is collapsed.
 */
package io.github.quatetix.tasks

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.graphics.Color

internal class TaskSectionItems(
    private val taskSection: TaskSection?,
    private val tasks: List<TaskItem>,
    private val current: TaskList,
    private val section: String?,
    private val drag: TaskDrag,
    private val color: Color,
    private val model: TasksModel,
    private val taskList: TaskList,
    private val edit: (String) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // A null taskSection counts as expanded, so all its tasks are shown.
        val list = if (taskSection?.collapsed == true) emptyList() else tasks
        // Rows are keyed by task uuid, and Compose requires keys to be unique within the list.
        lazyColumn.items(
            count = list.size,
            key = { i -> list[i].uuid }
        ) { i ->
            val task = list[i]
            TaskListBodyRow(
                drag = drag,
                color = color,
                model = model,
                list = taskList,
                edit = edit,
                task = task,
                root = true
            )
        }
        // Entry row for adding a task, shown only on writable lists
        if (current.writable) {
            // A null section becomes "none" in the key, for example entry:L1:none.
            lazyColumn.item(
                key = "entry:${current.id}:${section ?: "none"}"
            ) {
                TaskListBodyEntry(
                    drag = drag,
                    model = model,
                    current = current,
                    section = section,
                    tasks = tasks
                )
            }
        }
    }
}
