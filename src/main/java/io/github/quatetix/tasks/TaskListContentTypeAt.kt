package io.github.quatetix.tasks

/** Resolves the content type by index as well (for the contentType argument of items). */
private class TaskListContentTypeAt(
    private val contentType: (TaskItem) -> Any?,
    private val items: List<TaskItem>,
) : (Int) -> Any? {
    /**
     * An out-of-range index throws; a null result puts items in one group.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
