/*
 * Drives MainActivity through Compose the way a user would and checks the results against stored
 * data. Data is seeded through TasksRepository commands, and seed also refreshes the activity's
 * TasksModel so the open screen reads it. Taps go through semantics actions or performClick, and
 * each is followed by a one-second settle. Assertions mix what the unmerged semantics tree shows
 * with snapshots and task details read back from the repository. Tests find screens by test tags
 * such as "list:<id>", "view:<name>" and "editor-title", and by content descriptions.
 */
package io.github.quatetix.tasks

import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The home, list and task jobs, driven from MainActivity as a user does. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TasksAppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use builds a new repository over the activity's application, which exists
     * only once the rule has launched the activity.
     */
    private val repository get() = TasksRepository(rule.activity.application)

    private fun run(op: String, vararg values: Pair<String, Any?>): JSONObject = repository.execute(command(op, *values))

    /** Stores data as the app would, then lets the open screen read it. */
    private fun seed(op: String, vararg values: Pair<String, Any?>): JSONObject =
        run(op, *values).also { ViewModelProvider(rule.activity)[TasksModel::class.java].refresh(); settle(rule, 1) }

    /**
     * Searches the unmerged tree, so text inside merged rows is found too; any match counts.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    // Menus and dialogs may reach past the small test screen, so clicks go through semantics.
    private fun click(text: String) {
        // Fails if zero or several nodes carry the text, because onNodeWithText expects exactly
        // one.
        rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
        settle(rule, 1)
    }

    private fun clickIcon(description: String) {
        rule.onNodeWithContentDescription(description).performSemanticsAction(SemanticsActions.OnClick)
        settle(rule, 1)
    }

    /**
     * On failure, the message lists just the texts that are missing.
     */
    private fun assertShown(vararg texts: String) = assertTrue(texts.filterNot(::shows).joinToString(), texts.all(::shows))

    /**
     * Finds the editable field whose current text or label equals field, then replaces its whole
     * content.
     */
    private fun type(field: String, value: String) = rule.onNode(hasSetTextAction() and hasText(field)).performTextReplacement(value)

    /**
     * Settles first so the home list has been drawn before its inbox row is tapped.
     */
    private fun openInbox() {
        settle(rule, 1)
        rule.onNodeWithTag("list:inbox").performClick()
        settle(rule, 1)
    }

    /**
     * Reads the task back from storage, so checks see what was saved and not what the screen
     * shows.
     */
    private fun task(uuid: String) = TaskItem(run("detail", "uuid" to uuid))

    @Test
    fun smartViewsOpenAndBackReturnsHome() {
        // Seeds a task, opens the All view, then goes back to the home screen.
        seed("create", "title" to "Due soon", "list" to "inbox", "section" to null)
        rule.onNodeWithTag("view:all").performClick()
        settle(rule, 1)
        // "Upcoming" appears only on the home screen, so its absence shows that the All view
        // replaced home.
        assertTrue(shows("Due soon") && !shows("Upcoming"))
        rule.activity.onBackPressedDispatcher.onBackPressed()
        settle(rule, 1)
        assertTrue(shows("Upcoming") && shows("Inbox"))
    }

    @Test
    fun addsTasksWithTheDialogAndTheEntryRow() {
        settle(rule, 1)
        clickIcon("New task")
        rule.onNodeWithTag("new-name").performTextInput("Buy milk")
        // The dialog names no list, and the task shows up in the inbox opened next.
        click("Create")
        openInbox()
        rule.onNodeWithTag("entry:inbox").performTextInput("Call Bob")
        click("Add")
        assertShown("Buy milk", "Call Bob")
    }

    @Test
    fun completesAndReopensATaskByItsCircle() {
        // Completes the task with its circle, then shows completed tasks and reopens it the same
        // way.
        val uuid = seed("create", "title" to "Water plants", "list" to "inbox", "section" to null).getString("uuid")
        openInbox()
        clickIcon("Complete Water plants")
        assertTrue(task(uuid).completed)
        // Completed tasks are hidden by default, so the row disappears.
        assertFalse(shows("Water plants"))
        clickIcon("More options")
        // Once completed tasks are shown, the circle reads "Mark … incomplete" and reopens the
        // task.
        click("Show completed")
        clickIcon("Mark Water plants incomplete")
        assertFalse(task(uuid).completed)
    }

    @Test
    fun editsATaskAndDeletesItToTrash() {
        val uuid = seed("create", "title" to "Draft", "list" to "inbox", "section" to null).getString("uuid")
        openInbox()
        click("Draft")
        rule.onNodeWithTag("editor-title").performTextReplacement("Final")
        rule.onNodeWithTag("editor-save").performSemanticsAction(SemanticsActions.OnClick)
        settle(rule, 1)
        assertEquals("Final", task(uuid).title)
        // The row now carries the new title, and tapping it opens the editor again.
        click("Final")
        rule.onNodeWithTag("editor-delete").performSemanticsAction(SemanticsActions.OnClick)
        settle(rule, 1)
        // Deleting from the editor trashes the task instead of removing it.
        assertTrue(task(uuid).trashed)
        clickIcon("More options")
        click("Trash")
        assertShown("Trash", "Final")
    }

    @Test
    fun searchesAcrossLists() {
        seed("create", "title" to "Invoice April", "list" to "inbox", "section" to null)
        seed("create", "title" to "Dentist", "list" to "inbox", "section" to null)
        rule.onNodeWithTag("view:today").performClick()
        settle(rule, 1)
        clickIcon("Search")
        // "Invoice April" has no due date, yet the search from Today finds it, while "Dentist"
        // does not match.
        rule.onNodeWithTag("search").performTextInput("invoice")
        settle(rule, 1)
        assertTrue(shows("Search") && shows("Invoice April") && !shows("Dentist"))
    }

    @Test
    fun createsAListAFolderAndASection() {
        openInbox()
        clickIcon("New list")
        rule.onNodeWithTag("new-name").performTextInput("Groceries")
        click("Create")
        clickIcon("More options")
        click("Add folder")
        rule.onNodeWithTag("new-name").performTextInput("Home")
        click("Create")
        clickIcon("More options")
        // The section is added to the list that is open, and it shows as "Later".
        click("New section")
        rule.onNodeWithTag("new-name").performTextInput("Later")
        click("Create")
        assertShown("Later")
        val snapshot = Snapshot(run("snapshot", "view" to "home", "zone" to "UTC"))
        // The list and the folder are checked in storage, because the list screen does not show
        // them.
        assertTrue(snapshot.lists.any { it.name == "Groceries" } && snapshot.folders.any { it.name == "Home" })
    }

    @Test
    fun listInfoRenamesAndMovesAList() {
        val list = seed("create_list", "account" to null, "name" to "Chores", "folder" to null, "color" to "green", "icon" to "view-list-symbolic").getString("id")
        val folder = seed("create_folder", "name" to "House", "account" to null).getString("id")
        rule.onNodeWithTag("list:$list").performClick()
        settle(rule, 1)
        clickIcon("More options")
        click("Rename current list")
        // The name field holds the current name, so it is found by "Chores" and then replaced.
        type("Chores", "Weekly chores")
        // Tapping the folder's name in the dialog picks it as the list's folder.
        click("House")
        click("OK")
        val snapshot = Snapshot(run("snapshot", "view" to "home", "zone" to "UTC"))
        val changed = snapshot.lists.first { it.id == list }
        assertEquals("Weekly chores", changed.name)
        // snapshot.folder maps the list to its folder's id.
        assertEquals(folder, snapshot.folder(changed))
    }

    @Test
    fun listMenuPinsSwitchesToColumnsAndDeletesTheList() {
        val list = seed("create_list", "account" to null, "name" to "Trip", "folder" to null, "color" to "sky", "icon" to "view-list-symbolic").getString("id")
        seed("create", "title" to "Old ticket", "list" to list, "section" to null).getString("uuid").let {
            // The task is completed before the list opens, which gives "Delete completed tasks"
            // something to remove.
            run("complete", "uuid" to it, "revision" to task(it).revision, "completed" to true, "zone" to "UTC")
        }
        rule.onNodeWithTag("list:$list").performClick()
        settle(rule, 1)
        clickIcon("More options")
        click("Pin list")
        clickIcon("More options")
        click("Column view")
        assertTrue(rule.onAllNodesWithTag("task-board").fetchSemanticsNodes().isNotEmpty())
        clickIcon("More options")
        click("Delete completed tasks")
        // Even with completed tasks shown, the list is empty afterwards.
        assertEquals(0, Snapshot(run("snapshot", "view" to "list", "list" to list, "show_completed" to true, "zone" to "UTC")).tasks.size)
        clickIcon("More options")
        click("How to use Tasks")
        assertTrue(shows("How to use Tasks"))
        click("Done")
        clickIcon("Share list")
        // Sharing starts a chooser intent, which is read from the shadow's queue of started
        // activities.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(rule.activity).nextStartedActivity.action)
        val snapshot = Snapshot(run("snapshot", "view" to "home", "zone" to "UTC"))
        // Both the pin and the column layout were stored, not only shown.
        assertTrue(snapshot.pinned(snapshot.lists.first { it.id == list }) && snapshot.layout(list) == "columns")
        clickIcon("Delete list")
        click("Delete")
        // Deleting the open list returns to home, shown by "Upcoming", and leaves no error on the
        // model.
        assertTrue(shows("Upcoming"))
        assertEquals(null, ViewModelProvider(rule.activity)[TasksModel::class.java].error)
        assertFalse(Snapshot(run("snapshot", "view" to "home", "zone" to "UTC")).lists.any { it.id == list })
    }

    @Test
    fun foldersCollapseRenameAndDelete() {
        val folder = seed("create_folder", "name" to "Work", "account" to null).getString("id")
        val list = seed("create_list", "account" to null, "name" to "Reports", "folder" to folder, "color" to "amber", "icon" to "view-list-symbolic").getString("id")
        assertTrue(shows("Reports"))
        // Tapping the folder header collapses it and hides its list.
        click("Work")
        assertFalse(shows("Reports"))
        clickIcon("Folder options for Work")
        click("Rename")
        type("Work", "Office")
        click("Save")
        assertTrue(shows("Office"))
        clickIcon("Folder options for Office")
        click("Delete")
        assertFalse(shows("Office"))
        // Deleting the folder keeps the list, which then has no folder (null).
        assertEquals(null, Snapshot(run("snapshot", "view" to "home", "zone" to "UTC")).let { s -> s.folder(s.lists.first { it.id == list }) })
    }

    @Test
    fun sectionsCollapseRenameResizeMoveAndDelete() {
        val first = seed("create_section", "name" to "Now", "list" to "inbox").getString("id")
        seed("create_section", "name" to "Next", "list" to "inbox")
        seed("create", "title" to "Pack bags", "list" to "inbox", "section" to first)
        openInbox()
        // Tapping the section header collapses it and hides its task.
        click("Now")
        assertFalse(shows("Pack bags"))
        clickIcon("Section options for Now")
        click("Rename")
        type("Now", "Today's")
        click("Save")
        clickIcon("Section options for Today's")
        click("Width")
        // Applying the width dialog as it opens stores 320 for this section; widths are keyed by
        // section id.
        click("Apply")
        clickIcon("Section options for Today's")
        // Moving "Today's" down puts it after "Next" in the stored order.
        click("Move down")
        val snapshot = Snapshot(run("snapshot", "view" to "list", "list" to "inbox", "zone" to "UTC"))
        assertEquals(listOf("Next", "Today's"), snapshot.sections.map { it.name })
        assertEquals(320, snapshot.lists.first { it.id == "inbox" }.widths.getInt(first))
        clickIcon("Section options for Today's")
        click("Delete")
        assertFalse(shows("Today's"))
        // After the section is deleted, its task is still shown.
        assertTrue(shows("Pack bags"))
    }

    @Test
    fun boardDragsATaskIntoAnotherSection() {
        val target = seed("create_section", "name" to "Doing", "list" to "inbox").getString("id")
        val uuid = seed("create", "title" to "Ship it", "list" to "inbox", "section" to null).getString("uuid")
        seed("set_layout", "list" to "inbox", "layout" to "columns")
        openInbox()
        // Both points are bounds in root coordinates: the drop target's centre and the task node's
        // top-left corner.
        val to = rule.onNodeWithTag("task-drop-start:$target").fetchSemanticsNode().boundsInRoot.center
        val from = rule.onNodeWithTag("task:$uuid").fetchSemanticsNode().boundsInRoot.topLeft
        // Holding for 1 s starts the drag, and a 30 px move gets it going. moveTo takes
        // coordinates relative to the node, so to - from turns the root point into the node's own
        // frame.
        rule.onNodeWithTag("task:$uuid").performTouchInput {
            down(center)
            advanceEventTime(1_000)
            moveBy(Offset(30f, 0f))
            moveTo(to - from)
            up()
        }
        // Two seconds, which gives the drop time to be stored before the section is read.
        settle(rule, 2)
        assertEquals(target, task(uuid).section)
    }

    @Test
    fun settingsPageShowsSyncAndOpensReminders() {
        settle(rule, 1)
        clickIcon("Settings")
        assertTrue(shows("Accounts & sync") && shows("Synchronise now"))
        rule.onNodeWithTag("tasks-settings-notifications").performClick()
        settle(rule, 1)
        assertTrue(shows("Reminder delivery"))
    }
}
