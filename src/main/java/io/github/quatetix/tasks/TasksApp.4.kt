package io.github.quatetix.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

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
    selectedListId: MutableState<String?>,
    selectedSectionId: MutableState<String?>,
    selectedAccountId: MutableState<String?>,
    color: MutableState<String>,
    selectedIcon: MutableState<String>,
    selectedFolderId: MutableState<String?>
) {
    // The column scrolls because the list form stacks colour, icon and folder rows that can be
    // taller than the dialog.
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
        if (kind == "reminder") {
            Box {
                OutlinedButton(onClick = { menuExpanded.value = true }) {
                    // The button text comes from taskList, not from selectedListId, so it changes
                    // only when the caller passes a new taskList. A null taskList reads as
                    // "Inbox".
                    Text("In ${taskList?.name ?: "Inbox"}")
                }
                DropdownMenu(
                    expanded = menuExpanded.value,
                    onDismissRequest = { menuExpanded.value = false }
                ) {
                    // Only writable lists are offered. With no snapshot the menu opens empty.
                    // Picking an item stores its id and closes the menu.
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
            // A null taskList counts as local, the same as a list with local set.
            Text(
                if (taskList != null && !taskList.local) {
                    "Syncs with ${taskList.accountName}"
                } else {
                    "Local only · This reminder stays on this phone"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // The chip row is hidden when there are no sections. If selectedSectionId is null or
            // matches no section, no chip is highlighted.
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
        // Account chips appear only for lists and folders, and only when at least one account
        // exists. Otherwise selectedAccountId keeps whatever value the caller gave it.
        if ((kind == "list" || kind == "folder") && accounts.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A null account id stands for device-only storage, so this chip selects by
                // clearing the id.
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
        // This hint reads selectedAccountId even when the account chips are hidden.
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
                // Each option name is both the stored colour value and the key passed to
                // listColor. A color.value outside this set leaves no swatch highlighted.
                listOf(
                    "coral", "amber", "yellow", "green", "sky", "blue",
                    "purple", "pink", "magenta", "brown", "neutral", "salmon"
                ).forEach { option ->
                    val selectedColor = color.value == option
                    // The border is applied before the padding, so the selection ring sits outside
                    // the swatch. A 38dp box minus 5dp padding on each side leaves a 28dp swatch.
                    // Unselected swatches get a 0dp border.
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
                                // For example, "sky" is announced as "Sky color".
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
                // Icons come as (key, label) pairs from the snapshot. The key is stored and drawn,
                // and the label is spoken. A null snapshot shows no icons.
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
            // The folder row is shown only when the snapshot has at least one folder.
            if (!snapshot?.folders.isNullOrEmpty()) {
                Text("Folder", style = MaterialTheme.typography.labelLarge)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // "None" maps to a null folder id.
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
        // Any model error is shown last, inside the scrolling column.
        model.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
