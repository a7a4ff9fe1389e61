/*
 * Shows a dialog for editing one task list and sends the user's choices to the model as named
 * commands. The draft fields for name, color, icon, folder, sort and show-completed are local
 * state until OK, which chains the commands edit_list (only when canEdit), set_list_options and
 * move_list, each sent from the success callback of the one before, and then closes. The reorder,
 * pin and publish buttons send their commands at once, apart from OK and Cancel. Icons, folders
 * and the pinned order come from model.snapshot, which may be null.
 */
package io.github.quatetix.tasks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The close callback is called on dismiss, on Cancel, after a successful publish, and at the end
 * of the OK chain.
 */
@Composable
fun ListInfo(list: TaskList, model: TasksModel, close: () -> Unit) {
    // Each draft is keyed by list.id, so opening the dialog for another list starts from that
    // list's stored values, while the same list keeps its edits through recreation.
    var name by rememberSaveable(list.id) { mutableStateOf(list.name) }
    var color by rememberSaveable(list.id) { mutableStateOf(list.color) }
    var icon by rememberSaveable(list.id) { mutableStateOf(list.icon) }
    // This starts as null both when the snapshot is missing and when folder(list) returns null,
    // and null selects the "Top level" chip.
    var folder by rememberSaveable(list.id) { mutableStateOf(model.snapshot?.folder(list)) }
    var sort by rememberSaveable(list.id) { mutableStateOf(list.sort) }
    var showCompleted by rememberSaveable(list.id) { mutableStateOf(list.showCompleted) }
    // A list of a sync account can only be edited when that account has a workspace URL.
    val accountLinked = model.syncState.accounts.any {
        it.id == list.account && it.workspaceUrl.isNotBlank()
    }
    // The inbox is never editable. Other lists are editable when they are writable and are either
    // local or owned by a linked account. This gates only the name, color and icon controls and
    // the edit_list command; folder, sort, show-completed, reorder and pin stay usable.
    val canEdit = list.id != "inbox" && (list.local || accountLinked) && list.writable
    // This is a fixed palette. A stored color outside it selects no chip and is kept unless a chip
    // is tapped.
    val colors = listOf(
        "blue",
        "coral",
        "amber",
        "green",
        "purple",
        "neutral",
        "yellow",
        "sky",
        "pink",
        "magenta",
        "brown",
        "salmon",
    )
    // Each entry is a pair of icon name and label. With no snapshot the list is empty, so any icon
    // triggers the notice below and no chips are drawn.
    val icons = model.snapshot?.icons.orEmpty()
    val folders = model.snapshot?.folders
    val pinnedOrder = model.snapshot?.pinnedOrder.orEmpty()
    // This is -1 when the list is not pinned, which hides the pin row entirely.
    val pinnedIndex = pinnedOrder.indexOf(list.id)

    // Dismissing the dialog drops every unsaved draft, because the draft values only leave this
    // function through the OK handler.
    AlertDialog(
        onDismissRequest = close,
        title = { Text("List") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    if (list.local) "Local list" else "Syncs with ${list.accountName}",
                    style = MaterialTheme.typography.bodySmall
                )
                // Clearing the name disables OK, since the confirm button needs a non-blank name.
                OutlinedTextField(name, { name = it }, enabled = canEdit, label = { Text("Name") })
                Text("Color")
                // An unknown color is left in the draft. Because it still equals list.color, OK
                // sends null for it.
                if (color !in colors) {
                    Text(
                        "Color from a newer client is retained until you choose another.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (c in colors) {
                        FilterChip(
                            color == c,
                            { color = c },
                            { Text(c) },
                            enabled = canEdit
                        )
                    }
                }
                Text("Icon")
                // The check compares against icon names only, not labels.
                if (icon !in icons.map { it.first }) {
                    Text(
                        "Icon from a newer client is retained until you choose another.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for ((iconName, iconLabel) in icons) {
                        FilterChip(
                            icon == iconName,
                            { icon = iconName },
                            { Text(iconLabel) },
                            leadingIcon = {
                                WorkspaceIcon(
                                    iconName,
                                    MaterialTheme.colorScheme.onSurface,
                                )
                            },
                            enabled = canEdit,
                        )
                    }
                }
                Text("Folder")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // If the snapshot has no folders, this chip is the only choice shown.
                    FilterChip(folder == null, { folder = null }, { Text("Top level") })
                    folders?.forEach { f ->
                        FilterChip(
                            folder == f.id,
                            { folder = f.id },
                            { Text(f.name) },
                        )
                    }
                }
                // Sections is always false here. A direction of -1 moves the list up one step and
                // +1 moves it down one step.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    OutlinedButton(
                        {
                            model.mutate(
                                command("reorder", "id" to list.id, "sections" to false, "direction" to -1)
                            )
                        }
                    ) { Text("Move up") }
                    OutlinedButton(
                        {
                            model.mutate(
                                command("reorder", "id" to list.id, "sections" to false, "direction" to 1)
                            )
                        }
                    ) { Text("Move down") }
                }
                if (pinnedIndex >= 0) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Moves the list next to its neighbour in the pinned order.
                        OutlinedButton(
                            {
                                // Placing the list before the previous pinned entry moves it one
                                // slot earlier. Example: with pinnedOrder [a, b, c] and this list
                                // b (index 1), the anchor is a with after=false. The button is
                                // enabled only when pinnedIndex > 0, so index -1 is never read.
                                model.mutate(
                                    command(
                                        "move_pinned",
                                        "list" to list.id,
                                        "anchor" to pinnedOrder[pinnedIndex - 1],
                                        "after" to false
                                    )
                                )
                            },
                            enabled = pinnedIndex > 0
                        ) { Text("Pin earlier") }
                        // This is the mirror of the step above. For b in [a, b, c], the anchor is
                        // c with after=true, and the button is disabled for the last pinned entry.
                        OutlinedButton(
                            {
                                model.mutate(
                                    command(
                                        "move_pinned",
                                        "list" to list.id,
                                        "anchor" to pinnedOrder[pinnedIndex + 1],
                                        "after" to true
                                    )
                                )
                            },
                            enabled = pinnedIndex < pinnedOrder.lastIndex
                        ) { Text("Pin later") }
                    }
                }
                Text("Sort")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The chip text is the exact string stored and sent as the sort option.
                    for (s in listOf("due", "priority", "title", "manual")) {
                        FilterChip(sort == s, { sort = s }, { Text(s) })
                    }
                }
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text("Show completed")
                    // Toggling this only changes the draft. The new value is sent by
                    // set_list_options when OK is pressed.
                    Switch(showCompleted, { showCompleted = it })
                }
                // Publishing is offered only for local lists other than the inbox, with one button
                // for each account that has a workspace URL. On success the dialog closes and a
                // sync starts, and unsaved drafts are not applied.
                if (list.local && list.id != "inbox") {
                    for (account in model.syncState.accounts.filter { it.workspaceUrl.isNotBlank() }) {
                        OutlinedButton({
                            model.mutate(
                                command("share_list", "account" to account.id, "list" to list.id),
                                success = {
                                    close()
                                    model.syncNow()
                                }
                            )
                        }) { Text("Publish to ${account.name}") }
                    }
                }
                // This shows model.error, if any, below the controls, which covers a failure in
                // any of the commands sent from this dialog.
                model.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                {
                    // Unchanged color and icon are sent as null.
                    if (canEdit) model.mutate(
                        command(
                            "edit_list",
                            "list" to list.id,
                            "name" to name,
                            "color" to color.takeIf { it != list.color },
                            "icon" to icon.takeIf { it != list.icon }
                        ),
                        success = { setListOptions(model, list, sort, showCompleted, folder, close) }
                    ) else setListOptions(model, list, sort, showCompleted, folder, close)
                },
                enabled = !model.busy && name.isNotBlank()
            ) { Text("OK") }
        },
        dismissButton = { TextButton(close) { Text("Cancel") } }
    )
}

/**
 * These are the last two steps of the OK chain. Folder, sort and show-completed are always sent,
 * even when unchanged, because they are not compared with the list's stored values.
 */
private fun setListOptions(
    model: TasksModel,
    list: TaskList,
    sort: String,
    showCompleted: Boolean,
    folder: String?,
    close: () -> Unit
) {
    // move_list is sent only from this command's success callback, and close only from
    // move_list's, so the dialog closes after both have been accepted.
    model.mutate(
        command(
            "set_list_options",
            "list" to list.id,
            "sort" to sort,
            "show_completed" to showCompleted
        ),
        success = {
            model.mutate(
                command("move_list", "list" to list.id, "folder" to folder),
                success = { close() }
            )
        }
    )
}
