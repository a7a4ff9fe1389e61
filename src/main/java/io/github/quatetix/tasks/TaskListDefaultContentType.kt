package io.github.quatetix.tasks

/** The default content type (null). */
private object TaskListDefaultContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?) = null
}
