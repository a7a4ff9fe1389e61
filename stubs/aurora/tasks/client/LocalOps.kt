// Stands in for the native library's local operations (everything but connect/sync/CalDAV/WebDAV).
package aurora.tasks.client

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/** Dispatches one command; runs inside Store.tx. The network half adds its ops here. */
internal fun local(store: Store, c: JSONObject): JSONObject = with(store) {
    when (val op = c.need("op")) {
        "snapshot" -> snapshot(c)
        "detail" -> taskJson(needTask(c.text("uuid")))
        "create" -> createTask(c.text("title"), c.text("list"), c.text("section"), "")
        "capture_web" -> createTask(c.text("title"), c.text("list"), null, c.text("url") ?: "")
        "complete" -> complete(c)
        "edit" -> edit(c)
        "trash" -> { trash(needTask(c.text("uuid"))); JSONObject() }
        "clear_completed" -> clearCompleted(c.text("list"))
        "delete_list" -> { forgetCalendar(c.text("list")); deleteList(c.text("list")) }
        "create_list" -> createList(c)
        "create_folder" -> createFolder(c)
        "create_section" -> createSection(c)
        "edit_list" -> editList(c)
        "edit_folder" -> editFolder(c)
        "edit_section" -> editSection(c)
        "delete_folder" -> deleteFolder(c.text("folder"))
        "delete_section" -> deleteSection(c.text("section"))
        "reorder" -> reorder(c)
        "move_list" -> moveList(c)
        "set_pinned" -> setPinned(c)
        "move_pinned" -> movePinned(c)
        "set_layout" -> setLayout(c)
        "set_list_options" -> setListOptions(c)
        "set_column_width" -> setColumnWidth(c)
        "drop_task" -> dropTask(c)
        "web_destinations" -> JSONObject().put("destinations", JSONArray(
            rows("select * from lists where writable = 1 order by position, rowid").map { JSONObject().put("id", it.id()).put("label", it.str("name")) }))
        "alarms" -> alarms(c)
        "acknowledge" -> { exec("insert or ignore into acknowledged(tag, uuid) values (?, ?)", c.need("tag"), c.need("uuid")); JSONObject() }
        "calendar_agenda" -> agenda(c)
        "accounts" -> JSONObject().put("accounts", JSONArray(rows("select * from accounts order by rowid").map { accountJson(it) }))
        "configure_account" -> configureAccount(c)
        "sync_cancel" -> { cancelled = true; JSONObject() }
        "resolve_conflict" -> resolveConflict(c)
        "share_list" -> shareList(c)
        "set_capture_list" -> setCaptureList(c)
        "configure_workspace" -> configureWorkspace(c)
        "workspace" -> workspace(c)
        "resolve_workspace" -> resolveWorkspace(c)
        else -> fail("unsupported", "Unknown operation \"$op\"")
    }
}

private fun zone(c: JSONObject): ZoneId =
    c.text("zone")?.let { runCatching { ZoneId.of(it) }.getOrElse { _ -> fail("invalid", "Unknown time zone $it") } } ?: ZoneId.systemDefault()

private fun requireTitle(value: String?): String = value?.trim().orEmpty().ifEmpty { fail("invalid", "A title is required") }

private fun requireName(value: String?): String = value?.trim().orEmpty().ifEmpty { fail("invalid", "A name is required") }

private fun Row.due(): JSONObject? = str("due")?.let { JSONObject(it) }

private fun Row.open() = !bool("completed") && !bool("trashed")

private fun Store.writableList(id: String?): Row =
    needList(id).also { if (!it.bool("writable")) fail("invalid", "List \"${it.str("name")}\" is read-only") }

/** A task of the request, refused when the request's revision is not the stored one or its list is read-only. */
private fun Store.current(c: JSONObject, field: JSONObject = c): Row {
    val task = needTask(field.text("uuid"))
    if (!field.isNull("revision") && field.getLong("revision") != task.long("revision"))
        fail("stale", "The task \"${task.str("title")}\" was changed meanwhile; reload and try again")
    writableList(task.str("list"))
    return task
}

