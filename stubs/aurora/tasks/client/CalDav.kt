// Stands in for the native library's network operations (connect, sync) and CalDAV task sync with conflicts.
package aurora.tasks.client

import java.net.URI
import org.json.JSONObject

/** network(path, request, secret, roots): runs outside the store's lock, taking it only for short transactions. */
internal fun networkOp(store: Store, c: JSONObject, secret: ByteArray, roots: ByteArray): JSONObject = when (val op = c.need("op")) {
    "connect" -> connect(store, c, Dav(c.need("username"), secret, roots))
    "sync" -> sync(store, c.need("account"), secret, roots)
    else -> fail("unsupported", "Unknown network operation \"$op\"")
}

private class Calendar(val url: String, val name: String, val writable: Boolean)

/** The calendar home of the user at endpoint, found through current-user-principal and calendar-home-set. */
private fun home(dav: Dav, endpoint: String): String {
    val principal = dav.propfind(endpoint, 0, "d:current-user-principal").firstOrNull()?.hrefs("current-user-principal")?.firstOrNull()
        ?: fail("server", "The server at $endpoint names no CalDAV principal")
    val principalUrl = resolve(endpoint, principal)
    val home = dav.propfind(principalUrl, 0, "c:calendar-home-set").firstOrNull()?.hrefs("calendar-home-set")?.firstOrNull()
        ?: fail("server", "The server names no calendar home for this user")
    return resolve(principalUrl, home).let { if (it.endsWith("/")) it else "$it/" }
}

/** The calendars in home that can hold tasks (VTODO, or no component restriction). */
private fun calendars(dav: Dav, home: String): List<Calendar> =
    dav.propfind(home, 1, "d:resourcetype", "d:displayname", "c:supported-calendar-component-set", "d:current-user-privilege-set")
        .filter { item -> item.props["resourcetype"]?.children(CALDAV, "calendar")?.isNotEmpty() == true }
        .filter { item -> item.props["supported-calendar-component-set"]?.children(CALDAV, "comp")?.let { comps -> comps.isEmpty() || comps.any { it.getAttribute("name").equals("VTODO", true) } } ?: true }
        .map { item ->
            val url = resolve(home, item.href)
            val privileges = item.props["current-user-privilege-set"]?.getElementsByTagNameNS(DAV, "*")?.let { l -> (0 until l.length).map { l.item(it).localName } }
            Calendar(url, item.text("displayname") ?: URI(url).path.trimEnd('/').substringAfterLast('/'),
                privileges == null || privileges.any { it in setOf("write", "write-content", "all") })
        }

private fun mkcalendar(dav: Dav, url: String, name: String) {
    val body = """<?xml version="1.0" encoding="utf-8"?><c:mkcalendar xmlns:d="DAV:" xmlns:c="$CALDAV"><d:set><d:prop><d:displayname>${xmlEscape(name)}</d:displayname>""" +
        """<c:supported-calendar-component-set><c:comp name="VTODO"/></c:supported-calendar-component-set></d:prop></d:set></c:mkcalendar>"""
    dav.expect(dav.send("MKCALENDAR", url, body), "MKCALENDAR", url, 200, 201, 405)
}

/** Adds a calendar as a list of the account unless one has its href; true when added. */
private fun Store.addList(account: String, calendar: Calendar): Boolean {
    if (rows("select id from lists where account = ? and href = ?", account, calendar.url).isNotEmpty()) return false
    exec("""insert into lists(id, name, color, icon, account, position, href, writable)
            values (?, ?, 'blue', 'view-list-symbolic', ?, (select coalesce(max(position) + 1, 0) from lists), ?, ?)""",
        newId(), calendar.name, account, calendar.url, calendar.writable)
    return true
}

