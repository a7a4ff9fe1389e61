/*
 * Draws the row for the task at the given index of items, handing the drag state, color, model,
 * list and edit callback to TaskListBodyRow with the last flag false.
 */
package io.github.quatetix.tasks

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private class TaskItemRowContent(
    private val items: List<TaskItem>,
    private val drag: TaskDrag,
    private val color: Color,
    private val model: TasksModel,
    private val list: TaskList,
    private val edit: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val task = items[index]
        TaskListBodyRow(drag, color, model, list, edit, task, false)
    }
}
