// Stands in for the native library's shared organization: a JSON document in the account's WebDAV folder, merged three ways.
package aurora.tasks.client

import java.net.URI
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/** Document fields per kind, the same names as the store's columns; booleans are stored as 0/1. */
private val LIST_FIELDS = listOf("name", "color", "icon", "folder", "layout", "pinned", "pin_position", "position", "sort", "show_completed", "widths")
private val FOLDER_FIELDS = listOf("name", "collapsed", "position")
private val SECTION_FIELDS = listOf("name", "collapsed", "position")
private val BOOLEANS = setOf("pinned", "show_completed", "collapsed")

private typealias Flat = MutableMap<List<String>, Any>

private fun flatten(o: JSONObject, prefix: List<String> = emptyList(), out: Flat = LinkedHashMap()): Flat {
    for (key in o.keys()) o.get(key).let { if (it is JSONObject) flatten(it, prefix + key, out) else out[prefix + key] = it }
    return out
}

private fun unflatten(flat: Map<List<String>, Any>): JSONObject = JSONObject().also { root ->
    for ((path, value) in flat) {
        var o = root
        path.dropLast(1).forEach { key -> o = o.optJSONObject(key) ?: JSONObject().also { o.put(key, it) } }
        o.put(path.last(), value)
    }
}

private fun same(a: Any?, b: Any?) = (a == null && b == null) || (a != null && b != null && JSONArray().put(a).toString() == JSONArray().put(b).toString())

private fun column(value: Any?): Any? = when (value) { null, JSONObject.NULL -> null; is JSONObject, is JSONArray -> value.toString(); else -> value }

private fun field(name: String, value: Any?): Any = when {
    value == null -> JSONObject.NULL
    name in BOOLEANS -> value != 0L
    name == "widths" -> JSONObject(value as String)
    else -> value
}

private fun Row.fields(names: List<String>) = JSONObject().also { o -> names.forEach { o.put(it, field(it, this[it])) } }

/** This device's view of the account's organization document. Lists are keyed by their calendar's path. */
private fun Store.organization(account: String): JSONObject {
    val lists = rows("select * from lists where account = ? and href is not null order by position, rowid", account)
    val paths = lists.associate { it.id() to pathOf(it.str("href")!!) }
    val folders = rows("select * from folders where account = ?1 or id in (select folder from lists where account = ?1 and href is not null)", account)
    val sections = rows("select * from sections where list in (select id from lists where account = ? and href is not null)", account)
    return JSONObject().put("format", 1)
        .put("folders", JSONObject().also { o -> folders.forEach { o.put(it.id(), it.fields(FOLDER_FIELDS)) } })
        .put("lists", JSONObject().also { o -> lists.forEach { o.put(paths[it.id()]!!, it.fields(LIST_FIELDS)) } })
        .put("sections", JSONObject().also { o -> sections.forEach { o.put(it.id(), it.fields(SECTION_FIELDS).put("list", paths[it.str("list")])) } })
        .put("capture_list", needAccount(account).str("capture_list")?.let(paths::get) ?: JSONObject.NULL)
}