private fun connect(store: Store, c: JSONObject, dav: Dav): JSONObject {
    val endpoint = c.need("endpoint").trim()
    val username = c.need("username").trim()
    if (runCatching { URI(endpoint).scheme }.getOrNull() !in setOf("http", "https")) fail("invalid", "The server address must start with https:// or http://")
    val home = home(dav, endpoint)
    var calendars = calendars(dav, home)
    if (calendars.isEmpty()) {
        mkcalendar(dav, home + store.newId() + "/", "Tasks")
        calendars = calendars(dav, home)
    }
    return store.tx {
        val name = c.text("name")?.trim()?.ifEmpty { null } ?: username
        val id = rows("select id from accounts where endpoint = ? and username = ?", endpoint, username).firstOrNull()?.id()
        if (id == null) exec("insert into accounts(id, credential_id, name, email, endpoint, username, enabled, background) values (?, ?, ?, ?, ?, ?, 1, 1)",
            newId(), newId(), name, c.text("email")?.trim().orEmpty(), endpoint, username)
        else exec("update accounts set name = ?, email = ?, enabled = 1, revision = revision + 1 where id = ?", name, c.text("email")?.trim().orEmpty(), id)
        val account = rows("select * from accounts where endpoint = ? and username = ?", endpoint, username).first()
        calendars.forEach { addList(account.id(), it) }
        JSONObject().put("account", accountJson(account))
    }
}

private fun Store.checkCancelled() { if (cancelled) fail("cancelled", "Synchronisation was cancelled") }

private fun sync(store: Store, id: String, secret: ByteArray, roots: ByteArray): JSONObject {
    store.cancelled = false
    val account = store.tx { needAccount(id) }
    if (!account.bool("enabled")) return JSONObject().put("changed", false)
    val dav = Dav(account.str("username")!!, secret, roots)
    val home = home(dav, account.str("endpoint")!!)
    for (href in store.tx { deletedCalendars(id) }) {
        store.checkCancelled()
        dav.expect(dav.send("DELETE", href), "DELETE", href, 200, 204, 404)
        store.tx { exec("delete from deleted_calendars where href = ?", href) }
    }
    store.checkCancelled()
    // Lists: calendars new on the server become lists; lists gone from the server go; local lists pending are created.
    val calendars = calendars(dav, home)
    var changed = store.tx {
        val added = calendars.count { addList(id, it) }
        val gone = rows("select id from lists where account = ? and href is not null and publish_pending = 0", id)
            .filter { l -> calendars.none { it.url == list(l.id())!!.str("href") } }.map { it.id() }
        gone.forEach { exec("delete from tasks where list = ?", it); exec("delete from sections where list = ?", it); exec("delete from lists where id = ?", it) }
        added + gone.size > 0
    }
    for (list in store.tx { rows("select * from lists where account = ? and (href is null or publish_pending = 1)", id) }) {
        store.checkCancelled()
        val url = list.str("href") ?: (home + list.id() + "/")
        mkcalendar(dav, url, list.str("name")!!)
        store.tx {
            exec("update lists set href = ?, publish_pending = 0 where id = ?", url, list.id())
            exec("update tasks set dirty = 1 where list = ? and trashed = 0", list.id())
        }
    }
    // Local changes go up; a refused precondition (412) is left for the pull below to turn into a conflict.
    val outgoing = store.tx {
        rows("""select t.*, l.href as list_href from tasks t join lists l on l.id = t.list
                where l.account = ? and l.href is not null and t.conflict = 0 and (t.dirty = 1 or t.server_delete = 1)""", id)
    }
    var uploaded = 0
    for (task in outgoing) {
        store.checkCancelled()
        if (push(dav, store, task)) uploaded++
    }
    // Server changes come back.
    var downloaded = 0
    for (list in store.tx { rows("select * from lists where account = ? and href is not null", id) }) {
        store.checkCancelled()
        downloaded += pull(dav, store, list)
    }
    changed = changed || uploaded + downloaded > 0
    if (account.str("workspace_url")!!.isNotEmpty()) {
        store.checkCancelled()
        changed = syncOrganization(dav, store, id) || changed
    }
    return JSONObject().put("changed", changed).put("uploaded", uploaded).put("downloaded", downloaded)
        .put("account", store.tx { accountJson(needAccount(id)) })
}

internal fun todoOf(t: Row) = Todo(t.str("uuid")!!, t.str("title")!!, t.str("description")!!, t.str("notes")!!, t.str("due")?.let(::JSONObject),
    t.long("priority"), t.bool("completed"), t["completed_at"] as Long?, t["reminder"] as Long?, t.str("section"))

