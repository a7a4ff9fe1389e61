package io.github.quatetix.tasks

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import java.time.ZoneId
import kotlin.math.abs
import org.json.JSONObject

/** Drag-and-drop state for moving a task between rows, sections and columns. */
class TaskDrag {
    val zones = linkedMapOf<String, TaskDropZone>()
    val scrolls = linkedMapOf<String, TaskScrollZone>()
    var bounds = Rect.Zero
    var source by mutableStateOf<TaskItem?>(null)
    /** Snapshot taken when the row was lifted. */
    var frozen by mutableStateOf<Snapshot?>(null)
    var point by mutableStateOf(Offset.Zero)
    var target by mutableStateOf<TaskDropTarget?>(null)
    var pending by mutableStateOf(false)
    private var pickup = Offset.Zero
    private var slop = 0f
    var moved by mutableStateOf(false)
        private set
    private var list: TaskList? = null
    var releasedByTouch = false

    /** True while a row is lifted and no drop is being committed. */
    val dragging: Boolean
        get() = source != null && !pending

    /**
     * Calls update at the pickup point so a target is resolved at once; moved stays false because
     * the distance is zero.
     */
    fun begin(row: TaskItem, snapshot: Snapshot, list: TaskList, at: Offset, touchSlop: Float) {
        pickup = at
        slop = touchSlop
        moved = false
        source = row
        frozen = snapshot
        this.list = list
        update(at)
    }

    /** Moves the pointer and re-resolves the drop target. */
    fun update(at: Offset) {
        point = at
        // Latches true once the pointer leaves the slop radius and is reset only by begin, so a
        // drag that returns to its start still counts as moved.
        if ((at - pickup).distance > slop) moved = true
        if (!bounds.contains(at)) {
            target = null
            return
        }
        // Over the lifted row's own zone there is no destination.
        val own = zones.values.any { zone ->
            zone.row?.uuid == source?.uuid && zone.row != null && zone.rect.contains(at)
        }
        if (own) {
            target = null
            return
        }
        val local = hit(at)
        // Inside the board viewport but outside every zone, clamp the pointer
        // horizontally into the nearest column and resolve again.
        var resolved = local
        if (local == null && scrolls["board"]?.rect?.contains(at) == true) {
            // Only columns with a real size that overlap the board viewport qualify, and the one
            // whose centre is nearest horizontally is chosen.
            val column = zones
                .filterKeys { it.startsWith("column:") }
                .values
                .filter { zone ->
                    zone.rect.width > 1f &&
                        zone.rect.height > 1f &&
                        zone.rect.overlaps(scrolls["board"]!!.rect)
                }
                .minByOrNull { abs(it.rect.center.x - at.x) }
            if (column != null) {
                // The 0.5 inset keeps x strictly inside, because Rect.contains excludes the right
                // edge. Example: column 100..300 with pointer x 350 resolves at 299.5.
                val clamped = at.copy(
                    x = at.x.coerceIn(column.rect.left + 0.5f, column.rect.right - 0.5f),
                )
                resolved = hit(clamped)
            }
        }
        target = resolved?.let { zone ->
            // A row splits at its vertical midpoint; other zones use their own flag.
            val after = if (zone.row != null) at.y > zone.rect.center.y else zone.after
            TaskDropTarget(zone.section, zone.row ?: zone.anchor, after, zone.rect)
        }
    }

    /**
     * Zones of the lifted row are skipped, so it can never anchor itself.
     */
    private fun hit(at: Offset): TaskDropZone? =
        // The smallest containing zone wins, so nested zones beat the ones
        // that enclose them.
        zones.values
            .filter { it.rect.contains(at) && it.row?.uuid != source?.uuid }
            .minByOrNull { it.rect.width * it.rect.height }

    fun cancel() {
        if (!pending) {
            source = null
            frozen = null
            target = null
        }
    }

    /** Commits the current target as one drop_task mutation; the lifted
     *  row stays until the mutation completes. */
    fun finish(model: TasksModel) {
        val dragged = source ?: return
        // A press without real movement is treated as a tap, not a drop.
        if (!moved) {
            cancel()
            return
        }
        val resolved = target ?: return cancel()
        // From here `target` names the list; the drop target is `this.target`.
        val target = list ?: return cancel()
        // Pending makes dragging false and cancel a no-op, so the lifted row stays visible until
        // the mutation returns.
        pending = true
        this.target = null
        model.mutate(
            command(
                "drop_task",
                "task" to dragged.capture(),
                "list" to target.id,
                "original_section" to dragged.section,
                "section" to resolved.section,
                "anchor" to resolved.anchor?.capture(),
                "after" to resolved.after,
                "sort" to target.sort,
                "show_completed" to target.showCompleted,
                "zone" to ZoneId.systemDefault().id,
            ),
            {
                // Must be cleared first, or cancel would do nothing.
                pending = false
                cancel()
                if (model.error != null) {
                    // Reload after a failed drop.
                    model.refresh()
                }
            },
        )
    }

    private fun TaskItem.capture(): JSONObject =
        JSONObject().put("uuid", uuid).put("revision", revision).put("position", position)
}
