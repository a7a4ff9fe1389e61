/*
 * Holds a folder's id, display name and collapsed flag, which defaults to false.
 */
package io.github.quatetix.tasks

data class TaskFolder(
    val id: String,
    val name: String,
    val collapsed: Boolean = false,
)