/** Makes the store hold the document's organization for the account (lists themselves come from CalDAV). */
private fun Store.applyOrganization(account: String, doc: JSONObject) {
    val lists = rows("select * from lists where account = ? and href is not null", account).associateBy { pathOf(it.str("href")!!) }
    fun update(table: String, id: String, names: List<String>, values: JSONObject) = names.filter(values::has).forEach {
        exec("update $table set $it = ? where id = ?", column(values.get(it)), id)
    }
    val folders = doc.optJSONObject("folders") ?: JSONObject()
    for (id in folders.keys()) {
        exec("insert or ignore into folders(id, name, account) values (?, 'Folder', ?)", id, account)
        update("folders", id, FOLDER_FIELDS, folders.getJSONObject(id))
    }
    rows("select id from folders where account = ?", account).map { it.id() }.filterNot(folders::has).forEach {
        exec("update lists set folder = null where folder = ?", it); exec("delete from folders where id = ?", it)
    }
    val sections = doc.optJSONObject("sections") ?: JSONObject()
    for (id in sections.keys()) {
        val section = sections.getJSONObject(id)
        val list = lists[section.optString("list")]?.id() ?: continue
        exec("insert or ignore into sections(id, list, name) values (?, ?, 'Section')", id, list)
        exec("update sections set list = ? where id = ?", list, id)
        update("sections", id, SECTION_FIELDS, section)
    }
    rows("select id from sections where list in (select id from lists where account = ? and href is not null)", account).map { it.id() }
        .filterNot(sections::has).forEach { exec("update tasks set section = null where section = ?", it); exec("delete from sections where id = ?", it) }
    val shared = doc.optJSONObject("lists") ?: JSONObject()
    for (path in shared.keys()) {
        val list = lists[path] ?: continue
        val values = shared.getJSONObject(path)
        if (values.has("folder") && folder(column(values.get("folder")) as String?) == null) values.put("folder", JSONObject.NULL)
        update("lists", list.id(), LIST_FIELDS, values)
    }
    if (doc.has("capture_list")) exec("update accounts set capture_list = ? where id = ?", lists[doc.optString("capture_list")]?.id(), account)
}

private fun documentUrl(folder: String) = folder.trimEnd('/') + "/organization.json"

/**
 * Three-way merge of the organization with the server's document, then upload. Independent changes merge; a field changed
 * differently on both sides is stored as a conflict (this device keeps its value, the server keeps its own) for resolve_workspace.
 * Returns true when the local store changed.
 */
internal fun syncOrganization(dav: Dav, store: Store, account: String): Boolean {
    repeat(3) {
        val url = documentUrl(store.tx { needAccount(account).str("workspace_url")!! })
        val got = dav.send("GET", url)
        if (got.status != 404) dav.expect(got, "GET", url, 200)
        val remote = if (got.status == 404) null else try { flatten(JSONObject(got.body)) } catch (e: Exception) { fail("server", "$url is not an organization document") }
        val conflicts = ArrayList<JSONObject>()
        val (upload, base, changed) = store.tx {
            val before = organization(account)
            val local = flatten(before)
            val stored = needAccount(account).str("org_base")?.let { flatten(JSONObject(it)) }
            // Without a base (first sync of this device) the server's values win where both have a field.
            val base = stored ?: local.filterKeys { remote?.containsKey(it) == true }.toMutableMap()
            val mine = LinkedHashMap<List<String>, Any>(); val theirs = LinkedHashMap<List<String>, Any>(); val newBase = LinkedHashMap<List<String>, Any>()
            for (path in (base.keys + local.keys + (remote?.keys ?: local.keys)).distinct()) {
                val b = base[path]; val l = local[path]; val r = if (remote == null) l else remote[path]
                val value = when { same(l, r) || same(r, b) -> l; same(l, b) -> r; else -> null }
                if (same(l, r) || same(r, b) || same(l, b)) {
                    value?.let { mine[path] = it; theirs[path] = it; newBase[path] = it }
                } else {
                    conflicts += JSONObject().put("path", JSONArray(path)).put("local", l ?: JSONObject.NULL).put("remote", r ?: JSONObject.NULL)
                        .also { if (l == null) it.remove("local"); if (r == null) it.remove("remote") }
                    l?.let { mine[path] = it }; r?.let { theirs[path] = it }; b?.let { newBase[path] = it }
                }
            }
            applyOrganization(account, unflatten(mine))
            Triple(unflatten(theirs).put("format", 1), unflatten(newBase), organization(account).toString() != before.toString())
        }
        val headers = if (got.status == 404) arrayOf("If-None-Match" to "*") else got.etag?.let { arrayOf("If-Match" to it) } ?: emptyArray()
        val put = dav.send("PUT", url, upload.toString(2), "Content-Type" to "application/json", *headers)
        if (put.status == 412) return@repeat
        if (put.status == 409) fail("server", "The folder ${url.substringBeforeLast('/')}/ does not exist on the server")
        dav.expect(put, "PUT", url, 200, 201, 204)
        store.tx {
            val fields = JSONArray(conflicts)
            val token = if (conflicts.isEmpty()) null else MessageDigest.getInstance("SHA-256").digest(fields.toString().toByteArray()).joinToString("") { "%02x".format(it) }
            val conflict = token?.let { JSONObject().put("fields", fields).put("token", it).put("keep_local_token", "$it-local").toString() }
            // Still pending: conflicting values not uploaded, or local changes made while this ran.
            val unsent = conflicts.isNotEmpty() || flatten(organization(account)).any { (path, v) -> !same(v, flatten(upload)[path]) }
            exec("update accounts set org_base = ?, org_etag = ?, org_conflict = ?, org_pending = ? where id = ?",
                base.toString(), put.etag, conflict, unsent, account)
        }
        return changed
    }
    fail("server", "The shared organization kept changing on the server; try again")
}

