package io.github.quatetix.tasks

/** コンテントタイプもインデックスで解決する (items の contentType: 呼び出し用)。 */
private class TaskListContentTypeAt(
    private val contentType: (TaskItem) -> Any?,
    private val items: List<TaskItem>,
) : (Int) -> Any? {
    /**
     * An out-of-range index throws; a null result puts items in one group.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