private fun Store.nextPosition(list: String, section: String?): Long =
    rows("select coalesce(max(position) + 1, 0) as p from tasks where list = ? and coalesce(section, '') = ?", list, section ?: "").first().long("p")

private fun Store.snapshot(c: JSONObject): JSONObject {
    val zone = zone(c)
    val today = LocalDate.now(zone)
    val view = c.text("view") ?: "home"
    val lists = rows("select * from lists order by position, rowid")
    val list = c.text("list")?.let { id -> lists.firstOrNull { it.id() == id } }
    if (view == "list" && list == null) fail("not_found", "List ${c.text("list")} was not found")
    val all = rows("select * from tasks order by position, rowid")
    val open = all.filter { it.open() }
    val isToday = { t: Row -> t.due()?.let { dueDate(it, zone) <= today } == true }
    val flagged = { t: Row -> t.long("priority") in 1..4 }
    val showCompleted = c.flag("show_completed") ?: list?.bool("show_completed") ?: false
    val search = c.text("search")?.trim().orEmpty()
    val tasks = when {
        search.isNotEmpty() -> all.filter { t -> !t.bool("trashed") && listOf("title", "notes", "description").any { t.str(it)!!.contains(search, true) } }
        view == "home" -> emptyList()
        view == "trash" -> all.filter { it.bool("trashed") }
        else -> all.filter { t ->
            !t.bool("trashed") && when (view) {
                "today" -> isToday(t)
                "scheduled" -> t.due() != null
                "flagged" -> flagged(t)
                "all" -> true
                "list" -> t.str("list") == list!!.id()
                else -> fail("invalid", "Unknown view \"$view\"")
            }
        }
    }.filter { view == "trash" || showCompleted || !it.bool("completed") }
    val order: Comparator<Row> = when (if (view == "list") list!!.str("sort") else "due") {
        "priority" -> compareBy { it.long("priority").takeIf { p -> p > 0 } ?: 10 }
        "title" -> compareBy { it.str("title")!!.lowercase() }
        "manual" -> compareBy { it.long("position") }
        else -> compareBy { it.due()?.let { due -> dueInstant(due, zone) } ?: Instant.MAX }
    }
    val counts = JSONObject().put("today", open.count(isToday)).put("scheduled", open.count { it.due() != null })
        .put("flagged", open.count(flagged)).put("all", open.size)
    lists.forEach { l -> counts.put(l.id(), open.count { it.str("list") == l.id() }) }
    val workspace = JSONObject()
        .put("collections", JSONArray(lists.map {
            JSONObject().put("id", it.id()).put("folder", it.str("folder") ?: JSONObject.NULL).put("layout", it.str("layout")).put("pinned", it.bool("pinned"))
        }))
        .put("folders", JSONArray(rows("select * from folders order by position, rowid").map { folderJson(it) }))
        .put("sections", JSONArray(rows("select * from sections order by position, rowid").map { sectionJson(it) }))
    return JSONObject()
        .put("tasks", JSONArray(tasks.sortedWith(compareBy<Row> { it.bool("completed") }.then(order).thenBy { it.long("position") }).map { taskJson(it) }))
        .put("lists", JSONArray(lists.map { listJson(it) }))
        .put("workspace", workspace)
        .put("counts", counts)
        .put("icons", JSONArray(ICONS.map { (id, label) -> JSONObject().put("id", "$id-symbolic").put("name", label) }))
        .put("pinned_order", JSONArray(lists.filter { it.bool("pinned") }.sortedBy { it.long("pin_position") }.map { it.id() }))
        .put("has_reminders", open.any { it.due() != null || it["reminder"] != null })
        .put("default_list", defaultList())
}

private fun Store.createTask(title: String?, listId: String?, section: String?, notes: String): JSONObject {
    val text = requireTitle(title)
    val list = writableList(listId ?: defaultList())
    if (section != null && needSection(section).str("list") != list.id()) fail("invalid", "The section is not in list \"${list.str("name")}\"")
    val uuid = newId()
    exec("insert into tasks(uuid, list, section, position, title, notes, dirty) values (?, ?, ?, ?, ?, ?, ?)",
        uuid, list.id(), section, nextPosition(list.id(), section), text, notes, list.str("account") != null)
    bumpAccount(list.str("account"))
    return taskJson(needTask(uuid))
}

