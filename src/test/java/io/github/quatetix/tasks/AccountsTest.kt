package io.github.quatetix.tasks

import io.github.quatetix.tasks.DavServers.caldav
import io.github.quatetix.tasks.DavServers.children
import io.github.quatetix.tasks.DavServers.empty
import io.github.quatetix.tasks.DavServers.home
import io.github.quatetix.tasks.DavServers.http
import io.github.quatetix.tasks.DavServers.password
import io.github.quatetix.tasks.DavServers.user
import io.github.quatetix.tasks.DavServers.webdav
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Accounts, the shared organization and a sync conflict, from MainActivity against the servers of .ci/servers.sh. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun click(node: androidx.compose.ui.test.SemanticsNodeInteraction) {
        node.performSemanticsAction(SemanticsActions.OnClick)
        settle(rule, 2)
    }

    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun periodicSync() = WorkManager.getInstance(rule.activity).getWorkInfosForUniqueWork("aurora.tasks.caldav.periodic").get()

    @Before
    fun emptyServers() = empty()

    @Test
    fun connectsAnAccountSchedulesSyncAndSharesTheOrganization() {
        settle(rule, 1)
        click(rule.onNodeWithContentDescription("Settings"))
        click(rule.onNodeWithTag("tasks-settings-accounts"))
        rule.onNodeWithTag("account-name").performTextReplacement("Work")
        rule.onNodeWithTag("account-url").performTextReplacement(caldav)
        rule.onNodeWithTag("account-username").performTextReplacement(user)
        rule.onNodeWithTag("account-password").performTextReplacement("wrong")
        click(rule.onNodeWithTag("account-connect"))
        assertTrue(shows("refused the username or password"))
        rule.onNodeWithTag("account-password").performTextReplacement(password)
        click(rule.onNodeWithTag("account-connect"))
        settle(rule, 2)
        assertTrue(shows("Automatic sync"))
        assertTrue(periodicSync().any { it.state == WorkInfo.State.ENQUEUED })
        click(rule.onNodeWithText("Automatic sync"))
        assertFalse(periodicSync().any { it.state == WorkInfo.State.ENQUEUED })
        click(rule.onNodeWithText("Shared organization"))
        rule.onNodeWithTag("workspace-url").performTextReplacement(webdav)
        click(rule.onNodeWithText("Synchronize shared organization"))
        settle(rule, 3)
        assertTrue(shows("Organization sync configured"))
        assertEquals(200, http("GET", webdav + "organization.json").statusCode())
    }

    @Test
    fun conflictedTaskOpensTheConflictDialog() {
        settle(rule, 1)
        val app = rule.activity.application
        val repository = TasksRepository(app)
        val engine = SyncEngine.get(app)
        runBlocking { engine.connect("Work", "tasks@example.org", caldav, user, password.toByteArray()) }
        val list = Snapshot(repository.execute(command("snapshot", "view" to "home"))).lists.first { !it.local }.id
        val created = repository.execute(command("create", "title" to "Buy milk", "list" to list, "section" to null))
        runBlocking { engine.synchronise(SyncReason.Manual) }
        val item = children(home).flatMap(::children).single { it.endsWith(".ics") }
        val current = http("GET", item)
        http("PUT", item, current.body().replace(Regex("SUMMARY:.*"), "SUMMARY:Buy oat milk"), "If-Match", current.headers().firstValue("ETag").get())
        repository.execute(command("edit", "uuid" to created.getString("uuid"), "revision" to created.getLong("revision"), "title" to "Buy soy milk",
            "notes" to "", "description" to "", "due" to null, "priority" to 0, "list" to list))
        runBlocking { engine.synchronise(SyncReason.Manual) }
        ViewModelProvider(rule.activity)[TasksModel::class.java].select("list", list)
        settle(rule, 2)
        click(rule.onNodeWithText("Buy soy milk"))
        assertTrue(shows("Sync conflict") && shows("Buy oat milk"))
        click(rule.onNodeWithText("Use server version"))
        val resolved = TaskItem(repository.execute(command("detail", "uuid" to created.getString("uuid"))))
        assertEquals("Buy oat milk" to false, resolved.title to resolved.conflict)
    }
}
