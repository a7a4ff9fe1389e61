/*
 * Immutable section record with a collapsed flag that defaults to false.
 */
package io.github.quatetix.tasks

internal data class TaskSection(val id: String, val list: String, val name: String, val collapsed: Boolean = false)
