package io.github.quatetix.tasks

/**
 * Resolves the key handed to items by index.
 */
private class TaskListNestedKeyAt(
    private val key: (TaskItem) -> Any,
    private val items: List<TaskItem>,
) : (Int) -> Any {
    /**
     * Keys must be unique across items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
