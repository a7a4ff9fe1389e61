/*
 * Draws one task card for a lazy list index. Editing is allowed only when the model is not busy,
 * the task has no conflict and its list in the snapshot is writable. The edit and toggle callbacks
 * are remembered per task.
 */
package io.github.quatetix.tasks

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

private class TaskItemContent(
    private val items: List<TaskItem>,
    private val color: Color,
    private val model: TasksModel,
    private val snapshot: Snapshot,
    private val edit: (TaskItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val task = items[index]
        // A task whose list is absent from the snapshot yields null here, which is not equal to
        // true, so editing stays off.
        val canEdit = !model.busy && !task.conflict &&
            snapshot.lists.firstOrNull { it.id == task.list }?.writable == true
        val onEdit = remember(edit, task) { { edit(task) } }
        val onComplete = remember(model, task) { ToggleTaskAction(task, model) }
        // True only when the task's list is not local.
        val remote = snapshot.lists.firstOrNull { it.id == task.list }?.local == false
        TaskCard(
            task,
            color,
            canEdit,
            onEdit,
            onComplete,
            false,
            remote,
        )
    }
}