private fun Store.complete(c: JSONObject): JSONObject {
    val task = current(c)
    val done = c.flag("completed") ?: !task.bool("completed")
    exec("update tasks set completed = ?, completed_at = ?, status = ? where uuid = ?",
        done, if (done) Instant.now().epochSecond else null, if (done) "COMPLETED" else "NEEDS-ACTION", task.str("uuid"))
    return changed(task.str("uuid")!!)
}

private fun Store.edit(c: JSONObject): JSONObject {
    val task = current(c)
    val uuid = task.str("uuid")!!
    val due = if (!c.has("due")) task.str("due") else c.opt("due").takeIf { it != JSONObject.NULL }?.let { value ->
        runCatching { (value as? JSONObject ?: JSONObject(value.toString())).also { dueInstant(it, ZoneId.of("UTC")) } }
            .getOrElse { _ -> fail("invalid", "Unreadable due date $value") }.toString()
    }
    val priority = if (c.isNull("priority")) task.long("priority") else c.getLong("priority")
    if (priority !in 0..9) fail("invalid", "Priority must be between 0 and 9")
    val reminder = if (c.has("reminder")) (if (c.isNull("reminder")) null else c.getLong("reminder")) else task["reminder"]
    exec("update tasks set title = ?, notes = ?, description = ?, due = ?, priority = ?, reminder = ? where uuid = ?",
        if (c.has("title")) requireTitle(c.text("title")) else task.str("title"), c.text("notes") ?: task.str("notes"),
        c.text("description") ?: task.str("description"), due, priority, reminder, uuid)
    val target = c.text("list")
    if (target != null && target != task.str("list")) {
        writableList(target)
        bumpAccount(list(task.str("list"))?.str("account"))
        exec("update tasks set list = ?, section = null, position = ? where uuid = ?", target, nextPosition(target, null), uuid)
    }
    return changed(uuid)
}

private fun Store.trash(task: Row) {
    writableList(task.str("list"))
    val account = list(task.str("list"))?.str("account")
    exec("update tasks set trashed = 1, server_delete = ? where uuid = ?", account != null, task.str("uuid"))
    changed(task.str("uuid")!!)
}

private fun Store.clearCompleted(list: String?): JSONObject {
    if (list != null) needList(list)
    val done = rows("select * from tasks where completed = 1 and trashed = 0 and (? = '' or list = ?)", list ?: "", list ?: "")
    done.forEach { trash(it) }
    return JSONObject().put("count", done.size)
}

private fun Store.deleteList(id: String?): JSONObject {
    val list = needList(id)
    if (list.id() == "inbox") fail("invalid", "The Inbox can't be deleted")
    exec("delete from acknowledged where uuid in (select uuid from tasks where list = ?)", list.id())
    exec("delete from tasks where list = ?", list.id())
    exec("delete from sections where list = ?", list.id())
    exec("delete from lists where id = ?", list.id())
    exec("update accounts set capture_list = null where capture_list = ?", list.id())
    bumpAccount(list.str("account"))
    organizationChanged()
    return JSONObject()
}

private fun Store.createList(c: JSONObject): JSONObject {
    val account = c.text("account")?.let { needAccount(it).id() }
    val folder = c.text("folder")?.let { needFolder(it).id() }
    val id = newId()
    exec("""insert into lists(id, name, color, icon, account, folder, position, publish_pending)
            values (?, ?, ?, ?, ?, ?, (select coalesce(max(position) + 1, 0) from lists), ?)""",
        id, requireName(c.text("name")), c.text("color") ?: "blue", c.text("icon") ?: "view-list-symbolic", account, folder, account != null)
    bumpAccount(account)
    organizationChanged()
    return listJson(needList(id))
}

private fun Store.createFolder(c: JSONObject): JSONObject {
    val account = c.text("account")?.let { needAccount(it).id() }
    val id = newId()
    exec("insert into folders(id, name, account, position) values (?, ?, ?, (select coalesce(max(position) + 1, 0) from folders))",
        id, requireName(c.text("name")), account)
    organizationChanged()
    return folderJson(needFolder(id))
}

