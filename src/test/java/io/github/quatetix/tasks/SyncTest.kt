/*
 * Runs CalDAV and WebDAV sync against live servers, and DavServers empties those servers before
 * each test. Each test connects an account through SyncEngine and changes data through
 * TasksRepository commands. It synchronises with runBlocking, then checks the server side with raw
 * HTTP: calendars and .ics items over CalDAV, and organization.json over WebDAV. Server-side edits
 * send the ETag they just read in If-Match, which sets up conflicts on purpose. Both task
 * conflicts and organization conflicts are then resolved through repository commands.
 */
package io.github.quatetix.tasks

import io.github.quatetix.tasks.DavServers.caldav
import io.github.quatetix.tasks.DavServers.children
import io.github.quatetix.tasks.DavServers.empty
import io.github.quatetix.tasks.DavServers.home
import io.github.quatetix.tasks.DavServers.http
import io.github.quatetix.tasks.DavServers.password
import io.github.quatetix.tasks.DavServers.user
import io.github.quatetix.tasks.DavServers.webdav
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** CalDAV and WebDAV sync against the real servers started by .ci/servers.sh. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val repository = TasksRepository(RuntimeEnvironment.getApplication())
    private val engine = SyncEngine.get(RuntimeEnvironment.getApplication())

    private fun run(op: String, vararg values: Pair<String, Any?>) = repository.execute(command(op, *values))
    /**
     * Connects with the given secret as bytes, then takes the id of the only account in the engine
     * state; the servers were emptied, so exactly one account is expected.
     */
    private fun connect(secret: String = password) = runBlocking { engine.connect("Work", "tasks@example.org", caldav, user, secret.toByteArray()) }
        .let { engine.state.value.accounts.single().id }

    /**
     * Every sync must end with the message "Up to date", so any sync error fails the test here.
     */
    private fun sync() {
        runBlocking { engine.synchronise(SyncReason.Manual) }
        assertEquals("Up to date", engine.state.value.message)
    }
    /**
     * Takes the first list in the home snapshot whose account field matches, which is the list
     * made for that account.
     */
    private fun accountList(account: String) = run("snapshot", "view" to "home").getJSONArray("lists").objects().first { it.optString("account") == account }

    @Before
    fun emptyServers() = empty()

    @Test
    fun wrongPasswordFailsAsAuth() {
        // A wrong password is reported as a TasksFailure of kind "auth".
        val failure = assertThrows(TasksFailure::class.java) { connect("wrong") }
        assertEquals("auth", failure.kind)
    }

    @Test
    fun tasksGoUpComeBackAndConflict() {
        val account = connect()
        val list = accountList(account).getString("id")
        val uuid = run("create", "title" to "Buy milk", "list" to list, "section" to null).getString("uuid")
        // The engine's change counter, kept so a rise after the upload can be checked.
        val changes = engine.state.value.changed
        sync()
        // An upload clears the task's pending mark, so the open list is told to read again.
        assertTrue(engine.state.value.changed > changes)
        // The account's only calendar holds the task as <uuid>.ics.
        val item = children(children(home).single()).single { it.endsWith("$uuid.ics") }
        assertTrue(http("GET", item).body().contains("SUMMARY:Buy milk"))

        // Rewrites the SUMMARY line on the server, with If-Match set to the ETag just read, so the
        // PUT changes only the version this edit saw.
        fun serverEdit(title: String) {
            val current = http("GET", item)
            http("PUT", item, current.body().replace(Regex("SUMMARY:.*"), "SUMMARY:$title"), "If-Match", current.headers().firstValue("ETag").get())
        }
        serverEdit("Buy oat milk")
        sync()
        // A change made only on the server is pulled into the local task.
        assertEquals("Buy oat milk", run("detail", "uuid" to uuid).getString("title"))

        // Runs the same conflict once keeping the local title and once keeping the server's.
        for (keepLocal in listOf(true, false)) {
            val revision = run("detail", "uuid" to uuid).getLong("revision")
            // The local edit passes the current revision, and then the server changes the same
            // task, so both sides differ at the next sync.
            run("edit", "uuid" to uuid, "revision" to revision, "title" to "Local $keepLocal")
            serverEdit("Server $keepLocal")
            sync()
            val conflicted = run("detail", "uuid" to uuid)
            assertTrue(conflicted.getBoolean("conflict"))
            // The conflicted detail keeps the server's copy under "remote".
            assertEquals("Server $keepLocal", conflicted.getJSONObject("remote").getString("title"))
            val resolved = run("resolve_conflict", "uuid" to uuid, "keep_local" to keepLocal)
            assertFalse(resolved.getBoolean("conflict"))
            // The resolved title comes from the side that was kept.
            assertEquals(if (keepLocal) "Local true" else "Server false", resolved.getString("title"))
            sync()
            // The next sync uploads the resolved title to the server.
            assertTrue(http("GET", item).body().contains(if (keepLocal) "SUMMARY:Local true" else "SUMMARY:Server false"))
        }

        // A local list published to the account gets its calendar with its tasks; deleting the list deletes the calendar.
        val errands = run("create_list", "account" to null, "name" to "Errands", "folder" to null, "color" to "green", "icon" to null).getString("id")
        run("create", "title" to "Post letter", "list" to errands, "section" to null)
        run("share_list", "account" to account, "list" to errands)
        sync()
        // The published calendar's URL ends with the local list's id.
        val calendar = children(home).single { it.trimEnd('/').endsWith(errands) }
        assertTrue(http("GET", children(calendar).single()).body().contains("SUMMARY:Post letter"))
        run("delete_list", "list" to errands)
        sync()
        assertFalse(children(home).any { it.trimEnd('/').endsWith(errands) })
    }

    @Test
    fun organizationMergesAndConflicts() {
        val account = connect()
        // Points the account's organization document at the WebDAV server.
        run("configure_workspace", "account" to account, "url" to webdav)
        val list = accountList(account).getString("id")
        val folder = run("create_folder", "name" to "Projects", "account" to account).getString("id")
        run("move_list", "list" to list, "folder" to folder)
        sync()
        // After the sync the workspace has no pending changes, so organization.json was uploaded.
        assertFalse(run("workspace", "account" to account).getBoolean("pending"))
        val uploaded = http("GET", webdav + "organization.json")
        val doc = JSONObject(uploaded.body())
        assertEquals("Projects", doc.getJSONObject("folders").getJSONObject(folder).getString("name"))
        // Lists in the document are keyed by path; the account has a single list, so the first key
        // is its key.
        val path = doc.getJSONObject("lists").keys().next()
        assertEquals(folder, doc.getJSONObject("lists").getJSONObject(path).getString("folder"))

        // The server renames the folder (independent) and recolours the list, which this device recolours too (conflict).
        doc.getJSONObject("folders").getJSONObject(folder).put("name", "Shared projects")
        doc.getJSONObject("lists").getJSONObject(path).put("color", "green")
        // The If-Match uses the ETag of the uploaded copy, so this edit replaces exactly that
        // version.
        http("PUT", webdav + "organization.json", doc.toString(), "If-Match", uploaded.headers().firstValue("ETag").get())
        // Both sides now change the same list's colour, while only the server renamed the folder.
        run("edit_list", "list" to list, "color" to "red")
        sync()
        // The folder rename changed only on the server, so it merges without a conflict.
        assertEquals("Shared projects", run("snapshot", "view" to "home").getJSONObject("workspace").getJSONArray("folders").objects().single().getString("name"))
        val state = run("workspace", "account" to account).getJSONObject("state")
        val conflict = state.getJSONObject("conflict")
        // The one conflicting field holds local red and remote green, and the list keeps red until
        // the conflict is resolved.
        val field = conflict.getJSONArray("fields").objects().single()
        assertEquals("red", field.getString("local"))
        assertEquals("green", field.getString("remote"))
        assertEquals("red", accountList(account).getString("color"))

        // Resolves by the conflict's token; keeping the remote value turns the list green at once.
        run("resolve_workspace", "account" to account, "token" to conflict.getString("token"), "keep_local" to false)
        assertEquals("green", accountList(account).getString("color"))
        // The sync after resolving clears the conflict and writes green back to the server
        // document.
        sync()
        assertTrue(run("workspace", "account" to account).getJSONObject("state").isNull("conflict"))
        assertEquals("green", JSONObject(http("GET", webdav + "organization.json").body()).getJSONObject("lists").getJSONObject(path).getString("color"))
    }
}