/** Sends one task (PUT, or DELETE when trashed); true when the server took it. */
private fun push(dav: Dav, store: Store, task: Row): Boolean {
    val uuid = task.str("uuid")!!
    val href = task.str("href")
    val etag = task.str("etag")
    val ifMatch = if (etag != null) "If-Match" to etag else "If-None-Match" to "*"
    if (task.bool("trashed") || task.bool("server_delete")) {
        if (href != null) {
            val reply = dav.send("DELETE", href, null, *(if (etag != null) arrayOf("If-Match" to etag) else emptyArray()))
            if (reply.status == 412) return false
            dav.expect(reply, "DELETE", href, 200, 204, 404)
        }
        store.tx { exec("update tasks set href = null, etag = null, server_delete = 0, dirty = 0 where uuid = ? and revision = ?", uuid, task.long("revision")) }
        return true
    }
    val listHref = task.str("list_href")!!
    val url = href?.takeIf { it.startsWith(listHref) } ?: (listHref + uuid + ".ics")
    if (href != null && url != href) dav.send("DELETE", href, null, *(if (etag != null) arrayOf("If-Match" to etag) else emptyArray()))
    val reply = dav.send("PUT", url, todoOf(task).toICal(), "Content-Type" to "text/calendar; charset=utf-8",
        if (url == href) ifMatch else ("If-None-Match" to "*"))
    if (reply.status == 412) return false
    dav.expect(reply, "PUT", url, 200, 201, 204)
    store.tx {
        exec("update tasks set href = ?, etag = ?, dirty = case when revision = ? then 0 else dirty end where uuid = ?",
            url, reply.etag, task.long("revision"), uuid)
    }
    return true
}

/** Takes one calendar's changes: new and changed items, items deleted on the server. Returns how many tasks changed. */
private fun pull(dav: Dav, store: Store, list: Row): Int {
    val listHref = list.str("href")!!
    val server = dav.propfind(listHref, 1, "d:getetag", "d:resourcetype")
        .filter { it.props["resourcetype"]?.children()?.isNotEmpty() != true }
        .associate { resolve(listHref, it.href) to it.text("getetag") }
    val locals = store.tx { rows("select * from tasks where href is not null and substr(href, 1, length(?)) = ?", listHref, listHref) }
    var count = 0
    store.tx {
        for (t in locals.filter { it.str("href") !in server }) {
            val uuid = t.str("uuid")
            when {
                t.bool("dirty") && !t.bool("trashed") -> exec("update tasks set href = null, etag = null where uuid = ?", uuid)
                t.bool("trashed") -> exec("update tasks set href = null, etag = null, server_delete = 0, dirty = 0 where uuid = ?", uuid)
                else -> { exec("delete from acknowledged where uuid = ?", uuid); exec("delete from tasks where uuid = ?", uuid); count++ }
            }
        }
    }
    val known = locals.associate { it.str("href") to it.str("etag") }
    val wanted = server.filter { (href, etag) -> href !in known || known[href] != etag || etag == null }.keys.toList()
    for (batch in wanted.chunked(50)) {
        store.checkCancelled()
        val body = """<?xml version="1.0" encoding="utf-8"?><c:calendar-multiget xmlns:d="DAV:" xmlns:c="$CALDAV"><d:prop><d:getetag/><c:calendar-data/></d:prop>""" +
            batch.joinToString("") { "<d:href>${xmlEscape(pathOf(it))}</d:href>" } + "</c:calendar-multiget>"
        for (item in dav.report(listHref, body)) {
            val todo = item.text("calendar-data")?.let(Todo::parse) ?: continue
            if (store.tx { take(list, resolve(listHref, item.href), item.text("getetag"), todo) }) count++
        }
    }
    return count
}

