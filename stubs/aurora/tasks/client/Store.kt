// Stands in for the native library's storage: the SQLite database at the path handed to NativeTasks.
package aurora.tasks.client

import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.UUID
import org.json.JSONObject

internal class Failure(val kind: String, message: String) : Exception(message)

internal fun fail(kind: String, message: String): Nothing = throw Failure(kind, message)

/** One row of a query, column name to Long, Double, String or null. */
internal typealias Row = Map<String, Any?>

internal fun Row.str(name: String) = this[name] as String?
internal fun Row.id() = this["id"] as String
internal fun Row.long(name: String) = (this[name] as Number?)?.toLong() ?: 0L
internal fun Row.bool(name: String) = long(name) != 0L

/** Request field readers: absent and JSON null both read as null. */
internal fun JSONObject.text(name: String): String? = if (isNull(name)) null else getString(name)
internal fun JSONObject.flag(name: String): Boolean? = if (isNull(name)) null else getBoolean(name)
internal fun JSONObject.need(name: String): String = text(name) ?: fail("invalid", "Missing field \"$name\"")

private val SCHEMA = listOf(
    """create table accounts(id text primary key, credential_id text not null, name text not null, email text not null default '',
        endpoint text not null default '', workspace_url text not null default '', username text not null default '',
        revision integer not null default 0, enabled integer not null default 1, background integer not null default 1,
        interval_seconds integer not null default 900, capture_list text,
        org_base text, org_etag text, org_conflict text, org_pending integer not null default 0)""",
    """create table lists(id text primary key, name text not null, color text not null, icon text not null, account text, folder text,
        position integer not null default 0, layout text not null default 'list', pinned integer not null default 0,
        pin_position integer not null default 0, sort text not null default 'due', show_completed integer not null default 0,
        widths text not null default '{}', writable integer not null default 1, href text, sync_token text,
        publish_pending integer not null default 0)""",
    "create table folders(id text primary key, name text not null, collapsed integer not null default 0, account text, position integer not null default 0)",
    "create table sections(id text primary key, list text not null, name text not null, collapsed integer not null default 0, position integer not null default 0)",
    """create table tasks(uuid text primary key, list text not null, section text, position integer not null default 0,
        revision integer not null default 1, title text not null, description text not null default '', notes text not null default '',
        priority integer not null default 0, due text, reminder integer, completed integer not null default 0, completed_at integer,
        status text not null default 'NEEDS-ACTION', trashed integer not null default 0, conflict integer not null default 0,
        dirty integer not null default 0, href text, etag text, remote text, server_delete integer not null default 0)""",
    "create table acknowledged(tag text primary key, uuid text not null)",
    "insert into lists(id, name, color, icon, position) values ('inbox', 'Inbox', 'blue', 'view-list-symbolic', 0)",
)

/** The database at one path. Use it only inside tx, which holds the store's lock. */
internal class Store private constructor(val path: String) {
    val db: SQLiteDatabase
    /** Set by sync_cancel; the network half checks it and resets it when a sync starts. */
    @Volatile var cancelled = false

    init {
        File(path).parentFile?.mkdirs()
        db = SQLiteDatabase.openOrCreateDatabase(File(path), null)
        if (db.version == 0) tx { SCHEMA.forEach { db.execSQL(it) }; db.version = 1 }
    }

    /** Runs block under this store's lock in one transaction (rolled back if it throws). */
    fun <T> tx(block: Store.() -> T): T = synchronized(this) {
        db.beginTransaction()
        try { block().also { db.setTransactionSuccessful() } } finally { db.endTransaction() }
    }

    fun exec(sql: String, vararg args: Any?) = db.execSQL(sql, args)

    fun rows(sql: String, vararg args: Any?): List<Row> =
        db.rawQuery(sql, args.map { if (it is Boolean) (if (it) "1" else "0") else it?.toString() }.toTypedArray()).use { c ->
            val out = ArrayList<Row>()
            while (c.moveToNext()) out += (0 until c.columnCount).associate { i ->
                c.getColumnName(i) to when (c.getType(i)) {
                    android.database.Cursor.FIELD_TYPE_NULL -> null
                    android.database.Cursor.FIELD_TYPE_INTEGER -> c.getLong(i)
                    android.database.Cursor.FIELD_TYPE_FLOAT -> c.getDouble(i)
                    else -> c.getString(i)
                }
            }
            out
        }

    fun task(uuid: String?) = uuid?.let { rows("select * from tasks where uuid = ?", it).firstOrNull() }
    fun list(id: String?) = id?.let { rows("select * from lists where id = ?", it).firstOrNull() }
    fun account(id: String?) = id?.let { rows("select * from accounts where id = ?", it).firstOrNull() }
    fun folder(id: String?) = id?.let { rows("select * from folders where id = ?", it).firstOrNull() }
    fun section(id: String?) = id?.let { rows("select * from sections where id = ?", it).firstOrNull() }

    fun needTask(uuid: String?) = task(uuid) ?: fail("not_found", "Task $uuid was not found")
    fun needList(id: String?) = list(id) ?: fail("not_found", "List $id was not found")
    fun needAccount(id: String?) = account(id) ?: fail("not_found", "Account $id was not found")
    fun needFolder(id: String?) = folder(id) ?: fail("not_found", "Folder $id was not found")
    fun needSection(id: String?) = section(id) ?: fail("not_found", "Section $id was not found")

