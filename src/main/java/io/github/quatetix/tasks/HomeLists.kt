/*
 * Renders the home screen as one lazy column: four fixed smart-view tiles and then the pinned
 * lists, laid out two per row, followed by a rounded card of unpinned lists. In that card, lists
 * with no folder come first, then each folder header with its lists. Every count comes from the
 * Snapshot, and every tap goes out through select. Tapping a folder header sends an edit_folder
 * command through the model to flip its collapsed flag, so whether a folder is open is read back
 * from the snapshot, not kept in local UI state.
 */
package io.github.quatetix.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.quatetix.shared.settings.WorkspaceOverviewTile

/**
 * select receives (viewId, null) for a smart view and ("list", listId) for a list, whether it is
 * pinned or not.
 */
@Composable
fun HomeLists(snapshot: Snapshot, model: TasksModel, select: (String, String?) -> Unit) {
    val fixed = listOf(
        Tile("today", "Today", "x-office-calendar-symbolic", "sky"),
        Tile("scheduled", "Upcoming", "x-office-calendar-symbolic", "coral"),
        Tile("flagged", "Important", "emblem-important-symbolic", "amber"),
        Tile("all", "All", "view-list-symbolic", "neutral")
    )
    // Pinned lists follow their position in snapshot.pinnedOrder, and a list missing from it gets
    // index -1 and sorts first. Each tile carries the list id twice: as id for the count and test
    // tag, and as list so a click routes to "list".
    val pinned = snapshot.lists.filter { snapshot.pinned(it) }.sortedBy { snapshot.pinnedOrder.indexOf(it.id) }
        .map { Tile(it.id, it.name, it.icon, it.color, it.id) }
    val tiles = fixed + pinned
    LazyColumn(contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 110.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Tiles go two per row; for example, 4 fixed plus 3 pinned gives 7 tiles in rows of 2, 2,
        // 2 and 1.
        tiles.chunked(2).forEach { pair ->
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    pair.forEach { tile ->
                        val count = snapshot.count(tile.id)
                        SmartTile(tile, count, Modifier.weight(1f)) { select(if (tile.list == null) tile.id else "list", tile.list) }
                    }
                    // Without this spacer, a lone tile in the last row would stretch to full
                    // width; the spacer takes the empty half.
                    if (pair.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
        item { Spacer(Modifier.height(4.dp)) }
        item {
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(26.dp), color = MaterialTheme.colorScheme.surface) {
                Column(Modifier.padding(vertical = 8.dp)) {
                    // Each unpinned list is shown at most once in this card: at top level when it
                    // has no folder, or under the folder whose id matches.
                    val unpinned = snapshot.lists.filterNot(snapshot::pinned)
                    unpinned.filter { snapshot.folder(it) == null }.forEach { ListRow(it, snapshot.count(it.id)) { select("list", it.id) } }
                    snapshot.folders.forEach { folder ->
                        val collapsed = folder.collapsed
                        // The command resends the folder's current name with the inverted
                        // collapsed value, and the header row stays visible in both states.
                        Row(
                            Modifier.fillMaxWidth().clickable { model.mutate(command("edit_folder", "folder" to folder.id, "name" to folder.name, "collapsed" to !collapsed)) }.padding(horizontal = 20.dp).heightIn(min = 64.dp),
                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            WorkspaceIcon("folder-symbolic", MaterialTheme.colorScheme.onSurfaceVariant)
                            Text(folder.name, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                            FolderActions(folder, model)
                            // The arrow points right when the folder is collapsed and down when it
                            // is open, and its description names the action a tap will take.
                            Icon(if (collapsed) Icons.Filled.KeyboardArrowRight else Icons.Filled.KeyboardArrowDown, if (collapsed) "Expand ${folder.name}" else "Collapse ${folder.name}", tint = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        // A collapsed folder's lists are skipped entirely, and open ones are drawn
                        // indented.
                        if (!collapsed) unpinned.filter { snapshot.folder(it) == folder.id }.forEach { ListRow(it, snapshot.count(it.id), true) { select("list", it.id) } }
                    }
                }
            }
        }
        item { Spacer(Modifier.height(4.dp)) }
    }
}

// A home tile: a smart view by its id, or a pinned list when list is set.
private data class Tile(val id: String, val title: String, val icon: String, val color: String, val list: String? = null)

// Smart view tile built on the shared workspace overview tile.
@Composable private fun SmartTile(tile: Tile, count: Int, modifier: Modifier, click: () -> Unit) =
    WorkspaceOverviewTile(tile.title, count, listColor(tile.color), modifier.testTag("view:${tile.id}"), { tone -> WorkspaceIcon(tile.icon, tone) }, click)

/**
 * The click target and the "list:<id>" test tag cover the whole column, divider included; indented
 * adds 10 dp to the start inset.
 */
@Composable private fun ListRow(list: TaskList, count: Int, indented: Boolean = false, click: () -> Unit) =
    Column(Modifier.testTag("list:${list.id}").clickable(onClick = click)) {
        Row(Modifier.fillMaxWidth().heightIn(min = 64.dp).padding(start = if (indented) 30.dp else 20.dp, top = 8.dp, end = 20.dp, bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon tint is a fixed dark color, so it stays readable on the colored circle
            // whatever the theme.
            Box(Modifier.size(36.dp).background(listColor(list.color), CircleShape), contentAlignment = Alignment.Center) { WorkspaceIcon(list.icon, Color(0xFF0B1424)) }
            Text(list.name, fontSize = 17.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            Text("$count", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Icon(Icons.Filled.KeyboardArrowRight, "Open ${list.name}", tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The 72 dp inset is 20 dp padding plus the 36 dp circle plus 16 dp spacing, so the
        // divider starts under the name; indented rows shift it by the same 10 dp, giving 82 dp.
        HorizontalDivider(Modifier.padding(start = if (indented) 82.dp else 72.dp, end = 20.dp), color = MaterialTheme.colorScheme.outline.copy(alpha = .35f))
    }
