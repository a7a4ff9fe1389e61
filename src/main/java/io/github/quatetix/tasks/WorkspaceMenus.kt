/*
 * Gives a task folder and a board section their overflow menus, plus dialogs for renaming and for
 * setting a section's column width. Every action becomes a named command built by command(...) and
 * sent through model.mutate. Remembered flags (menu, rename, setWidth) decide whether the dropdown
 * or a dialog is composed. The editing dialogs close only in the success callback, so they stay
 * open until the model calls it. Folder and section renames share RenameWorkspace, which keeps its
 * own text and hands the final name back to the caller.
 */
package io.github.quatetix.tasks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Three-dot menu for one folder: Rename opens RenameWorkspace, and Delete sends delete_folder as
 * soon as it is tapped.
 */
@Composable
internal fun FolderActions(folder: TaskFolder, model: TasksModel) {
    // Plain remember, unlike the saveable slider and text values, so these flags reset when the
    // activity is recreated.
    var menu by remember { mutableStateOf(false) }
    var rename by remember { mutableStateOf(false) }
    Box {
        IconButton({ menu = true }) { Icon(Icons.Default.MoreVert, "Folder options for ${folder.name}") }
        DropdownMenu(menu, { menu = false }) {
            DropdownMenuItem({ Text("Rename") }, { menu = false; rename = true })
            DropdownMenuItem(
                { Text("Delete") },
                { menu = false; model.mutate(command("delete_folder", "folder" to folder.id)) },
            )
        }
    }
    // edit_folder carries the folder's current collapsed flag with the new name, so a rename
    // passes the collapse state through unchanged.
    if (rename) RenameWorkspace(folder.name, { rename = false }) { name ->
        model.mutate(
            command(
                "edit_folder",
                "folder" to folder.id,
                "name" to name,
                "collapsed" to folder.collapsed,
            ),
            success = { rename = false },
        )
    }
}

/**
 * Heading row for one section: the title button toggles collapse, and the menu offers width,
 * rename, moving and deleting.
 */
@Composable
internal fun SectionHeading(section: TaskSection, model: TasksModel) {
    var menu by remember { mutableStateOf(false) }
    var rename by remember { mutableStateOf(false) }
    // Opens the width dialog; set from the Width menu item after widthDp has been reset.
    var setWidth by remember { mutableStateOf(false) }
    // Column width in dp from the list's stored widths (320 when unknown)
    val width = model.snapshot?.lists?.firstOrNull { it.id == section.list }?.widths
        ?.optInt(section.id, 320) ?: 320
    // The slider's value. It is reset to the stored width each time the dialog opens, so a
    // cancelled drag is not shown again.
    var widthDp by rememberSaveable(section.id) { mutableFloatStateOf(width.toFloat()) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
        // The toggle resends the unchanged name with the negated flag, so collapsed=false sends
        // "collapsed" to true.
        TextButton({
            model.mutate(
                command(
                    "edit_section",
                    "section" to section.id,
                    "name" to section.name,
                    "collapsed" to !section.collapsed,
                ),
            )
        }) {
            Text(
                section.name,
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurface,
            )
            // A right arrow marks a collapsed section and a down arrow an expanded one, with
            // matching descriptions.
            Icon(
                if (section.collapsed) Icons.Default.KeyboardArrowRight else Icons.Default.KeyboardArrowDown,
                if (section.collapsed) "Expand section" else "Collapse section",
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Box {
            IconButton({ menu = true }) { Icon(Icons.Default.MoreVert, "Section options for ${section.name}") }
            DropdownMenu(menu, { menu = false }) {
                DropdownMenuItem({ Text("Width") }, { menu = false; widthDp = width.toFloat(); setWidth = true })
                DropdownMenuItem({ Text("Rename") }, { menu = false; rename = true })
                // One loop builds both move items; each sends reorder with direction -1 for up or
                // 1 for down, always with "sections" set to true.
                listOf("Move up" to -1, "Move down" to 1).forEach { (label, direction) ->
                    DropdownMenuItem({ Text(label) }, {
                        menu = false
                        model.mutate(
                            command(
                                "reorder",
                                "id" to section.id,
                                "sections" to true,
                                "direction" to direction,
                            ),
                        )
                    })
                }
                // Like folder deletion, this sends delete_section straight away.
                DropdownMenuItem(
                    { Text("Delete") },
                    { menu = false; model.mutate(command("delete_section", "section" to section.id)) },
                )
            }
        }
    }
    if (setWidth) {
        AlertDialog(
            onDismissRequest = { setWidth = false },
            title = { Text("Column width") },
            text = {
                Column {
                    // toInt truncates the float, which matters only for a value that falls between
                    // slider stops.
                    Text("${widthDp.toInt()} dp")
                    // 29 steps split 200..800 into 30 gaps of 20 dp, so the stops are 200, 220, …
                    // 800; the default 320 sits on a stop.
                    Slider(
                        value = widthDp,
                        onValueChange = { widthDp = it },
                        valueRange = 200f..800f,
                        steps = 29,
                    )
                }
            },
            confirmButton = {
                TextButton({
                    // The dialog closes only from success, so it stays open with the chosen
                    // width until the mutation reports applied. Cancel closes it without sending
                    // anything.
                    model.mutate(
                        command(
                            "set_column_width",
                            "list" to section.list,
                            "section" to section.id,
                            "width" to widthDp.toInt(),
                        ),
                        success = { setWidth = false },
                    )
                }) { Text("Apply") }
            },
            dismissButton = { TextButton({ setWidth = false }) { Text("Cancel") } },
        )
    }
    // Same pattern as the folder rename: the current collapsed flag is sent with the new name, and
    // the dialog closes only on success.
    if (rename) RenameWorkspace(section.name, { rename = false }) { name ->
        model.mutate(
            command(
                "edit_section",
                "section" to section.id,
                "name" to name,
                "collapsed" to section.collapsed,
            ),
            success = { rename = false },
        )
    }
}

/**
 * The caller composes this only while its rename flag is true, so every opening starts a fresh
 * dialog seeded with original. Save is disabled for empty or whitespace-only text, but the text is
 * passed on exactly as typed, with no trimming.
 */
@Composable
private fun RenameWorkspace(original: String, close: () -> Unit, save: (String) -> Unit) {
    // Keyed on nothing, so a change to original while the dialog is open does not overwrite what
    // the user has typed.
    val name = rememberSaveable { mutableStateOf(original) }
    AlertDialog(
        onDismissRequest = close,
        title = { Text("Rename") },
        text = { OutlinedTextField(name.value, { name.value = it }, label = { Text("Name") }) },
        confirmButton = {
            TextButton({ save(name.value) }, enabled = name.value.isNotBlank()) { Text("Save") }
        },
        dismissButton = { TextButton(close) { Text("Cancel") } },
    )
}
