/*
 * Describes a task list; by default it is local with account name Local, sorted by "due", with
 * completed tasks hidden.
 */
package io.github.quatetix.tasks

import org.json.JSONObject

data class TaskList(
    val id: String,
    val name: String,
    val color: String,
    val icon: String,
    val writable: Boolean,
    val local: Boolean = true,
    val accountName: String = "Local",
    val account: String? = null,
    val sort: String = "due",
    val showCompleted: Boolean = false,
    val widths: JSONObject = JSONObject(),
)