private fun Store.createSection(c: JSONObject): JSONObject {
    val list = needList(c.text("list"))
    val id = newId()
    exec("insert into sections(id, list, name, position) values (?, ?, ?, (select coalesce(max(position) + 1, 0) from sections where list = ?))",
        id, list.id(), requireName(c.text("name")), list.id())
    organizationChanged()
    return sectionJson(needSection(id))
}

private fun Store.editList(c: JSONObject): JSONObject {
    val list = needList(c.text("list"))
    exec("update lists set name = ?, color = ?, icon = ? where id = ?", c.text("name")?.let(::requireName) ?: list.str("name"),
        c.text("color") ?: list.str("color"), c.text("icon") ?: list.str("icon"), list.id())
    bumpAccount(list.str("account"))
    organizationChanged()
    return listJson(needList(list.id()))
}

private fun Store.editFolder(c: JSONObject): JSONObject {
    val folder = needFolder(c.text("folder"))
    exec("update folders set name = ?, collapsed = ? where id = ?", c.text("name")?.let(::requireName) ?: folder.str("name"),
        c.flag("collapsed") ?: folder.bool("collapsed"), folder.id())
    organizationChanged()
    return folderJson(needFolder(folder.id()))
}

private fun Store.editSection(c: JSONObject): JSONObject {
    val section = needSection(c.text("section"))
    exec("update sections set name = ?, collapsed = ? where id = ?", c.text("name")?.let(::requireName) ?: section.str("name"),
        c.flag("collapsed") ?: section.bool("collapsed"), section.id())
    organizationChanged()
    return sectionJson(needSection(section.id()))
}

private fun Store.deleteFolder(id: String?): JSONObject {
    val folder = needFolder(id)
    exec("update lists set folder = null where folder = ?", folder.id())
    exec("delete from folders where id = ?", folder.id())
    organizationChanged()
    return JSONObject()
}

private fun Store.deleteSection(id: String?): JSONObject {
    val section = needSection(id)
    rows("select uuid from tasks where section = ?", section.id()).forEach {
        exec("update tasks set section = null where uuid = ?", it.str("uuid"))
        changed(it.str("uuid")!!)
    }
    exec("delete from sections where id = ?", section.id())
    organizationChanged()
    return JSONObject()
}

/** Writes positions 0..n-1 in the given order. */
private fun Store.renumber(table: String, key: String, column: String, ids: List<String>) =
    ids.forEachIndexed { i, id -> exec("update $table set $column = ? where $key = ?", i, id) }

private fun Store.reorder(c: JSONObject): JSONObject {
    val id = c.need("id")
    val direction = if (c.optInt("direction", 1) < 0) -1 else 1
    val (table, all, group) = if (c.flag("sections") == true) {
        val section = needSection(id)
        val all = rows("select id from sections where list = ? order by position, rowid", section.str("list")).map { it.id() }
        Triple("sections", all, all)
    } else {
        val list = needList(id)
        val ordered = rows("select id, folder from lists order by position, rowid")
        Triple("lists", ordered.map { it.id() }, ordered.filter { it.str("folder") == list.str("folder") }.map { it.id() })
    }
    val other = group.getOrNull(group.indexOf(id) + direction) ?: return JSONObject()
    renumber(table, "id", "position", all.map { if (it == id) other else if (it == other) id else it })
    organizationChanged()
    return JSONObject()
}

private fun Store.moveList(c: JSONObject): JSONObject {
    val list = needList(c.text("list"))
    exec("update lists set folder = ? where id = ?", c.text("folder")?.let { needFolder(it).id() }, list.id())
    organizationChanged()
    return listJson(needList(list.id()))
}

private fun Store.pinned() = rows("select id from lists where pinned = 1 order by pin_position, rowid").map { it.id() }

private fun Store.setPinned(c: JSONObject): JSONObject {
    val list = needList(c.text("list"))
    val pin = c.flag("pinned") ?: true
    if (pin != list.bool("pinned")) {
        exec("update lists set pinned = ?, pin_position = (select coalesce(max(pin_position) + 1, 0) from lists where pinned = 1) where id = ?", pin, list.id())
        organizationChanged()
    }
    return listJson(needList(list.id()))
}

