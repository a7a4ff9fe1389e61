package io.github.quatetix.tasks

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import io.github.quatetix.shared.settings.SettingsButton

/**
 * The url may be null. saved runs from the success block, and finished is handed to mutate
 * separately.
 */
private fun TasksModel.captureWeb(url: String?, title: String, list: String, saved: () -> Unit, finished: () -> Unit) = mutate(command("capture_web", "url" to url, "title" to title, "list" to list), finished) { saved() }

private fun showAdd(state: MutableState<Boolean>): Boolean = state.value

private fun setShowAdd(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun menuExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun addKind(state: MutableState<String>): String = state.value

private fun editingList(state: MutableState<Boolean>): Boolean = state.value

private fun setEditingList(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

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

@Composable
private fun TopBarActions(
    creatingList: Boolean,
    kindState: MutableState<String>,
    snapshot: Snapshot?,
    context: Context,
    shareListName: String,
    listState: MutableState<*>,
    model: TasksModel,
    settingsState: MutableState<Boolean>,
    menuState: MutableState<Boolean>,
    taskList: TaskList,
    firstMenuState: MutableState<*>,
    showCompleted: Boolean,
    secondMenuState: MutableState<*>,
    thirdMenuState: MutableState<*>,
    fourthMenuState: MutableState<*>,
) = Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {

    IconButton(
        onClick = {
            when {
                creatingList -> setKind(kindState, "list")
                snapshot != null -> {
                    // Shares the list as plain text, one marked entry per task.
                    val exported = snapshot.tasks.joinToString("\n\n") { task ->
                        "${if (task.completed) "✓" else "○"} ${task.title}\n${task.notes}"
                    }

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
        enabled = creatingList || snapshot != null) {
            // The icon and its description follow the same creatingList flag as onClick, so the
            // label always matches the action.
            Icon(
                if (creatingList) Icons.Filled.Add else Icons.Filled.Share,
                if (creatingList) "New list" else "Share list"
            )
        }

    // The Box is the anchor that positions the DropdownMenu against the more button.
    Box(contentAlignment = Alignment.TopStart) {

        IconButton(
            onClick = { setMenuExpanded(menuState, true) }) {
                TasksAppMoreIcon()
            }

        DropdownMenu(
            menuExpanded(menuState),
            onDismissRequest = { setMenuExpanded(menuState, false) }) {

            dropdownContent(
                creatingList, kindState, taskList, snapshot, firstMenuState, model,
                showCompleted, secondMenuState, thirdMenuState, menuState, fourthMenuState
            )
        }
    }

    // Always enabled, unlike the share button.
    IconButton(onClick = { deleteList(model, listState) }) {
        TasksAppDeleteIcon()
    }

    SettingsButton(
        {
            // Closes the overflow menu first so it does not stay open behind settings.
            setMenuExpanded(menuState, false)
            setSettingsExpanded(settingsState, true)
        },
        Modifier.testTag("tasks-settings"))
    }
