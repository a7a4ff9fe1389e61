/*
 * Wraps an edit callback so that invoking it passes this task's uuid.
 */
package io.github.quatetix.tasks

internal class EditTaskAction(
    private val edit: (String) -> Unit,
    private val task: TaskItem,
) : () -> Unit {
    override fun invoke() {
        edit(task.uuid)
    }
}
