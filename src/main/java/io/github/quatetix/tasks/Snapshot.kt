/*
 * Turns one JSON payload into typed views of the task workspace, with tasks, lists, folders,
 * sections, icons and pinned order all built when the object is constructed. A required key that
 * is missing makes construction throw rather than a later access. Lists are ordered by the
 * workspace's collection ids. The folder, layout and pinned settings are looked up per call from
 * the collections map, keyed by list id.
 */
package io.github.quatetix.tasks

import org.json.JSONObject

data class Snapshot(val json: JSONObject) {
    private val workspace = json.getJSONObject("workspace")
    /**
     * Collection ids in their stored order; they are used only to sort lists.
     */
    private val order = workspace.getJSONArray("collections").objects().map { it.getString("id") }
    val tasks = json.getJSONArray("tasks").objects().map { TaskItem(it) }
    /**
     * This must stay below the tasks property, because Kotlin initialises properties in
     * declaration order.
     */
    val hasReminders = json.optBoolean("has_reminders") || tasks.any { it.dueLabel() != null || it.hasReminder }
    /**
     * Lists with no matching collection get index -1, which maps to Int.MAX_VALUE. The stable sort
     * keeps them last in their JSON order, so order [b, a] with lists a, b, c gives b, a, c.
     */
    val lists = json.getJSONArray("lists").objects().map {
        TaskList(
            id = it.getString("id"),
            name = it.getString("name"),
            color = it.getString("color"),
            icon = it.getString("icon"),
            writable = it.getBoolean("writable"),
            local = it.optBoolean("local", true),
            accountName = it.optString("account_name", "Local"),
            account = it.optional("account"),
            sort = it.optString("sort", "due"),
            showCompleted = it.optBoolean("show_completed"),
            widths = it.optJSONObject("widths") ?: JSONObject()
        )
    }.sortedBy { order.indexOf(it.id).takeIf { position -> position >= 0 } ?: Int.MAX_VALUE }
    val folders = workspace.getJSONArray("folders").objects()
        .map { TaskFolder(it.getString("id"), it.getString("name"), it.optBoolean("collapsed")) }
    internal val sections = workspace.getJSONArray("sections").objects()
        .map { TaskSection(it.getString("id"), it.getString("collection"), it.getString("name"), it.optBoolean("collapsed")) }
    /**
     * With associateBy, a duplicate id keeps its last entry.
     */
    private val collections = workspace.getJSONArray("collections").objects().associateBy { it.getString("id") }
    val icons = json.optJSONArray("icons")?.objects()
        ?.map { it.getString("id") to it.getString("name") } ?: emptyList()
    val pinnedOrder = json.optJSONArray("pinned_order")?.let { array ->
        (0 until array.length()).map { array.getString(it) }
    } ?: emptyList()

    fun folder(list: TaskList): String? = collections[list.id]?.optional("folder")
    /**
     * Falls back to "list" both when the collection is unknown and when it has no layout key.
     */
    fun layout(list: String): String = collections[list]?.optString("layout", "list") ?: "list"
    fun pinned(list: TaskList): Boolean = collections[list.id]?.optBoolean("pinned") ?: false
    /**
     * Throws if "counts" is absent; an unknown id gives 0.
     */
    fun count(id: String): Int = json.getJSONObject("counts").optInt(id)
}
