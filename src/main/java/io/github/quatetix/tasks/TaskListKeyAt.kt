package io.github.quatetix.tasks

/**
 * items に渡す key をインデックス位置で解決する。
 */
private class TaskListKeyAt(
    private val key: (TaskItem) -> Any,
    private val items: List<TaskItem>,
) : (Int) -> Any {
    /**
     * Keys must be unique across items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
