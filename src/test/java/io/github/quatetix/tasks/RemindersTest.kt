/*
 * Seeds tasks straight through TasksRepository commands and then takes one of two paths. One path
 * runs TaskReminders.reconcile and drains the work with upkeep. The other launches MainActivity
 * through ActivityScenario and drives it with Compose. Posted notifications and scheduled alarms
 * are read back through Robolectric shadows of NotificationManager and AlarmManager. The badge and
 * agenda providers are queried through the application's ContentResolver. The compose rule owns no
 * activity, so each UI test launches its own, and close() shuts whichever scenario was opened.
 */
package io.github.quatetix.tasks

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.database.ContentObserver
import android.os.Looper
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** Reminders, their settings, the badge and agenda providers and saving a shared web page. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RemindersTest {
    /**
     * An empty rule hosts nothing itself; it finds the Compose content of whatever activity
     * launch() starts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val repository = TasksRepository(app)
    /**
     * A getter, so every read takes a fresh shadow of the system NotificationManager and sees the
     * notifications posted so far.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * The create command here carries no due field, so a second edit sets it, passing the revision
     * that create returned; a null due leaves the task undated.
     */
    private fun task(title: String, due: JSONObject?): String {
        val created = repository.execute(command("create", "title" to title, "list" to "inbox", "section" to null))
        repository.execute(command("edit", "uuid" to created.getString("uuid"), "revision" to created.getLong("revision"), "title" to title,
            "notes" to "", "description" to "", "due" to due, "priority" to 0, "list" to "inbox"))
        return created.getString("uuid")
    }

    /**
     * Drains the main looper first, so work posted there reaches TaskReminders, and then waits on
     * TaskReminders.awaitIdle.
     */
    private fun upkeep() {
        shadowOf(Looper.getMainLooper()).idle()
        TaskReminders.awaitIdle()
    }

    /**
     * Stays null in tests that never launch, so close() has nothing to shut for them.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun close() {
        scenario?.close()
    }

    /**
     * By default the intent names MainActivity with no extras; tests pass a notification's intent
     * or a shared-page extra instead.
     */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) {
        scenario = ActivityScenario.launch<MainActivity>(intent)
        settle()
    }

    /**
     * Makes 20 rounds, each sleeping 50 ms of real time and advancing the looper clock by 100 ms
     * (about 1 s real and 2 s looper time), then waits for Compose; the shared settle() needs an
     * AndroidComposeTestRule, which this class lacks.
     */
    private fun settle() {
        repeat(20) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        }
        compose.waitForIdle()
    }

    @Test
    fun dueTaskIsPostedOnceWithoutItsTitleAndOpensTheEditor() {
        // Without this grant the reminder would have no permission to post.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The due time lies one minute in the past, so the task is already due when reconcile
        // runs.
        val uuid = task("Pay rent", JSONObject().put("Utc", Instant.now().minusSeconds(60).toString()))
        TaskReminders.reconcile(app)
        upkeep()
        // single() also asserts that exactly one notification was posted.
        val posted = notifications.allNotifications.single()
        // The title is the app's name and not "Pay rent", because task titles stay hidden until
        // previews are turned on.
        assertEquals("Aurora Tasks", posted.extras.getString("android.title"))
        // After the notification is dismissed, a second reconcile must not post it again; the
        // empty list at the end proves the reminder fires only once.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        TaskReminders.reconcile(app)
        upkeep()
        assertTrue(notifications.allNotifications.isEmpty())
        // Starts the activity with the intent saved in the notification's PendingIntent, as
        // tapping the notification would.
        launch(shadowOf(posted.contentIntent).savedIntent)
        compose.onNodeWithTag("editor-title").assertExists()
        // The notification's intent names the task by its uuid in the "task" extra.
        assertEquals(uuid, shadowOf(posted.contentIntent).savedIntent.getStringExtra("task"))
        assertTrue(compose.onAllNodesWithText("Pay rent", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty())
        // Saved from the route's editor and opened again from the list, the editor shows the saved title.
        compose.onNodeWithTag("editor-title").performTextReplacement("Pay the rent")
        compose.onNodeWithTag("editor-save").performSemanticsAction(SemanticsActions.OnClick)
        settle()
        // Clicks the list row that now shows the saved title, which opens the editor again.
        compose.onNodeWithText("Pay the rent").performSemanticsAction(SemanticsActions.OnClick)
        settle()
        compose.onNodeWithTag("editor-title").assert(hasText("Pay the rent"))
    }

    /**
     * Changes the daily reminder time for date-only tasks and turns on title previews, then checks
     * the alarm time and the posted title.
     */
    @Test
    fun settingsChangeTheDailyTimeAndShowTitles() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A date-only task whose daily alarm time is set to two hours from now.
        val alert = LocalDateTime.now().plusHours(2).withSecond(0).withNano(0)
        // A date-only task, so its alarm follows the daily reminder time and not a clock time of
        // its own.
        task("Dentist", JSONObject().put("Date", alert.toLocalDate().toString()))
        launch()
        compose.onNodeWithContentDescription("Settings").performSemanticsAction(SemanticsActions.OnClick)
        settle()
        compose.onNodeWithTag("tasks-settings-notifications").performSemanticsAction(SemanticsActions.OnClick)
        settle()
        compose.onNodeWithTag("task-daily-reminder-time").performSemanticsAction(SemanticsActions.OnClick)
        settle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(alert.hour, alert.minute) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the rescheduling that follows the new time run before the alarm is read.
        upkeep()
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm
        assertNotNull(alarm)
        // The picker sets only the hour and minute, so seconds and nanos were zeroed above; for
        // example, a start at 10:17:42 expects 12:17:00 local time, turned into epoch milliseconds
        // in the system zone.
        assertEquals(alert.atZone(ZoneId.systemDefault()).toEpochSecond() * 1000, alarm!!.triggerAtTime)
        // Turns on reminder previews, which put the task's title in the notification.
        compose.onNodeWithTag("task-reminder-previews").performSemanticsAction(SemanticsActions.OnClick)
        settle()
        // Created after the alarm was scheduled and due 5 s ago, so it is due when the alarm
        // fires.
        task("Call mum", JSONObject().put("Utc", Instant.now().minusSeconds(5).toString()))
        // Sends the alarm's PendingIntent directly, as AlarmManager would when the trigger time
        // comes.
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        upkeep()
        // Dentist's alert still lies two hours ahead, so only "Call mum" is posted, and it now
        // carries the task's title.
        assertEquals("Call mum", notifications.allNotifications.single().extras.getString("android.title"))
    }

    @Test
    fun badgeAndAgendaProvidersAnswerAndRefuse() {
        // Seeds three cases: a task dated today, one dated three days out and one with no date.
        task("Today", JSONObject().put("Date", LocalDate.now().toString()))
        task("Later", JSONObject().put("Date", LocalDate.now().plusDays(3).toString()))
        task("Undated", null)
        val resolver = app.contentResolver
        // The badge count is 1: only the task dated today counts.
        resolver.query(LauncherBadgeProvider.URI, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals(1, it.getInt(0))
        }
        // The provider rejects any selection argument with IllegalArgumentException.
        assertTrue(runCatching { resolver.query(LauncherBadgeProvider.URI, null, "count > 0", null, null) }.exceptionOrNull() is IllegalArgumentException)
        // Two rows come back, one for each dated task; the undated task is left out. The first row
        // is "Today", with all_day 1 because its due is a bare date.
        resolver.query(AgendaProvider.URI, arrayOf("title", "all_day"), null, null, null)!!.use {
            assertEquals(2, it.count)
            it.moveToFirst()
            assertEquals("Today" to 1, it.getString(0) to it.getInt(1))
        }
        // Asking for a column the provider does not offer is rejected in the same way.
        assertTrue(runCatching { resolver.query(AgendaProvider.URI, arrayOf("secret"), null, null, null) }.exceptionOrNull() is IllegalArgumentException)
        var changes = 0
        // A null Handler makes onChange run on the notifying thread, so counting a change needs no
        // extra looper.
        resolver.registerContentObserver(AgendaProvider.URI, false, object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean) { changes++ }
        })
        task("Next week", JSONObject().put("Date", LocalDate.now().plusDays(7).toString()))
        // Drains the main looper so that any change notification posted there runs before the
        // count is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(changes > 0)
    }

    /**
     * The list is created through the repository before launch, so the save dialog can offer it.
     */
    @Test
    fun sharedWebPageIsSavedIntoTheChosenList() {
        val list = repository.execute(command("create_list", "account" to null, "name" to "Reading", "folder" to null, "color" to "sky", "icon" to "view-list-symbolic")).getString("id")
        // The aurora_page_url extra makes the activity open its save-page dialog for that address.
        launch(Intent(app, MainActivity::class.java).putExtra("aurora_page_url", "https://example.org/article"))
        // A name of only a space leaves Save disabled.
        compose.onNode(hasSetTextAction() and hasText("Name")).performTextReplacement(" ")
        compose.onNodeWithText("Save").assertIsNotEnabled()
        compose.onNode(hasSetTextAction() and hasText("Name")).performTextReplacement("Long read")
        // The list is picked by its selectable node, which is not the same node as any other text
        // that reads "Reading".
        compose.onNode(hasText("Reading") and isSelectable()).performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Save").performSemanticsAction(SemanticsActions.OnClick)
        settle()
        // Reads back the chosen list: its single task has the typed name as its title and the page
        // URL as its notes.
        val saved = Snapshot(repository.execute(command("snapshot", "view" to "list", "list" to list, "zone" to "UTC"))).tasks.single()
        assertEquals("Long read" to "https://example.org/article", saved.title to saved.notes)
    }

    /**
     * Taps the bell on the home screen and expects the active-alerts help text from the app's
     * string resource.
     */
    @Test
    fun homeBellShowsActiveAlertsHelp() {
        launch()
        compose.onNodeWithContentDescription("Active alerts").performSemanticsAction(SemanticsActions.OnClick)
        settle()
        assertTrue(compose.onAllNodesWithText(app.getString(R.string.active_alerts_info)).fetchSemanticsNodes().isNotEmpty())
        compose.onNodeWithText("Done").performSemanticsAction(SemanticsActions.OnClick)
    }
}