private fun Store.movePinned(c: JSONObject): JSONObject {
    val list = needList(c.text("list")).id()
    val order = pinned().toMutableList()
    if (!order.remove(list)) fail("invalid", "The list is not pinned")
    val anchor = order.indexOf(c.need("anchor")).takeIf { it >= 0 } ?: fail("not_found", "The anchor list is not pinned")
    order.add(if (c.flag("after") == true) anchor + 1 else anchor, list)
    renumber("lists", "id", "pin_position", order)
    organizationChanged()
    return JSONObject()
}

private fun Store.setLayout(c: JSONObject): JSONObject {
    val list = needList(c.text("list"))
    val layout = c.need("layout").takeIf { it == "list" || it == "columns" } ?: fail("invalid", "Layout must be list or columns")
    exec("update lists set layout = ? where id = ?", layout, list.id())
    organizationChanged()
    return JSONObject()
}

private fun Store.setListOptions(c: JSONObject): JSONObject {
    val list = needList(c.text("list"))
    val sort = (c.text("sort") ?: list.str("sort")!!).takeIf { it in setOf("due", "priority", "title", "manual") }
        ?: fail("invalid", "Sort must be due, priority, title or manual")
    exec("update lists set sort = ?, show_completed = ? where id = ?", sort, c.flag("show_completed") ?: list.bool("show_completed"), list.id())
    organizationChanged()
    return listJson(needList(list.id()))
}

private fun Store.setColumnWidth(c: JSONObject): JSONObject {
    val list = needList(c.text("list"))
    val section = needSection(c.text("section"))
    val width = c.optInt("width").takeIf { it > 0 } ?: fail("invalid", "Width must be positive")
    exec("update lists set widths = ? where id = ?", JSONObject(list.str("widths")!!).put(section.id(), width).toString(), list.id())
    organizationChanged()
    return listJson(needList(list.id()))
}

private fun Store.dropTask(c: JSONObject): JSONObject {
    val task = current(c, c.getJSONObject("task"))
    val uuid = task.str("uuid")!!
    val list = writableList(c.text("list") ?: task.str("list"))
    val section = c.text("section")?.also { if (needSection(it).str("list") != list.id()) fail("invalid", "The section is not in this list") }
    val order = rows("select uuid from tasks where list = ? and coalesce(section, '') = ? and trashed = 0 and uuid <> ? order by position, rowid",
        list.id(), section ?: "", uuid).map { it.str("uuid")!! }.toMutableList()
    val after = c.flag("after") ?: true
    val anchor = c.optJSONObject("anchor")?.text("uuid")?.let { order.indexOf(it) }?.takeIf { it >= 0 }
    order.add(if (anchor == null) (if (after) order.size else 0) else if (after) anchor + 1 else anchor, uuid)
    if (list.id() != task.str("list")) bumpAccount(list(task.str("list"))?.str("account"))
    exec("update tasks set list = ?, section = ? where uuid = ?", list.id(), section, uuid)
    order.forEachIndexed { i, id -> exec("update tasks set position = ?, revision = revision + 1 where uuid = ? and position <> ? and uuid <> ?", i, id, i, uuid) }
    exec("update tasks set position = ? where uuid = ?", order.indexOf(uuid), uuid)
    return changed(uuid)
}

/** Each open task with a reminder or due: (task, alarm epoch seconds). */
private fun Store.alarmTimes(zone: ZoneId, hour: Int, minute: Int): List<Pair<Row, Long>> =
    rows("select * from tasks where completed = 0 and trashed = 0 and (reminder is not null or due is not null)").map { t ->
        val due = t.due()
        t to when {
            t["reminder"] != null -> t.long("reminder")
            due!!.has("Date") -> LocalDate.parse(due.getString("Date")).atTime(hour, minute).atZone(zone).toEpochSecond()
            else -> dueInstant(due, zone).epochSecond
        }
    }

