/*
 * Defers a TaskListBodyToggle call for one task and model until invoked.
 */
package io.github.quatetix.tasks

internal class ToggleTaskAction(
    private val task: TaskItem,
    private val model: TasksModel,
) : () -> Unit {
    override fun invoke() {
        TaskListBodyToggle(model = model, task = task)
    }
}