    fun newId(): String = UUID.randomUUID().toString()

    /** Raises an account's revision, which automatic sync compares. */
    fun bumpAccount(account: String?) { if (account != null) exec("update accounts set revision = revision + 1 where id = ?", account) }

    /** After any change to a task: raise its revision; in an account's list mark it dirty and bump the account. */
    fun changed(uuid: String): JSONObject {
        val account = list(needTask(uuid).str("list"))?.str("account")
        exec("update tasks set revision = revision + 1, dirty = dirty or ? where uuid = ?", account != null, uuid)
        bumpAccount(account)
        return taskJson(needTask(uuid))
    }

    /** A change of the shared organization (folders, sections, colours, icons, view settings). */
    fun organizationChanged() = exec("update accounts set org_pending = 1, revision = revision + 1 where workspace_url <> ''")

    /** The capture list of an account if one is set and exists, else the inbox. */
    fun defaultList(): String =
        rows("select capture_list from accounts where capture_list in (select id from lists) order by rowid").firstOrNull()?.str("capture_list") ?: "inbox"

    fun taskJson(t: Row): JSONObject = JSONObject()
        .put("uuid", t.str("uuid")).put("revision", t.long("revision")).put("position", t.long("position"))
        .put("title", t.str("title")).put("description", t.str("description")).put("notes", t.str("notes"))
        .put("list", t.str("list")).put("section", t.str("section") ?: JSONObject.NULL)
        .put("completed", t.bool("completed")).put("trashed", t.bool("trashed")).put("conflict", t.bool("conflict"))
        .put("dirty", t.bool("dirty")).put("priority", t.long("priority")).put("reminder", t["reminder"] ?: JSONObject.NULL)
        .put("due", t.str("due")?.let { JSONObject(it) } ?: JSONObject.NULL).put("status", t.str("status"))
        .put("remote", t.str("remote")?.let { JSONObject(it) } ?: JSONObject.NULL)

    fun listJson(l: Row): JSONObject = JSONObject()
        .put("id", l.id()).put("name", l.str("name")).put("color", l.str("color")).put("icon", l.str("icon"))
        .put("writable", l.bool("writable")).put("local", l.str("account") == null).put("account", l.str("account") ?: JSONObject.NULL)
        .put("account_name", account(l.str("account"))?.str("name") ?: "Local")
        .put("sort", l.str("sort")).put("show_completed", l.bool("show_completed")).put("widths", JSONObject(l.str("widths")!!))

    fun folderJson(f: Row): JSONObject = JSONObject().put("id", f.id()).put("name", f.str("name")).put("collapsed", f.bool("collapsed"))

    fun sectionJson(s: Row): JSONObject =
        JSONObject().put("id", s.id()).put("collection", s.str("list")).put("name", s.str("name")).put("collapsed", s.bool("collapsed"))

    fun accountJson(a: Row): JSONObject {
        val pending = rows(
            """select 1 from accounts where id = ?1 and org_pending = 1
               union select 1 from lists where account = ?1 and publish_pending = 1
               union select 1 from tasks where (dirty = 1 or server_delete = 1) and list in (select id from lists where account = ?1)""",
            a.id(),
        ).isNotEmpty()
        return JSONObject().put("id", a.id()).put("credential_id", a.str("credential_id")).put("name", a.str("name"))
            .put("email", a.str("email")).put("endpoint", a.str("endpoint")).put("workspace_url", a.str("workspace_url"))
            .put("username", a.str("username")).put("revision", a.long("revision")).put("enabled", a.bool("enabled"))
            .put("background", a.bool("background")).put("interval_seconds", a.long("interval_seconds")).put("pending_changes", pending)
    }

    companion object {
        private val stores = HashMap<String, Store>()

        /** One open database per path (reopened if its file was removed). */
        @Synchronized
        fun open(path: String): Store =
            stores[path]?.takeIf { it.db.isOpen && File(path).exists() } ?: Store(path).also { stores[path] = it }
    }
}

/** The instant of a due value: {"Date"} at 00:00, {"Utc"}, {"Floating"} or {"Zoned":[local, zone]}; floating times in zone. */
internal fun dueInstant(due: JSONObject, zone: ZoneId): Instant = when {
    due.has("Date") -> LocalDate.parse(due.getString("Date")).atStartOfDay(zone).toInstant()
    due.has("Utc") -> OffsetDateTime.parse(due.getString("Utc")).toInstant()
    due.has("Floating") -> LocalDateTime.parse(due.getString("Floating")).atZone(zone).toInstant()
    due.has("Zoned") -> due.getJSONArray("Zoned").let { LocalDateTime.parse(it.getString(0)).atZone(ZoneId.of(it.getString(1))).toInstant() }
    else -> fail("invalid", "Unknown due form $due")
}

internal fun dueDate(due: JSONObject, zone: ZoneId): LocalDate =
    if (due.has("Date")) LocalDate.parse(due.getString("Date")) else dueInstant(due, zone).atZone(zone).toLocalDate()