private fun Store.alarms(c: JSONObject): JSONObject {
    val now = c.optLong("now", Instant.now().epochSecond)
    val alarms = alarmTimes(zone(c), c.optInt("date_hour", 9), c.optInt("date_minute", 0)).map { (t, at) -> Triple(t, at, "${t.str("uuid")}@$at") }
    val acknowledged = rows("select tag from acknowledged").map { it.str("tag") }.toSet()
    return JSONObject().put("active", JSONArray(alarms.map { it.third }))
        .put("next", alarms.map { it.second }.filter { it > now }.minOrNull() ?: JSONObject.NULL)
        .put("due", JSONArray(alarms.filter { it.second <= now && it.third !in acknowledged }.sortedBy { it.second }.map { (t, at, tag) ->
            JSONObject().put("uuid", t.str("uuid")).put("tag", tag).put("title", t.str("title")).put("alarm", at)
        }))
}

private fun Store.agenda(c: JSONObject): JSONObject {
    val zone = zone(c)
    val today = Instant.ofEpochSecond(c.optLong("now", Instant.now().epochSecond)).atZone(zone).toLocalDate()
    val items = rows("select * from tasks where completed = 0 and trashed = 0 and due is not null").map { it to it.due()!! }
        .filter { (_, due) -> dueDate(due, zone) >= today }
        .map { (t, due) -> t to dueInstant(due, zone).epochSecond }.sortedBy { it.second }
        .map { (t, start) ->
            JSONObject().put("uuid", t.str("uuid")).put("title", t.str("title")).put("list", t.str("list"))
                .put("start", start).put("all_day", t.due()!!.has("Date"))
        }
    return JSONObject().put("items", JSONArray(items))
}

private fun Store.configureAccount(c: JSONObject): JSONObject {
    val account = needAccount(c.text("account"))
    exec("update accounts set enabled = ?, background = ?, revision = revision + 1 where id = ?",
        c.flag("enabled") ?: account.bool("enabled"), c.flag("background") ?: account.bool("background"), account.id())
    return JSONObject().put("account", accountJson(needAccount(account.id())))
}

/** Icon names WorkspaceIcon draws (sent with "-symbolic"), with a label. */
private val ICONS = listOf(
    "view-list" to "List", "emblem-favorite" to "Star", "emote-love" to "Heart", "emblem-important" to "Flag",
    "emoji-nature" to "Nature", "emoji-food" to "Food", "emoji-travel" to "Travel", "emoji-activities" to "Activities",
    "system-users" to "People", "avatar-default" to "Person", "face-smile" to "Smile", "user-home" to "Home", "folder" to "Folder",
    "applications-engineering" to "Work", "applications-utilities" to "Tools", "applications-science" to "Science",
    "applications-graphics" to "Graphics", "x-office-drawing" to "Drawing", "applications-games" to "Games",
    "folder-documents" to "Documents", "accessories-text-editor" to "Text", "x-office-presentation" to "Presentation",
    "x-office-spreadsheet" to "Spreadsheet", "x-office-calendar" to "Calendar", "folder-download" to "Downloads",
    "folder-music" to "Music", "folder-pictures" to "Pictures", "folder-videos" to "Videos", "computer" to "Computer",
    "phone" to "Phone", "tablet" to "Tablet", "tv" to "TV", "printer" to "Printer", "camera-photo" to "Camera",
    "camera-video" to "Video camera", "audio-input-microphone" to "Microphone", "audio-headphones" to "Headphones",
    "audio-speakers" to "Speakers", "drive-harddisk" to "Disk", "alarm" to "Alarm", "preferences-system-time" to "Clock",
    "appointment-soon" to "Appointment", "find-location" to "Location", "weather-clear" to "Sun",
    "weather-clear-night" to "Moon", "weather-showers" to "Rain", "weather-snow" to "Snow", "mail-unread" to "Mail",
    "chat-message-new" to "Chat", "web-browser" to "Web", "network-workgroup" to "Network", "network-wireless" to "Wireless",
    "security-high" to "Security", "changes-prevent" to "Lock", "system-shutdown" to "Power", "battery" to "Battery",
    "bluetooth" to "Bluetooth", "utilities-terminal" to "Terminal", "accessories-calculator" to "Calculator",
    "accessories-dictionary" to "Dictionary", "x-office-address-book" to "Contacts", "user-bookmarks" to "Bookmarks",
    "package-x-generic" to "Package",
)