/** configure_workspace(account, url): stores the WebDAV folder; the organization is pending until the next sync. */
internal fun Store.configureWorkspace(c: JSONObject): JSONObject {
    val account = needAccount(c.text("account")).id()
    val url = c.text("url")?.trim().orEmpty()
    if (url.isNotEmpty() && runCatching { URI(url).scheme }.getOrNull() !in setOf("http", "https")) fail("invalid", "The folder address must start with https:// or http://")
    exec("update accounts set workspace_url = ?, org_base = null, org_etag = null, org_conflict = null, org_pending = ?, revision = revision + 1 where id = ?",
        if (url.isEmpty()) "" else url.trimEnd('/') + "/", url.isNotEmpty(), account)
    return JSONObject()
}

/** workspace(account): {state: {url, conflict}, pending}. */
internal fun Store.workspace(c: JSONObject): JSONObject {
    val account = needAccount(c.text("account"))
    val state = JSONObject().put("url", account.str("workspace_url")!!).put("conflict", account.str("org_conflict")?.let(::JSONObject) ?: JSONObject.NULL)
    return JSONObject().put("state", state).put("pending", account.bool("org_pending"))
}

/** resolve_workspace(account, token, keep_local): settles the stored conflict; the next sync uploads the result. */
internal fun Store.resolveWorkspace(c: JSONObject): JSONObject {
    val account = needAccount(c.text("account"))
    val conflict = account.str("org_conflict")?.let(::JSONObject) ?: fail("invalid", "There is no organization conflict to resolve")
    val keepLocal = c.flag("keep_local") ?: true
    if (c.text("token") != conflict.getString(if (keepLocal) "keep_local_token" else "token")) fail("stale", "The organization conflict changed; review it again")
    val base = flatten(JSONObject(account.str("org_base") ?: "{}"))
    val local = flatten(organization(account.id()))
    for (i in 0 until conflict.getJSONArray("fields").length()) {
        val field = conflict.getJSONArray("fields").getJSONObject(i)
        val path = field.getJSONArray("path").let { p -> (0 until p.length()).map(p::getString) }
        // The server's value becomes the base: kept local values then win the next merge, taken server values match it.
        if (field.has("remote")) base[path] = field.get("remote") else base.remove(path)
        if (!keepLocal) { if (field.has("remote")) local[path] = field.get("remote") else local.remove(path) }
    }
    if (!keepLocal) applyOrganization(account.id(), unflatten(local))
    exec("update accounts set org_base = ?, org_conflict = null, org_pending = 1, revision = revision + 1 where id = ?", unflatten(base).toString(), account.id())
    return JSONObject()
}

/** set_capture_list(account, list): the account's shared capture Inbox, the default list for new tasks. */
internal fun Store.setCaptureList(c: JSONObject): JSONObject {
    val account = needAccount(c.text("account")).id()
    val list = c.text("list")?.let(::needList)
    if (list != null && list.str("account") != account) fail("invalid", "List \"${list.str("name")}\" does not belong to this account")
    exec("update accounts set capture_list = ? where id = ?", list?.id(), account)
    organizationChanged()
    return JSONObject()
}
