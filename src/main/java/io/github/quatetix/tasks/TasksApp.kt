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
        WebPageSaveSheet(
            page,
            false,
            model::webDestinations,
            { name, destination, onDone, onFail -> model.createWebPageTask(page, name, destination, onDone, onFail) },
            pageConsumed,
        )
    }

    // Plain remember state (nlp, showAlert, pending) is reset when the activity is recreated. The
    // rememberSaveable flags survive it.
    var query by rememberSaveable { mutableStateOf(false) }
    var nlp by remember { mutableStateOf(false) }
    var createing by rememberSaveable { mutableStateOf<String?>(null) }
    var info by rememberSaveable { mutableStateOf(false) }
    var showAlert by remember { mutableStateOf(false) }
    var accounts by rememberSaveable { mutableStateOf(false) }
    var alerts by rememberSaveable { mutableStateOf(false) }
    var settings by rememberSaveable { mutableStateOf(false) }
    var editing by rememberSaveable { mutableStateOf<String?>(null) }
    var pending by remember { mutableStateOf<TaskItem?>(null) }

    // A route names a task to open in the editor. If it can't be loaded, the editor
    // is not opened.
    LaunchedEffect(route) {
        val uuid = route ?: return@LaunchedEffect
        try {
            val item = model.detail(uuid)
            // Open the editor on a clean base: close any other overlay first.
            settings = false
            alerts = false
            accounts = false
            query = false
            createing = null
            // Kept so the editor can open on the loaded item before that task appears in a
            // snapshot. It is not saved across recreation, so the editor then falls back to the
            // snapshot.
            pending = TaskItem(item)
            editing = uuid
            // The non-null assertion holds because the value was assigned on the previous line.
            model.select("list", pending!!.list)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            pending = null
        } finally {
            // Runs on success, failure and cancellation alike, so each route is handed back
            // exactly once and is not retried on a later recomposition.
            consumed()
        }
    }

    val snapshot = model.snapshot
    // The notification permission is asked for only once a snapshot has reminders.
    TaskNotificationPermission(model.reminderApplication, snapshot?.hasReminders == true)
    val home = model.selection.screen == "home"
    // The list being shown, if any.
    val list = snapshot?.lists?.firstOrNull { it.id == model.selection.list }
    // Columns are shown only while no search is active. A search shows the list view even for a
    // columns list.
    val board = list != null && snapshot?.layout(list.id) == "columns" && model.search.isEmpty()
    val nav = LocalContext.current
    val state = rememberSaveableStateHolder()
    val title = when (model.selection.screen) {
        "home" -> "Aurora Tasks"
        "today" -> "Today"
        "scheduled" -> "Upcoming"
        "flagged" -> "Important"
        "all" -> "All"
        "trash" -> "Trash"
        else -> list?.name ?: "Tasks"
    }
    // Full-screen overlays replace the whole scaffold. Alerts and accounts are checked before
    // settings, so opening either from settings leaves settings set, and closing it returns to
    // settings.
    if (alerts) {
        TaskNotificationSettings(model.reminderApplication) { alerts = false }
        return
    }
    if (accounts) {
        AccountsScreen(model, { accounts = false })
        return
    }
    if (settings) {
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

    val snack = remember { SnackbarHostState() }
    val error = model.error
    // Keyed on both editor states as well as the error, so an error held back while an editor was
    // open is shown once the editor closes.
    LaunchedEffect(error, createing, editing) {
        // Errors show as a snackbar, unless an editor is open.
        if (createing != null || editing != null) return@LaunchedEffect
        // Cleared only after the snackbar is dismissed. If a key changes first, this effect is
        // cancelled and the error stays set to be shown again.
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
                    // On a board the title fills the row. Otherwise the spacer below pushes the
                    // action pill to the end.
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
                if (!board) Spacer(Modifier.weight(1f))
                Surface(
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.surface,
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.4f)),
                ) {
                Row(Modifier.height(44.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (!home) {
                        Box {
                            IconButton(onClick = { nlp = true }) {
                                Icon(Icons.Rounded.Edit, contentDescription = stringResource(R.string.new_task), modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
                            }
                        }
                        IconButton(onClick = { query = true }) {
                            Icon(Icons.Rounded.Search, contentDescription = stringResource(R.string.search), modifier = Modifier.size(20.dp))
                        }
                    }
                    IconButton(onClick = { settings = true }) {
                        Icon(Icons.Rounded.Settings, contentDescription = stringResource(R.string.settings), modifier = Modifier.size(20.dp))
                    }
                    // The alerts button appears only on the home screen.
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
                FloatingActionButton(
                    onClick = { createing = "reminder" },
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
            Box(Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // Until then nothing else is drawn, and the editors below receive a null snapshot.
            return@Scaffold
        }
        Box(Modifier.padding(padding).fillMaxSize()) {
            Content(model, snapshot, snapshot.visible(model.selection), model.selection, { editing = it.uuid }, state)
        }
    }
    if (info && list != null) ListInfo(list, model, { info = false })
    createing?.let { CreateDialog(it, snapshot, list, model, { model.clearError(); createing = null }) }
    editing?.let { uuid ->
        val task = pending?.takeIf { it.uuid == uuid } ?: snapshot?.tasks?.firstOrNull { it.uuid == uuid }
        when {
            // Nothing is shown until the task is found, but editing stays set, so snackbars stay
            // held back meanwhile.
            task == null -> Unit
            // Tasks marked as a conflict open the conflict dialog instead of the editor.
            task.conflict -> ConflictDialog(task, model, { model.clearError(); editing = null })
            else -> TaskEditor(task, model, { model.clearError(); editing = null })
        }
    }

    if (showAlert) AlertDialog(
        onDismissRequest = { showAlert = false },
        confirmButton = {
            TextButton(onClick = { showAlert = false }) { Text(stringResource(R.string.done)) }
        },
        title = { Text(stringResource(R.string.active_alerts)) },
        text = { Text(stringResource(R.string.active_alerts_info)) },
    )
}