/** Applies one server item to the store: new task, update, or a conflict with the local change. */
private fun Store.take(list: Row, href: String, etag: String?, todo: Todo): Boolean {
    val local = rows("select * from tasks where href = ?", href).firstOrNull() ?: task(todo.uid)
    if (local != null && local.str("list") != list.id() && list(local.str("list"))?.str("account") != list.str("account")) return false
    val section = todo.section?.takeIf { s -> rows("select 1 from sections where id = ? and list = ?", s, list.id()).isNotEmpty() }
    if (local == null) {
        exec("""insert into tasks(uuid, list, section, position, title, description, notes, priority, due, reminder, completed, completed_at, status, href, etag)
                values (?, ?, ?, (select coalesce(max(position) + 1, 0) from tasks where list = ?), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""",
            todo.uid, list.id(), section, list.id(), todo.title, todo.description, todo.notes, todo.priority, todo.due?.toString(), todo.reminder,
            todo.completed, todo.completedAt, if (todo.completed) "COMPLETED" else "NEEDS-ACTION", href, etag)
        return true
    }
    val uuid = local.str("uuid")
    if (local.bool("dirty") && !local.bool("trashed")) {
        if (todoOf(local).sameContent(todo)) exec("update tasks set href = ?, etag = ?, dirty = 0, conflict = 0, remote = null where uuid = ?", href, etag, uuid)
        else exec("update tasks set href = ?, etag = ?, conflict = 1, remote = ?, revision = revision + 1 where uuid = ?", href, etag, todo.remote().toString(), uuid)
        return true
    }
    exec("""update tasks set list = ?, section = ?, title = ?, description = ?, notes = ?, priority = ?, due = ?, reminder = ?, completed = ?,
            completed_at = ?, status = ?, href = ?, etag = ?, trashed = 0, server_delete = 0, dirty = 0, conflict = 0, remote = null,
            revision = revision + 1 where uuid = ?""",
        list.id(), section ?: local.str("section")?.takeIf { local.str("list") == list.id() }, todo.title, todo.description, todo.notes,
        todo.priority, todo.due?.toString(), todo.reminder, todo.completed, todo.completedAt,
        if (todo.completed) "COMPLETED" else "NEEDS-ACTION", href, etag, uuid)
    return true
}

/** resolve_conflict(uuid, keep_local): keep this device's fields (sent at next sync) or take the server's. */
internal fun Store.resolveConflict(c: JSONObject): JSONObject {
    val task = needTask(c.text("uuid"))
    val uuid = task.str("uuid")!!
    if (!task.bool("conflict")) return taskJson(task)
    val remote = task.str("remote")?.let(::JSONObject)
    if (c.flag("keep_local") != false || remote == null) {
        exec("update tasks set conflict = 0, remote = null, dirty = 1, revision = revision + 1 where uuid = ?", uuid)
        bumpAccount(list(task.str("list"))?.str("account"))
    } else {
        val completed = remote.optBoolean("completed")
        exec("""update tasks set title = ?, description = ?, notes = ?, due = ?, priority = ?, completed = ?, status = ?,
                completed_at = case when ? then coalesce(completed_at, strftime('%s', 'now')) end,
                conflict = 0, remote = null, dirty = 0, revision = revision + 1 where uuid = ?""",
            remote.optString("title"), remote.optString("description"), remote.optString("notes"), remote.optJSONObject("due")?.toString(),
            remote.optLong("priority"), completed, if (completed) "COMPLETED" else "NEEDS-ACTION", completed, uuid)
    }
    return taskJson(needTask(uuid))
}

/** share_list(account, list): a local list other than the inbox becomes the account's, created on the server at next sync. */
internal fun Store.shareList(c: JSONObject): JSONObject {
    val account = needAccount(c.text("account")).id()
    val list = needList(c.text("list"))
    if (list.id() == "inbox") fail("invalid", "The local Inbox stays on this device")
    if (list.str("account") != null) fail("invalid", "List \"${list.str("name")}\" already belongs to an account")
    exec("update lists set account = ?, publish_pending = 1, href = null where id = ?", account, list.id())
    exec("update tasks set dirty = 1, href = null, etag = null where list = ?", list.id())
    bumpAccount(account)
    organizationChanged()
    return JSONObject()
}

private fun Store.deletedCalendars(account: String): List<String> {
    exec("create table if not exists deleted_calendars(href text primary key, account text not null)")
    return rows("select href from deleted_calendars where account = ?", account).map { it.str("href")!! }
}

/** Before delete_list: an account's list leaves its calendar to be deleted on the server at the next sync. */
internal fun Store.forgetCalendar(id: String?) {
    val list = list(id) ?: return
    if (list.str("account") == null || list.str("href") == null) return
    deletedCalendars(list.str("account")!!)
    exec("insert or replace into deleted_calendars(href, account) values (?, ?)", list.str("href"), list.str("account"))
}
