/*
 * Draws the tasks screen and keeps the flags that decide which screen, dialog or editor is shown.
 * TasksApp holds these flags as Compose state. It first checks the full-screen routes
 * (notification settings, accounts, settings) and returns early when one is open; otherwise it
 * builds a Scaffold with a top bar, FAB, snackbar and body, then draws any open dialogs over it.
 * The helpers below get the same MutableState objects and write to them directly, so a tap in a
 * menu or button changes what TasksApp draws on the next recomposition. Data changes are sent to
 * the model as named commands through model.mutate(command(...)).
 */
package io.github.quatetix.tasks

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.quatetix.shared.settings.WebPageSaveSheet
import kotlinx.coroutines.CancellationException
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.testTag
import io.github.quatetix.shared.settings.SettingsButton
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Checkbox
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.imePadding
import androidx.compose.runtime.saveable.SaveableStateHolder

/**
 * route is a task uuid to open in the editor, and consumed is called after each load attempt. page
 * is a shared web page: the save sheet stays while it is non-null, and pageConsumed is handed to
 * that sheet. When a full-screen route is open, the function returns before the Scaffold, the back
 * handler and the dialogs are composed.
 */
@Composable
fun TasksApp(
    model: TasksModel,
    route: String? = null,
    consumed: () -> Unit = {},
    page: String? = null,
    pageConsumed: () -> Unit = {},
) {
    // Offer to save a shared web page as a task.
    if (page != null) {
        // This is composed before the full-screen checks, so the sheet can appear over settings or
        // accounts too. Its save callback goes through createWebPageTask, which sends a
        // capture_web command for the page.
        WebPageSaveSheet(
            page,
            false,
            model::webDestinations,
            { name, destination, onDone, onFail -> model.createWebPageTask(page, name, destination, onDone, onFail) },
            pageConsumed,
        )
    }

    // Plain remember state (showAlert, pending) is reset when the activity is recreated. The
    // rememberSaveable flags survive it.
    val searchState = rememberSaveable { mutableStateOf(false) }
    var searching by searchState
    // Holds the kind of item the create dialog makes: "reminder", "list", "folder" or "section".
    // null means the dialog is closed; createDialogAction treats any other value as a list.
    val createState = rememberSaveable { mutableStateOf<String?>(null) }
    var creating by createState
    val infoState = rememberSaveable { mutableStateOf(false) }
    var info by infoState
    var showAlert by remember { mutableStateOf(false) }
    val accountsState = rememberSaveable { mutableStateOf(false) }
    var accounts by accountsState
    var alerts by rememberSaveable { mutableStateOf(false) }
    val settingsState = rememberSaveable { mutableStateOf(false) }
    var settings by settingsState
    // Holds the uuid of the task open in the editor, or null when no editor is open.
    val editingState = rememberSaveable { mutableStateOf<String?>(null) }
    var editing by editingState
    // These are kept as MutableState objects rather than delegates so they can be passed to
    // TopBarActions and TasksMenuContent, which set them. The menu, folder and delete flags use
    // plain remember, so an open menu or delete confirmation is dropped on recreation, while
    // optionsState is saveable.
    val menuState = remember { mutableStateOf(false) }
    val folderState = remember { mutableStateOf(false) }
    val optionsState = rememberSaveable { mutableStateOf(false) }
    val deleteState = remember { mutableStateOf(false) }
    var pending by remember { mutableStateOf<TaskItem?>(null) }

    // A route names a task to open in the editor. If it can't be loaded, the editor
    // is not opened.
    LaunchedEffect(route) {
        // A null route does nothing. A new route restarts the effect and cancels a load that is
        // still running; the CancellationException is rethrown below so that cancellation goes
        // ahead.
        val uuid = route ?: return@LaunchedEffect
        try {
            // The overlays are closed only after detail returns. If it throws, the screen the user
            // was on stays as it was.
            val item = model.detail(uuid)
            // Open the editor on a clean base: close any other overlay first.
            settings = false
            alerts = false
            accounts = false
            searching = false
            creating = null
            // Kept so the editor can open on the loaded item before that task appears in a
            // snapshot, and dropped when the editor closes. It is not saved across recreation, so
            // the editor then falls back to the snapshot.
            pending = TaskItem(item)
            editing = uuid
            // Moves the screen behind the editor to the task's own list. pending was set two lines
            // above, so the !! reads that item.
            model.select("list", pending!!.list)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // editing is not reset here. An editor that was already open keeps its uuid and falls
            // back to the snapshot for its task.
            pending = null
        } finally {
            // Runs on success, on failure and on cancellation, so the caller is told in each case.
            consumed()
        }
    }

    val snapshot = model.snapshot
    // With no snapshot yet, hasReminders counts as false.
    TaskNotificationPermission(model.reminderApplication, snapshot?.hasReminders == true)
    val home = model.selection.screen == "home"
    // The list being shown, if any.
    val list = snapshot?.lists?.firstOrNull { it.id == model.selection.list }
    // Board layout needs a selected list whose layout is "columns" and an empty search. For
    // example, a columns list with the search "milk" counts as not a board, so the top bar uses
    // the plain layout while searching.
    val board = list != null && snapshot?.layout(list.id) == "columns" && model.search.isEmpty()
    val context = LocalContext.current
    // tasksAppContent uses this holder to keep saved UI state apart for each screen and list.
    val stateHolder = rememberSaveableStateHolder()
    // Smart views get fixed titles. Any other screen uses the selected list's name, or "Tasks"
    // when no list in the snapshot matches the selection.
    val title = when (model.selection.screen) {
        "home" -> "Aurora Tasks"
        "today" -> "Today"
        "scheduled" -> "Upcoming"
        "flagged" -> "Important"
        "all" -> "All"
        "trash" -> "Trash"
        else -> list?.name ?: "Tasks"
    }
    // The checks run in the order alerts, accounts, settings, and the first flag that is set wins.
    // Settings can open the other two. Because those are checked first, they draw over settings
    // while its flag stays true, so closing either one returns to settings.
    if (alerts) {
        TaskNotificationSettings(model.reminderApplication) { alerts = false }
        return
    }
    if (accounts) {
        AccountsScreen(model, { accounts = false })
        return
    }
    if (settings) {
        // The three callbacks close settings, open accounts (clearing any error first) and open
        // notification settings.
        TasksSettings(model, { settings = false }, {
            model.clearError()
            accounts = true
        }, { alerts = true })
        return
    }
    // Back from a list or one of the smart views returns home rather than closing the app.
    BackHandler(enabled = !home) {
        model.select("home")
    }

    // remember keeps the same SnackbarHostState across recompositions; the effect below and the
    // SnackbarHost both use it.
    val snack = remember { SnackbarHostState() }
    val error = model.error
    // Keyed on the editor flags as well as the error. When an editor closes, the effect runs again
    // and shows an error that was held back. showSnackbar suspends until the snackbar is
    // dismissed, so clearError runs only after that. If a key changes first, the effect is
    // cancelled before clearError, and the error stays set for the next run.
    LaunchedEffect(error, creating, editing) {
        // Errors show as a snackbar, unless an editor is open.
        if (creating != null || editing != null) return@LaunchedEffect
        model.error?.let {
            snack.showSnackbar(it)
            model.clearError()
        }
    }
    Scaffold(
        topBar = {
            Row(
                Modifier
                    .fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Home shows a large heading; every other screen shows a round back button that
                // selects home.
                if (home) {
                    Text("Tasks", color = MaterialTheme.colorScheme.primary, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                } else {
                    FilledIconButton(
                        onClick = { model.select("home") },
                        shape = CircleShape,
                        colors = IconButtonDefaults.filledIconButtonColors(
                            containerColor = MaterialTheme.colorScheme.surface,
                            contentColor = MaterialTheme.colorScheme.onSurface,
                        ),
                    ) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = stringResource(R.string.section_tasks)) }
                    // Only the board layout names the list in the top bar. In other views the
                    // title is passed to the body through tasksAppContent and TasksAppBody.
                    if (board) Text(
                        title,
                        Modifier
                            .weight(1f)
                            .padding(start = 8.dp, end = 8.dp),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                // When board is false, this spacer takes the free width and pushes the action pill
                // to the end of the row.
                if (!board) Spacer(Modifier.weight(1f))
                Surface(
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.surface,
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.4f)),
                ) {
                // The pill's contents depend on the screen: new-task and search buttons away from
                // home, list actions or a settings button, and the alerts button on home.
                Row(Modifier.height(44.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (!home) {
                        Box {
                            IconButton(onClick = { creating = "reminder" }) {
                                Icon(Icons.Rounded.Edit, contentDescription = stringResource(R.string.new_task), modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
                            }
                        }
                        // tasksAppToggleSearch also clears the query when it hides the field.
                        IconButton(onClick = { tasksAppToggleSearch(model, searchState) }) {
                            Icon(Icons.Rounded.Search, contentDescription = stringResource(R.string.search), modifier = Modifier.size(20.dp))
                        }
                    }
                    // isColumns here checks only the saved layout, unlike board, which also needs
                    // an empty search. The menu's "List view"/"Column view" label therefore
                    // follows the layout even during a search. Without a list, the pill shows just
                    // a settings button.
                    if (list != null && snapshot != null) TopBarActions(list.id == "inbox", createState, snapshot, context, list.name, deleteState, model, settingsState, menuState, list, infoState, snapshot.layout(list.id) == "columns", accountsState, folderState, optionsState)
                    else IconButton(onClick = { settings = true }) {
                        Icon(Icons.Rounded.Settings, contentDescription = stringResource(R.string.settings), modifier = Modifier.size(20.dp))
                    }
                    // Opens the active-alerts info dialog drawn at the end of TasksApp. It is
                    // shown only on home.
                    if (!board && home) {
                        IconButton(onClick = { showAlert = true }) {
                            Icon(Icons.Rounded.Notifications, contentDescription = stringResource(R.string.active_alerts), modifier = Modifier.size(20.dp))
                        }
                    }
                }
                }
            }
        },
        snackbarHost = { SnackbarHost(snack) },
        floatingActionButton = {
            if (home || list?.writable == true) {
                // The FAB is shown on home and on writable lists. With a list shown, it takes
                // listColor of that list with a fixed dark content colour; otherwise it uses the
                // theme's primary and onPrimary colours.
                FloatingActionButton(
                    onClick = { creating = "reminder" },
                    shape = CircleShape,
                    // The FAB takes the colour of the list being shown.
                    containerColor = list?.let { listColor(it.color) }
                            ?: MaterialTheme.colorScheme.primary,
                    contentColor = if (list == null) MaterialTheme.colorScheme.onPrimary else Color(0xFF0B1424),
                ) {
                    Icon(Icons.Rounded.Add, contentDescription = stringResource(R.string.new_task))
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        // A spinner until the first snapshot arrives.
        if (snapshot == null) {
            // return@Scaffold skips the body until a snapshot exists; the top bar and FAB are
            // still drawn.
            Box(Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            return@Scaffold
        }
        // snapshot is non-null at this point. padding is the Scaffold's inner padding, which
        // tasksAppContent applies and consumes.
        tasksAppContent(model, accountsState, searchState, snapshot, stateHolder, home, list, title, editingState, padding)
    }
    // Closing the list-info panel resets info. It is not drawn when the selection has no list.
    if (info && list != null) ListInfo(list, model, { info = false })
    // Turns the menu's "Add folder" flag into the create dialog. The effect clears the flag, so
    // the if becomes false and the effect leaves composition. The next time the flag is set, the
    // effect enters composition again and runs once more.
    if (folderState.value) LaunchedEffect(Unit) { folderState.value = false; creating = "folder" }
    // Confirming closes the dialog and selects home before it sends delete_list with the id of the
    // list captured here.
    if (confirmListDelete(deleteState) && list != null) AlertDialog(
        onDismissRequest = { setConfirmListDelete(deleteState, false) },
        confirmButton = {
            TextButton(onClick = { setConfirmListDelete(deleteState, false); model.select("home"); model.mutate(command("delete_list", "list" to list.id)) }) { Text("Delete") }
        },
        dismissButton = { TextButton(onClick = { setConfirmListDelete(deleteState, false) }) { Text(stringResource(R.string.action_cancel)) } },
        title = { Text("Delete ${list.name}?") },
        text = { Text("The list and its tasks are removed.") },
    )
    // Static help text. The only button closes it.
    if (optionsState.value) AlertDialog(
        onDismissRequest = { optionsState.value = false },
        confirmButton = { TextButton(onClick = { optionsState.value = false }) { Text(stringResource(R.string.done)) } },
        title = { Text("How to use Tasks") },
        text = { Text("Tap + to add a task, or type under a list or section.\nTap the circle to complete a task, and the task to edit it.\nLong-press a task in column view to drag it to another section.\nThe menu holds list options, sync and the Trash.") },
    )
    // close clears the model error along with the kind. The dialog also receives it as the
    // callback that runs after a successful create.
    creating?.let { CreateDialog(it, snapshot, list, model, { model.clearError(); creating = null }) }
    // The editor prefers the route's pending item when its uuid matches, and otherwise looks up
    // the task in the snapshot. If neither has it, nothing is drawn while editing stays set, and
    // the editor appears once a snapshot contains the task.
    editing?.let { uuid ->
        val task = pending?.takeIf { it.uuid == uuid } ?: snapshot?.tasks?.firstOrNull { it.uuid == uuid }
        when {
            task == null -> Unit
            // A task marked as in conflict opens ConflictDialog instead of the editor. Both close
            // paths clear the error, the uuid and pending.
            task.conflict -> ConflictDialog(task, model, { model.clearError(); editing = null; pending = null })
            else -> TaskEditor(task, model, { model.clearError(); editing = null; pending = null })
        }
    }

    // Info-only dialog opened from the home top bar.
    if (showAlert) AlertDialog(
        onDismissRequest = { showAlert = false },
        confirmButton = {
            TextButton(onClick = { showAlert = false }) { Text(stringResource(R.string.done)) }
        },
        title = { Text(stringResource(R.string.active_alerts)) },
        text = { Text(stringResource(R.string.active_alerts_info)) },
    )
}

/**
 * Builds a capture_web command from the url, title and list. It passes finished as mutate's second
 * argument and saved in the trailing lambda.
 */
private fun TasksModel.captureWeb(url: String?, title: String, list: String, saved: () -> Unit, finished: () -> Unit) = mutate(command("capture_web", "url" to url, "title" to title, "list" to list), finished) { saved() }

private fun showAdd(state: MutableState<Boolean>): Boolean = state.value

private fun setShowAdd(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Read by the DropdownMenu in TopBarActions; the menu items close it through the same state.
 */
private fun menuExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun addKind(state: MutableState<String>): String = state.value

private fun editingList(state: MutableState<Boolean>): Boolean = state.value

private fun setEditingList(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * TasksApp shows the delete-list confirmation while this is true; deleteList sets it and the
 * dialog's buttons clear it.
 */
private fun confirmListDelete(state: MutableState<Boolean>): Boolean = state.value

private fun setConfirmListDelete(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun importExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setImportExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun showListDialog(state: MutableState<Boolean>): Boolean = state.value

private fun setShowListDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun settingsExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setSettingsExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun sheetQuery(state: MutableState<String>): String = state.value

private fun editingTask(state: MutableState<TaskItem?>): TaskItem? = state.value

/**
 * Action row shown when a list is selected. It has an add-list or share button, the overflow menu,
 * a delete-list button and settings. Every state parameter belongs to TasksApp, and these buttons
 * only set it.
 */
@Composable
private fun TopBarActions(
    isInbox: Boolean,
    kindState: MutableState<String?>,
    snapshot: Snapshot?,
    context: Context,
    shareListName: String,
    confirmDeleteState: MutableState<Boolean>,
    model: TasksModel,
    settingsState: MutableState<Boolean>,
    menuState: MutableState<Boolean>,
    taskList: TaskList,
    infoState: MutableState<Boolean>,
    isColumns: Boolean,
    accountsState: MutableState<Boolean>,
    folderState: MutableState<Boolean>,
    optionsState: MutableState<Boolean>,
) = Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {

    // In the inbox the button opens the create dialog for a new list; elsewhere it shares the
    // list. It is disabled only when the list is not the inbox and there is no snapshot.
    IconButton(
        onClick = {
            when {
                isInbox -> setKind(kindState, "list")
                // This joins snapshot.tasks as they stand, with no filter by list here. For
                // example, a completed task "Buy milk" with notes "2 litres" becomes "✓ Buy milk"
                // followed by a line "2 litres", with a blank line between entries. Empty notes
                // leave an empty second line.
                snapshot != null -> {
                    // Shares the list as plain text, one marked entry per task.
                    val exported = snapshot.tasks.joinToString("\n\n") { task ->
                        "${if (task.completed) "✓" else "○"} ${task.title}\n${task.notes}"
                    }

                    // createChooser wraps the ACTION_SEND intent, so the user picks the app that
                    // receives the text.
                    context.startActivity(
                        Intent.createChooser(
                            Intent(Intent.ACTION_SEND)
                                .setType("text/plain")
                                .putExtra(Intent.EXTRA_SUBJECT, shareListName)
                                .putExtra(Intent.EXTRA_TEXT, exported),
                            "Share list"
                        )
                    )
                }
            }
        },
        enabled = isInbox || snapshot != null) {
            // The icon and its description follow the same isInbox flag as onClick, so the
            // label always matches the action.
            Icon(
                if (isInbox) Icons.Filled.Add else Icons.Filled.Share,
                if (isInbox) "New list" else "Share list"
            )
        }

    Box(contentAlignment = Alignment.TopStart) {

        // Only opens the menu; each item closes it again through menuState.
        IconButton(
            onClick = { setMenuExpanded(menuState, true) }) {
                TasksAppMoreIcon()
            }

        DropdownMenu(
            menuExpanded(menuState),
            onDismissRequest = { setMenuExpanded(menuState, false) }) {

            // Receives the same state objects as this row, so a menu item can open dialogs in
            // TasksApp directly.
            TasksMenuContent(
                isInbox, kindState, taskList, snapshot, infoState, model,
                isColumns, accountsState, folderState, menuState, optionsState
            )
        }
    }

    // deleteList only asks for confirmation; the list is removed from the dialog in TasksApp.
    IconButton(onClick = { deleteList(model, confirmDeleteState) }) {
        TasksAppDeleteIcon()
    }

    // Closes the overflow menu before it opens the full-screen settings route.
    SettingsButton(
        {
            setMenuExpanded(menuState, false)
            setSettingsExpanded(settingsState, true)
        },
        Modifier.testTag("tasks-settings"))
    }

/**
 * On home with an empty search, this shows the list overview. Otherwise it shows tasks, titled
 * "Search" whenever a query is set, so a search started on home lists results with list possibly
 * null. Tapping a task clears the error and opens it in the editor.
 */
@Composable
private fun TasksAppBody(
    showHome: Boolean,
    model: TasksModel,
    snapshot: Snapshot,
    list: TaskList?,
    title: String,
    editingState: MutableState<String?>
) {
    if (showHome && model.search.length == 0) {
        HomeLists(snapshot, model, model::select)
    } else {
        val bodyTitle = if (model.search.length > 0) "Search" else title
        TaskListBody(snapshot, list, bodyTitle, model) {
            model.clearError()
            setEditing(editingState, it)
        }
    }
}

/**
 * Each piece of state has its own keys. Name and account reset when the kind changes. Colour, icon
 * and folder have no key, so they carry over between kinds while the dialog stays composed. The
 * list resets with the kind or the shown list, and the section resets when another list is picked.
 */
@Composable
private fun CreateDialog(
    kind: String,
    snapshot: Snapshot?,
    list: TaskList?,
    model: TasksModel,
    close: () -> Unit
) {
    val nameState = rememberSaveable(kind) {
        mutableStateOf("")
    }
    val colorState = rememberSaveable {
        mutableStateOf("blue")
    }
    val iconState = rememberSaveable {
        mutableStateOf("view-list-symbolic")
    }
    val accounts = model.syncState.accounts
    // Only accounts with a non-blank workspaceUrl are offered. The default is the first of them,
    // or null (local) when there are none.
    val workspaceAccounts = accounts.filter {
        !it.workspaceUrl.isBlank()
    }
    val accountState = rememberSaveable(kind) {
        mutableStateOf(workspaceAccounts.firstOrNull()?.id)
    }
    val folderIdState = rememberSaveable {
        mutableStateOf<String?>(null)
    }
    // Preselect the given list, else the snapshot's default list, else the inbox.
    val listIdState = rememberSaveable(kind, list?.id) {
        // For example, on a smart view with no list and a snapshot whose default_list is absent,
        // the picker starts on "inbox".
        mutableStateOf(list?.id ?: snapshot?.json?.optional("default_list") ?: "inbox")
    }
    // null when the chosen id matches no list in the snapshot; the content then labels the picker
    // "Inbox".
    val selectedList = snapshot?.lists?.firstOrNull {
        it.id == createDialogListId(listIdState)
    }
    val expandedState = remember {
        mutableStateOf(false)
    }
    // Sections are limited to the list chosen in the dialog, so picking another list shows that
    // list's sections.
    val sections = snapshot?.sections?.filter {
        it.list == createDialogListId(listIdState)
    } ?: emptyList()
    // Keyed on the chosen list id. Switching lists preselects the new list's first section, or
    // null when it has none.
    val sectionIdState = rememberSaveable(kind, createDialogListId(listIdState)) {
        mutableStateOf(sections.firstOrNull()?.id)
    }
    // The dialog cannot be dismissed while the model is busy, which matches the disabled cancel
    // button.
    AlertDialog(onDismissRequest = {
        if (!model.busy) {
            close()
        }
    }, confirmButton = {
        createDialogConfirm(
            model = model,
            type = kind,
            dialogText = nameState,
            dialogAccount = accountState,
            list = list,
            dialogList = listIdState,
            dialogSection = sectionIdState,
            dialogFolder = folderIdState,
            dialogColor = colorState,
            dialogIcon = iconState,
            onClose = close
        )
    }, dismissButton = { createDialogCancel(close, model) }, title = {
        Text("New " + kind)
    }, text = {
        CreateDialogContent(
            nameText = nameState,
            kind = kind,
            taskList = selectedList,
            sections = sections,
            accounts = workspaceAccounts,
            snapshot = snapshot,
            model = model,
            menuExpanded = expandedState,
            selectedListId = listIdState,
            selectedSectionId = sectionIdState,
            selectedAccountId = accountState,
            color = colorState,
            selectedIcon = iconState,
            selectedFolderId = folderIdState
        )
    })
}

private fun createDialogText1(
    state: MutableState<String>
): String {
    return state.value
}

private fun createDialogText4(
    state: MutableState<String>
): String {
    return state.value
}

private fun createDialogText7(
    state: MutableState<String>
): String {
    return state.value
}

private fun createDialogText11(
    state: MutableState<String>
): String {
    return state.value
}

private fun createDialogText14(
    state: MutableState<String>
): String {
    return state.value
}

/**
 * Reads the list id chosen in the create dialog; CreateDialog uses it to pick the list and filter
 * its sections.
 */
private fun createDialogListId(
    state: MutableState<String>
): String {
    return state.value
}

private fun createDialogFlag21(
    state: MutableState<Boolean>
): Boolean {
    return state.value
}

private fun setCreateDialogFlag22(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun createDialogText25(
    state: MutableState<String>
): String {
    return state.value
}

/**
 * Body of the dialog that creates a list, folder or reminder. It lays out the name
 * field, the list picker and section chips for reminders, the account chips for lists
 * and folders, and the colour, icon and folder choosers for lists.
 */
@Composable
private fun CreateDialogContent(
    nameText: MutableState<String>,
    kind: String,
    model: TasksModel,
    snapshot: Snapshot?,
    taskList: TaskList?,
    sections: List<TaskSection>,
    accounts: List<SyncAccount>,
    menuExpanded: MutableState<Boolean>,
    selectedListId: MutableState<String>,
    selectedSectionId: MutableState<String?>,
    selectedAccountId: MutableState<String?>,
    color: MutableState<String>,
    selectedIcon: MutableState<String>,
    selectedFolderId: MutableState<String?>
) {
    // The column scrolls because the list form (colours, icons, folders) can be taller than the
    // dialog.
    val scrollState = rememberScrollState()
    Column(
        Modifier.verticalScroll(scrollState),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        OutlinedTextField(
            value = nameText.value,
            onValueChange = { nameText.value = it },
            label = { Text(if (kind == "reminder") "Title" else "Name") },
            modifier = Modifier.testTag("new-name"),
            singleLine = true
        )
        // Only writable lists can be picked as the reminder's target.
        if (kind == "reminder") {
            Box {
                OutlinedButton(onClick = { menuExpanded.value = true }) {
                    Text("In ${taskList?.name ?: "Inbox"}")
                }
                DropdownMenu(
                    expanded = menuExpanded.value,
                    onDismissRequest = { menuExpanded.value = false }
                ) {
                    snapshot?.lists?.filter { it.writable }?.forEach { item ->
                        DropdownMenuItem(
                            text = { Text(item.name) },
                            onClick = {
                                selectedListId.value = item.id
                                menuExpanded.value = false
                            }
                        )
                    }
                }
            }
            // A list with local set, or a missing list, shows the local-only note; otherwise it
            // names the list's account.
            Text(
                if (taskList != null && !taskList.local) {
                    "Syncs with ${taskList.accountName}"
                } else {
                    "Local only · This reminder stays on this phone"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // There is no "none" chip. Once a list with sections is chosen, one of its sections is
            // always selected, starting with the first.
            if (sections.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    sections.forEach { section ->
                        FilterChip(
                            selected = selectedSectionId.value == section.id,
                            onClick = { selectedSectionId.value = section.id },
                            label = { Text(section.name) }
                        )
                    }
                }
            }
        }
        // The local chip stands for a null account. It is offered for lists and folders only when
        // at least one workspace account exists; otherwise the account stays null.
        if ((kind == "list" || kind == "folder") && accounts.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = selectedAccountId.value == null,
                    onClick = { selectedAccountId.value = null },
                    label = { Text("Device · Local only") }
                )
                accounts.forEach { account ->
                    FilterChip(
                        selected = selectedAccountId.value == account.id,
                        onClick = { selectedAccountId.value = account.id },
                        label = { Text(account.name) }
                    )
                }
            }
        }
        // Only the list kind gets the sync note and the colour, icon and folder pickers.
        if (kind == "list") {
            Text(
                if (selectedAccountId.value == null) "This list stays on this device" else "This list will sync with the selected account",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            Text("Color", style = MaterialTheme.typography.labelLarge)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Twelve fixed colour names. Each swatch is filled with listColor of its name, the
                // same lookup the FAB uses.
                listOf(
                    "coral", "amber", "yellow", "green", "sky", "blue",
                    "purple", "pink", "magenta", "brown", "neutral", "salmon"
                ).forEach { option ->
                    val selectedColor = color.value == option
                    // The border is drawn before the padding, so a selected swatch gets a 2dp ring
                    // outside a 5dp gap; unselected swatches have a 0dp border.
                    Box(
                        Modifier
                            .size(38.dp)
                            .border(
                                if (selectedColor) 2.dp else 0.dp,
                                MaterialTheme.colorScheme.primary,
                                CircleShape
                            )
                            .padding(5.dp)
                            .background(listColor(option), CircleShape)
                            .selectable(
                                selected = selectedColor,
                                role = Role.RadioButton,
                                onClick = { color.value = option }
                            )
                            .semantics {
                                // Only the first letter is capitalised, so "coral" is read as
                                // "Coral color".
                                contentDescription =
                                    "${option.replaceFirstChar { it.uppercaseChar() }} color"
                            }
                    )
                }
            }
            Text("Icon", style = MaterialTheme.typography.labelLarge)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Icons come from the snapshot as pairs of an icon name and a label; with no
                // snapshot the row is empty.
                snapshot?.icons.orEmpty().forEach { (option, label) ->
                    Box(
                        Modifier
                            .size(42.dp)
                            .border(
                                if (selectedIcon.value == option) 2.dp else 1.dp,
                                if (selectedIcon.value == option) {
                                    MaterialTheme.colorScheme.primary
                                } else {
                                    MaterialTheme.colorScheme.outline
                                },
                                CircleShape
                            )
                            .selectable(
                                selected = selectedIcon.value == option,
                                role = Role.RadioButton,
                                onClick = { selectedIcon.value = option }
                            )
                            .semantics { contentDescription = "$label icon" },
                        contentAlignment = Alignment.Center
                    ) {
                        WorkspaceIcon(option, MaterialTheme.colorScheme.onSurface)
                    }
                }
            }
            // Folder chips appear only when the snapshot has folders; "None" stands for a null
            // folder.
            if (!snapshot?.folders.isNullOrEmpty()) {
                Text("Folder", style = MaterialTheme.typography.labelLarge)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(
                        selected = selectedFolderId.value == null,
                        onClick = { selectedFolderId.value = null },
                        label = { Text("None") }
                    )
                    snapshot?.folders.orEmpty().forEach { folder ->
                        FilterChip(
                            selected = selectedFolderId.value == folder.id,
                            onClick = { selectedFolderId.value = folder.id },
                            label = { Text(folder.name) }
                        )
                    }
                }
            }
        }
        // Errors show here because the snackbar effect in TasksApp holds errors back while this
        // dialog is open.
        model.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/**
 * One task row. A tap opens the task, a long press selects it, the checkbox toggles it, and the
 * trailing menu moves it to one of the given lists.
 */
@Composable
private fun TasksRow(
    task: TaskItem,
    lists: List<TaskList>,
    highlighted: Boolean,
    onOpen: () -> Unit,
    onSelect: () -> Unit,
    onToggle: () -> Unit,
    onMove: (TaskList) -> Unit,
) {
    // Keyed on task.uuid so an open menu does not carry over when this row is recomposed for a
    // different task.
    var menu by remember(task.uuid) { mutableStateOf(false) }
    // The highlight is a half-transparent primaryContainer background; other rows stay
    // transparent.
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (highlighted) MaterialTheme.colorScheme.primaryContainer.copy(alpha = .5f) else Color.Transparent)
            .combinedClickable(onClick = onOpen, onLongClick = onSelect)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The checked state comes only from task.completed; the new value is ignored, so the box
        // changes only when onToggle leads to an updated record.
        Checkbox(task.completed, { onToggle() })
        // Deleted tasks get the done icon and strikethrough too, even though their checkbox stays
        // unchecked unless the task is completed.
        if (task.trashed || task.completed) Icon(Icons.Default.Done, "Completed")
        Column(Modifier.weight(1f)) {
            Text(
                task.title, style = MaterialTheme.typography.bodyLarge, maxLines = 1,
                overflow = TextOverflow.Ellipsis, textDecoration = if (task.completed || task.trashed) TextDecoration.LineThrough else null
            )
            // Keeps only the text before the first 'T' of the label. A label without a 'T' is
            // shown in full, and a null label shows no due line.
            task.dueLabel()?.let { Text("Due ${it.substringBefore('T')}", style = MaterialTheme.typography.bodySmall) }
        }
        Box {
            IconButton({ menu = true }) { Icon(Icons.Default.MoreVert, "Task menu") }
            DropdownMenu(menu, { menu = false }) {
                // One entry per list passed in, with no filter here, so the current list can
                // appear too.
                lists.forEach { list -> DropdownMenuItem({ Text("Move to ${list.name}") }, { onMove(list); menu = false }) }
            }
        }
    }
}

/**
 * Overflow menu for the top bar. Most items close the menu through menu before they act.
 */
@Composable
private fun ColumnScope.TasksMenuContent(
    isInbox: Boolean,
    pendingKind: MutableState<String?>,
    selectedList: TaskList?,
    snapshot: Snapshot?,
    infoState: MutableState<Boolean>,
    model: TasksModel,
    isColumns: Boolean,
    accountsState: MutableState<Boolean>,
    folderState: MutableState<Boolean>,
    menu: MutableState<Boolean>,
    optionsState: MutableState<Boolean>,
) {
    if (isInbox) {
        // Only the inbox offers new lists and folders. These items set the kind that TasksApp's
        // create dialog reads.
        DropdownMenuItem({ Text("New list in this account") }, { menu.value = false; pendingKind.value = "list" })
        DropdownMenuItem({ Text("New folder in this account") }, { menu.value = false; pendingKind.value = "folder" })
    }
    // The list items need both a selected list and a snapshot.
    if (selectedList != null && snapshot != null) {
        DropdownMenuItem({ Text("Rename current list") }, { menu.value = false; infoState.value = true })
        // Sends set_layout with the other layout, "list" or "columns", for the selected list.
        DropdownMenuItem({ Text(if (isColumns) "List view" else "Column view") },
            { menu.value = false; model.mutate(command("set_layout", "list" to selectedList.id, "layout" to if (isColumns) "list" else "columns")) })
        // The label and the value sent both come from snapshot.pinned, so the item always offers
        // the opposite of the current state.
        DropdownMenuItem({ Text(if (snapshot.pinned(selectedList)) "Unpin list" else "Pin list") },
            { tasksAppSetListPinned(model, selectedList, snapshot, menu) })
        DropdownMenuItem({ Text(if (model.showCompleted) "Hide completed" else "Show completed") },
            { tasksAppToggleCompleted(model, menu) })
        DropdownMenuItem({ Text("New section") }, { menu.value = false; pendingKind.value = "section" })
    }
    // Refresh and the items after it are shown on every screen that has this menu.
    DropdownMenuItem({ Text("Refresh") }, { tasksAppRefresh(model, menu) })
    // Sync is enabled only when at least one account is enabled and no sync is already running.
    val hasEnabled = model.syncState.accounts.any { it.enabled }
    DropdownMenuItem({ Text("Synchronise") },
        { tasksAppSyncNow(model, menu) }, enabled = hasEnabled && !model.syncState.active)
    // Opens the accounts screen after closing the menu and clearing the error.
    DropdownMenuItem({ Text("Google sync needs Client ID and secret") },
        { tasksAppShowAccounts(model, menu, accountsState) })
    // This goes through folderState instead of setting the kind, and an effect in TasksApp turns
    // it into the folder create dialog.
    DropdownMenuItem({ Text("Add folder") }, { menu.value = false; folderState.value = true })
    // clearCompleted sends the current selection's list id.
    DropdownMenuItem({ Text("Delete completed tasks") }, { clearCompleted(model, menu) })
    DropdownMenuItem({ Text("How to use Tasks") }, { menu.value = false; optionsState.value = true })
    DropdownMenuItem({ Text("Trash") }, { tasksAppOpenTrash(model, menu) })
}

/**
 * Lays out the sync status, the optional search field and the body inside the Scaffold's padding.
 */
@Composable
private fun tasksAppContent(
    model: TasksModel,
    accountsState: MutableState<Boolean>,
    isSearchVisible: MutableState<Boolean>,
    snapshot: Snapshot?,
    screenHolder: SaveableStateHolder,
    home: Boolean,
    selectedList: TaskList?,
    title: String,
    editingState: MutableState<String?>,
    padding: PaddingValues,
) {
    // consumeWindowInsets marks the Scaffold padding as used, so imePadding adds only the part of
    // the keyboard height that padding does not already cover.
    Column(
        Modifier
            .fillMaxSize()
            .padding(padding)
            .consumeWindowInsets(padding)
            .imePadding(),
    ) {
        // remember(model) keeps the same cancel lambda across recompositions; opening accounts
        // sets the TasksApp flag.
        TaskSyncStatus(
            state = model.syncState,
            saving = model.busy,
            cancel = remember(model) { { model.cancelSync() } },
            accounts = { accountsState.value = true },
        )
        if (isSearchVisible.value) {
            val searchQuery = model.search
            // Each keystroke goes straight to model.search, and the field shows model.search, so
            // the model holds the query.
            val onSearchChange = remember(model) { { query: String -> model.search(query) } }
            OutlinedTextField(
                value = searchQuery,
                onValueChange = onSearchChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .testTag("search"),
                label = { Text("Search tasks") },
                singleLine = true,
            )
        }
        Box(Modifier.weight(1f).fillMaxWidth().testTag("tasks-content"), contentAlignment = Alignment.TopStart) {
            val currentSnapshot = snapshot
            if (currentSnapshot == null) {
                Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.TopStart) {
                    Text("Opening Tasks…")
                }
            } else {
                // Saved state is kept apart for each screen and list.
                screenHolder.SaveableStateProvider("${model.selection.screen}:${model.selection.list.orEmpty()}") {
                    // In the provider, rememberSaveable state of the body is stored under the key
                    // and restored when that key returns. For example, "list:work" is the key for
                    // a list with id work, and "today:" for Today when selection.list is null.
                    TasksAppBody(
                        showHome = home,
                        model = model,
                        snapshot = currentSnapshot,
                        list = selectedList,
                        title = title,
                        editingState = editingState,
                    )
                }
            }
        }
    }
}

/**
 * Closes the menu and sends set_pinned with the opposite of the list's current pin.
 */
private fun tasksAppSetListPinned(
    model: TasksModel,
    list: TaskList,
    snapshot: Snapshot,
    menuExpanded: MutableState<Boolean>,
) {
    menuExpanded.value = false
    model.mutate(command("set_pinned", "list" to list.id, "pinned" to !snapshot.pinned(list)))
}

private fun tasksAppToggleCompleted(
    model: TasksModel,
    menuExpanded: MutableState<Boolean>,
) {
    menuExpanded.value = false
    model.toggleCompleted()
}

private fun tasksAppRefresh(
    model: TasksModel,
    menuExpanded: MutableState<Boolean>,
) {
    menuExpanded.value = false
    model.refresh()
}

private fun tasksAppSyncNow(
    model: TasksModel,
    menuExpanded: MutableState<Boolean>,
) {
    menuExpanded.value = false
    model.syncNow()
}

/**
 * Closes the overflow menu, then opens the accounts route in TasksApp.
 */
private fun tasksAppShowAccounts(
    model: TasksModel,
    menuExpanded: MutableState<Boolean>,
    accountsState: MutableState<Boolean>,
) {
    menuExpanded.value = false
    // The error is cleared before the accounts screen opens.
    model.clearError()
    accountsState.value = true
}

/**
 * Selecting "trash" gives the title "Trash" in TasksApp.
 */
private fun tasksAppOpenTrash(
    model: TasksModel,
    menuExpanded: MutableState<Boolean>,
) {
    menuExpanded.value = false
    model.select("trash")
}

/**
 * Flips the field's visibility. Hiding it also clears the query, so the list is no longer filtered
 * after the field closes.
 */
private fun tasksAppToggleSearch(
    model: TasksModel,
    searchVisible: MutableState<Boolean>,
) {
    val nextVisible = !searchVisible.value
    searchVisible.value = nextVisible
    if (!nextVisible) {
        model.search("")
    }
}

// Buttons of the create dialog, the callback that builds and sends the create command,
// and the setters behind the TasksApp and CreateDialog states.
private fun commitDialogColor(
  value: String,
  dialogColor: MutableState<String>,
) {
  setDialogColor(dialogColor, value)
}

/**
 * Create is enabled only when the model is not busy and the name is not blank. remember is keyed
 * on the state objects, not their values, so the same lambda is kept while typing and reads the
 * current values when it is clicked.
 */
@Composable
private fun createDialogConfirm(
  model: TasksModel,
  type: String,
  dialogText: MutableState<String>,
  dialogAccount: MutableState<String?>,
  list: TaskList?,
  dialogList: MutableState<String>,
  dialogSection: MutableState<String?>,
  dialogFolder: MutableState<String?>,
  dialogColor: MutableState<String>,
  dialogIcon: MutableState<String>,
  onClose: () -> Unit,
) {
  val canCreate = !model.busy && dialogText.value.isNotBlank()
  val action =
    remember(
      type,
      dialogText,
      dialogAccount,
      list,
      dialogList,
      dialogSection,
      dialogFolder,
      dialogColor,
      dialogIcon,
      model,
      onClose,
    ) {
      { createDialogAction(type, list, model, dialogText, dialogAccount, dialogList, dialogSection, dialogFolder, dialogColor, dialogIcon, onClose) }
    }
  TextButton(onClick = action, enabled = canCreate) { Text(stringResource(R.string.action_create)) }
}

/**
 * Picks the command by kind. A section goes to the list being shown (list?.id), not to the
 * dialog's picker. A reminder uses the picked list and section. Any kind besides section, folder
 * and reminder creates a list. onClose is passed as mutate's trailing lambda.
 */
private fun createDialogAction(
  type: String,
  list: TaskList?,
  model: TasksModel,
  dialogText: MutableState<String>,
  dialogAccount: MutableState<String?>,
  dialogList: MutableState<String>,
  dialogSection: MutableState<String?>,
  dialogFolder: MutableState<String?>,
  dialogColor: MutableState<String>,
  dialogIcon: MutableState<String>,
  onClose: () -> Unit,
) {
  // For example, kind "folder" with the name "Home" and no account chip selected sends
  // create_folder with that name and a null account.
  val command =
    when (type) {
      "section" ->
        command(
          "create_section",
          "name" to dialogText.value,
          "list" to list?.id,
        )
      "folder" ->
        command(
          "create_folder",
          "name" to dialogText.value,
          "account" to dialogAccount.value,
        )
      "reminder" ->
        command(
          "create",
          "title" to dialogText.value,
          "list" to dialogList.value,
          "section" to dialogSection.value,
        )
      else ->
        command(
          "create_list",
          "account" to dialogAccount.value,
          "name" to dialogText.value,
          "folder" to dialogFolder.value,
          "color" to dialogColor.value,
          "icon" to dialogIcon.value,
        )
    }
  model.mutate(command) { onClose() }
}

/**
 * Disabled while the model is busy, matching the dialog's blocked dismiss.
 */
@Composable
private fun createDialogCancel(
  onClose: () -> Unit,
  model: TasksModel,
) {
  TextButton(onClick = onClose, enabled = !model.busy) {
    Text(stringResource(R.string.action_cancel))
  }
}

private fun setTasksQuery(
  state: MutableState<String>,
  value: String,
) {
  state.value = value
}

private fun setTasksFilter(
  state: MutableState<String>,
  value: String,
) {
  state.value = value
}

private fun setSelectedTask(
  state: MutableState<TaskItem?>,
  value: TaskItem?,
) {
  state.value = value
}

private fun setDialogIcon(
  state: MutableState<String>,
  value: String,
) {
  state.value = value
}

private fun setDialogText(
  state: MutableState<String>,
  value: String,
) {
  state.value = value
}

private fun setDialogColor(
  state: MutableState<String>,
  value: String,
) {
  state.value = value
}

private fun setDialogAccount(
  state: MutableState<String>,
  value: String,
) {
  state.value = value
}

private fun setDialogFolder(
  state: MutableState<String>,
  value: String,
) {
  state.value = value
}

private fun setDialogList(
  state: MutableState<String>,
  value: String,
) {
  state.value = value
}

private fun setDialogSection(
  state: MutableState<String>,
  value: String,
) {
  state.value = value
}

/**
 * Sets the create dialog's kind, for example "list" from the inbox's add button.
 */
private fun setKind(state: MutableState<String?>, value: String) {
    state.value = value
}

private fun deleteList(model: TasksModel, state: MutableState<Boolean>) {
    // Asks first: the confirmation dialog in TasksApp sends delete_list.
    model.clearError()
    setConfirmListDelete(state, true)
}

/**
 * Closes the menu, then sends clear_completed with the selection's list id, which is null when no
 * list is selected.
 */
private fun clearCompleted(model: TasksModel, menu: MutableState<Boolean>) {
    menu.value = false
    model.mutate(command("clear_completed", "list" to model.selection.list))
}

/**
 * Sets the editor's uuid; TasksApp looks up the task when it draws the editor.
 */
private fun setEditing(state: MutableState<String?>, uuid: String) {
    state.value = uuid
}

/**
 * Used by the web-page sheet. onDone is the saved callback. The finished callback passes the
 * model's error to onFail only when one is set.
 */
private fun TasksModel.createWebPageTask(url: String, name: String, list: String, onDone: () -> Unit, onFail: (String) -> Unit) =
    captureWeb(url, name, list, onDone) { error?.let(onFail) }

/**
 * Overflow icon with its content description, used by the menu button in TopBarActions.
 */
@Composable
private fun TasksAppMoreIcon() = Icon(Icons.Filled.MoreVert, "More options")

/**
 * Icon for the delete-list button, which asks for confirmation before deleting.
 */
@Composable
private fun TasksAppDeleteIcon() = Icon(Icons.Filled.Delete, "Delete list")
