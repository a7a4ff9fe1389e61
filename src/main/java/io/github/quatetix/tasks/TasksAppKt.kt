package io.github.quatetix.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
private fun TasksRow(
    task: TaskRecord,
    lists: List<TaskList>,
    highlighted: Boolean,
    onOpen: () -> Unit,
    onSelect: () -> Unit,
    onToggle: () -> Unit,
    onMove: (TaskList) -> Unit,
) {
    // Keyed on task.id so an open menu does not carry over when this row is recomposed for a
    // different task.
    var menu by remember(task.id) { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (highlighted) MaterialTheme.colorScheme.primaryContainer.copy(alpha = .5f) else Color.Transparent)
            .combinedClickable(onClick = onOpen, onLongClick = onSelect)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The checked state comes only from task.status; the new value is ignored, so the box
        // changes only when onToggle leads to an updated record.
        Checkbox(task.status == "completed", { onToggle() })
        // Deleted tasks get the done icon and strikethrough too, even though their checkbox stays
        // unchecked unless the status is "completed".
        if (task.deleted || task.status == "completed") Icon(Icons.Default.Done, "Completed")
        Column(Modifier.weight(1f)) {
            Text(
                task.title, style = MaterialTheme.typography.bodyLarge, maxLines = 1,
                overflow = TextOverflow.Ellipsis, textDecoration = if (task.status == "completed" || task.deleted) TextDecoration.LineThrough else null
            )
            // Shows only the text before the first 'T'; a value without 'T' is shown whole.
            task.due?.let { Text("Due ${it.substringBefore('T')}", style = MaterialTheme.typography.bodySmall) }
        }
        Box {
            IconButton({ menu = true }) { Icon(Icons.Default.MoreVert, "Task menu") }
            DropdownMenu(menu, { menu = false }) {
                // Every list passed in is offered, and the menu closes after onMove runs.
                lists.forEach { list -> DropdownMenuItem({ Text("Move to ${list.title}") }, { onMove(list); menu = false }) }
            }
        }
    }
}

@Composable
private fun ColumnScope.TasksMenuContent(
    modeIsList: Boolean,
    pendingKind: MutableState<String?>,
    selectedList: TaskList?,
    snapshot: Snapshot?,
    listDialog: MutableState<Boolean>,
    model: TasksModel,
    isColumns: Boolean,
    clientSecretDialog: MutableState<Boolean>,
    folderDialog: MutableState<Boolean>,
    menu: MutableState<Boolean>,
    options: MutableState<Boolean>,
) {
    if (modeIsList) {
        DropdownMenuItem({ Text("New list in this account") }, { menu.value = false; pendingKind.value = "list" })
        DropdownMenuItem({ Text("New folder in this account") }, { menu.value = false; pendingKind.value = "folder" })
    }
    // These items read both the selected list and the snapshot (pinned state), so neither may be
    // null.
    if (selectedList != null && snapshot != null) {
        DropdownMenuItem({ Text("Rename current list") }, { menu.value = false; listDialog.value = true })
        DropdownMenuItem({ Text(if (isColumns) "List view" else "Column view") },
            { menu.value = false; model.mutate(command("set_layout", "list" to selectedList.id, "layout" to if (isColumns) "list" else "columns")) })
        DropdownMenuItem({ Text(if (snapshot.pinned(selectedList)) "Unpin list" else "Pin list") },
            { pinOrUnpinList(model, selectedList, snapshot, menu) })
        DropdownMenuItem({ Text(if (model.showCompleted) "Hide completed" else "Show completed") },
            { toggleShowCompleted(model, menu) })
        DropdownMenuItem({ Text("New section") }, { menu.value = false; pendingKind.value = "section" })
    }
    DropdownMenuItem({ Text("Refresh") }, { refreshAll(model, menu) })
    val hasEnabled = model.syncState.accounts.any { it.enabled }
    // Disabled when no account is enabled or a sync is already active.
    DropdownMenuItem({ Text("Synchronise") },
        { toggleSync(model, menu) }, enabled = hasEnabled && !model.syncState.active)
    DropdownMenuItem({ Text("Google sync needs Client ID and secret") },
        { configureSync(model, menu, clientSecretDialog) })
    DropdownMenuItem({ Text("Add folder") }, { menu.value = false; folderDialog.value = true })
    DropdownMenuItem({ Text("Delete completed tasks") }, { clearCompleted(model, menu) })
    DropdownMenuItem({ Text("How to use Tasks") }, { menu.value = false; options.value = true })
}
