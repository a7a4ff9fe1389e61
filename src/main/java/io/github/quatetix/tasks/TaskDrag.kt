/*
 * Lets a long-pressed task row be dragged and dropped onto another row, section or column, then
 * sends the drop to the model as a single command. Modifiers register drop zones and scroll zones
 * into the shared `TaskDrag` maps, keyed by string, with bounds in root coordinates refreshed on
 * each layout. `TaskDragHost` detects the long press on a row zone and calls `begin`. It then
 * passes each pointer move to `update`, which turns the smallest zone under the pointer into a
 * `TaskDropTarget`. A release seen as a touch-up goes to `finish`, which marks the drag `pending`
 * and sends one `drop_task` command through `TasksModel.mutate`; every other exit goes to
 * `cancel`. While a moved drag is active, a per-frame loop scrolls any scroll zone whose edge band
 * holds the pointer, and the host draws an insertion line and a floating card with the row's
 * title.
 */
package io.github.quatetix.tasks

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import java.time.ZoneId
import kotlin.math.abs
import org.json.JSONObject
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.motionEventSpy
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/** Drag-and-drop state for moving a task between rows, sections and columns. */
class TaskDrag {
    /**
     * Drop zones by caller key, rects in root coordinates. Insertion order matters: the host's
     * press hit test takes the first row zone that contains the pointer.
     */
    val zones = linkedMapOf<String, TaskDropZone>()
    val scrolls = linkedMapOf<String, TaskScrollZone>()
    /**
     * Root bounds of the host box. Pointer positions from `pointerInput` are local to the host, so
     * the host adds `bounds.topLeft` to compare them with zone rects.
     */
    var bounds = Rect.Zero
    var source by mutableStateOf<TaskItem?>(null)
    /** Snapshot taken when the row was lifted. */
    var frozen by mutableStateOf<Snapshot?>(null)
    /**
     * Latest pointer position in root coordinates; the auto-scroll loop also reads it.
     */
    var point by mutableStateOf(Offset.Zero)
    var target by mutableStateOf<TaskDropTarget?>(null)
    /**
     * True from the `mutate` call in `finish` until its callback runs; while set, `cancel` does
     * nothing and no new drag can start.
     */
    var pending by mutableStateOf(false)
    private var pickup = Offset.Zero
    /**
     * `moved` turns true once the pointer goes farther than `slop` from `pickup`, and only `begin`
     * resets it.
     */
    private var slop = 0f
    var moved by mutableStateOf(false)
        private set
    private var list: TaskList? = null
    /**
     * Written by the host's motion spy: true after `ACTION_UP`, false after a down or a cancel.
     */
    var releasedByTouch = false

    /** True while a row is lifted and no drop is being committed. */
    val dragging: Boolean
        get() = source != null && !pending

    /**
     * Resets movement tracking, records the lifted row and list, then resolves a first target at
     * the pickup point.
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
        // With slop 8 and pickup (100,100), the point (105,105) is about 7.07 away and does not
        // count as movement; (106,106) is about 8.49 away and does.
        if ((at - pickup).getDistance() > slop) moved = true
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
        // Only the zone registered under "board" triggers the column fallback.
        if (local == null && scrolls["board"]?.rect?.contains(at) == true) {
            // Candidates are zones keyed "column:", with a real size, overlapping the board
            // viewport, so columns scrolled out of view are skipped. The candidate whose center is
            // horizontally closest to the pointer wins.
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
                // The half-pixel inset keeps the clamped point inside the column; for a column
                // spanning x 0 to 300, a pointer at x 350 becomes 299.5.
                val clamped = at.copy(
                    x = at.x.coerceIn(column.rect.left + 0.5f, column.rect.right - 0.5f),
                )
                resolved = hit(clamped)
            }
        }
        // For a row spanning y 100 to 160, the center is 130, so y 140 gives after = true and y
        // 120 gives false.
        target = resolved?.let { zone ->
            // A row splits at its vertical midpoint; other zones use their own flag.
            val after = if (zone.row != null) at.y > zone.rect.center.y else zone.after
            TaskDropTarget(zone.section, zone.row ?: zone.anchor, after, zone.rect)
        }
    }

    /**
     * Zones of the lifted row are excluded, so the pointer resolves to the zone beneath or around
     * it.
     */
    private fun hit(at: Offset): TaskDropZone? =
        // The smallest containing zone wins, so nested zones beat the ones
        // that enclose them.
        zones.values
            .filter { it.rect.contains(at) && it.row?.uuid != source?.uuid }
            .minByOrNull { it.rect.width * it.rect.height }

    /**
     * Ignored while `pending`, so the lifted row stays shown until the mutation callback clears
     * `pending` and calls this again.
     */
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
        // A long press released without passing the slop is treated as a cancel, not a drop.
        if (!moved) {
            cancel()
            return
        }
        // Either way the drag ends: with no target or no list, the state is cleared without a
        // mutation.
        val resolved = target ?: return cancel()
        val destination = list ?: return cancel()
        // Setting `pending` makes `dragging` false, which hides the indicator and stops
        // auto-scroll. Clearing `target` removes the stale destination.
        pending = true
        target = null
        model.mutate(
            command(
                "drop_task",
                "task" to dragged.capture(),
                "list" to destination.id,
                "original_section" to dragged.section,
                "section" to resolved.section,
                "anchor" to resolved.anchor?.capture(),
                "after" to resolved.after,
                "sort" to destination.sort,
                "show_completed" to destination.showCompleted,
                "zone" to ZoneId.systemDefault().id,
            ),
            {
                // `pending` must be cleared first, because `cancel` is a no-op while it is set.
                pending = false
                cancel()
                if (model.error != null) {
                    // Reload after a failed drop.
                    model.refresh()
                }
            },
        )
    }

    /**
     * Sends the uuid, revision and position of the row.
     */
    private fun TaskItem.capture(): JSONObject =
        JSONObject().put("uuid", uuid).put("revision", revision).put("position", position)
}

/**
 * `SideEffect` rewrites the zone after every composition, so new section, row, anchor or after
 * values reach `drag` with the last measured rect. `onGloballyPositioned` refreshes the rect, and
 * the zone is removed when the key changes or the modifier leaves composition.
 */
@Composable
internal fun Modifier.taskDropZone(
    drag: TaskDrag,
    key: String,
    section: String?,
    row: TaskItem? = null,
    anchor: TaskItem? = null,
    after: Boolean = true
): Modifier {
    var rect by remember { mutableStateOf(Rect.Zero) }
    SideEffect { drag.zones[key] = TaskDropZone(rect, section, row, anchor, after) }
    DisposableEffect(drag, key) {
        onDispose { drag.zones.remove(key) }
    }
    return onGloballyPositioned { coordinates ->
        rect = coordinates.boundsInRoot()
        drag.zones[key] = TaskDropZone(rect, section, row, anchor, after)
    }
}

/**
 * The zone is only registered after its first layout, and each later positioning replaces the
 * entry with fresh bounds.
 */
@Composable
internal fun Modifier.taskScrollZone(
    drag: TaskDrag,
    key: String,
    state: LazyListState,
    horizontal: Boolean = false
): Modifier {
    DisposableEffect(drag, key, state) {
        onDispose { drag.scrolls.remove(key) }
    }
    return onGloballyPositioned { coordinates ->
        drag.scrolls[key] = TaskScrollZone(coordinates.boundsInRoot(), state, horizontal)
    }
}

@Composable
internal fun TaskDragHost(
    drag: TaskDrag,
    snapshot: Snapshot,
    list: TaskList?,
    enabled: Boolean,
    color: Color,
    model: TasksModel,
    content: @Composable () -> Unit
) {
    val view = LocalView.current
    val density = LocalDensity.current
    // The pointer coroutine is keyed only by `drag` and `enabled`, so these wrappers let it read
    // the latest snapshot and list without restarting.
    val currentSnapshot by rememberUpdatedState(snapshot)
    val currentList by rememberUpdatedState(list)
    // Auto-scroll starts within 48dp of a zone edge. At the very edge it moves 12dp per 60Hz
    // frame.
    val edge = with(density) { 48.dp.toPx() }
    val speed = with(density) { 12.dp.toPx() }
    // Leaving composition clears a drag, unless a drop is still pending.
    DisposableEffect(drag) {
        onDispose { drag.cancel() }
    }
    // Restarts when `dragging` or `moved` changes; scrolling only runs once the pointer has passed
    // the slop.
    LaunchedEffect(drag.dragging, drag.moved) {
        if (!drag.dragging || !drag.moved) return@LaunchedEffect
        var last = 0L
        while (true) {
            // Scale the scroll step by the elapsed frame time, capped at three frames
            val scale = withFrameNanos { now ->
                val factor = if (last == 0L) 1f else ((now - last) / 16_666_667f).coerceAtMost(3f)
                last = now
                factor
            }
            // Iterates over a copy, since `scrollBy` suspends and layout callbacks can change the
            // map meanwhile.
            drag.scrolls.values.toList().forEach { zone ->
                if (!zone.rect.contains(drag.point)) return@forEach
                val position = if (zone.horizontal) drag.point.x else drag.point.y
                val min = if (zone.horizontal) zone.rect.left else zone.rect.top
                val max = if (zone.horizontal) zone.rect.right else zone.rect.bottom
                // With top 0 and a 48px edge, a pointer at y 12 gives -(1 - 12/48) = -0.75, so the
                // zone scrolls back at three quarters speed.
                val amount = when {
                    position < min + edge -> -(1f - (position - min) / edge)
                    position > max - edge -> 1f - (max - position) / edge
                    else -> 0f
                }
                if (amount != 0f) zone.state.scrollBy(speed * amount * scale)
            }
            // Scrolling moves zones under a pointer that has not moved, so the target is resolved
            // again each frame.
            drag.update(drag.point)
            if (!drag.dragging || !drag.moved) break
        }
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .testTag("task-drag-host")
            .onGloballyPositioned { coordinates ->
                drag.bounds = coordinates.boundsInRoot()
            }
            .motionEventSpy { event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    drag.releasedByTouch = false
                }
                if (event.actionMasked == MotionEvent.ACTION_UP) {
                    drag.releasedByTouch = true
                }
                if (event.actionMasked == MotionEvent.ACTION_CANCEL) {
                    drag.releasedByTouch = false
                    drag.cancel()
                }
            }
            .pointerInput(drag, enabled) {
                if (enabled) {
                    awaitEachGesture {
                        // Also accepts downs already consumed by children such as clickable rows.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        val global = drag.bounds.topLeft + down.position
                        // Only zones with a row can start a drag; the first matching zone in map
                        // order is used.
                        val item = drag.zones.values.firstOrNull {
                            it.row != null && it.rect.contains(global)
                        }?.row
                        val list = currentList ?: return@awaitEachGesture
                        if (
                            item == null ||
                            item.conflict ||
                            item.trashed ||
                            drag.pending
                        ) return@awaitEachGesture
                        // Null when the finger lifts or the gesture is cancelled before the
                        // long-press timeout.
                        val press = awaitLongPressOrCancellation(down.id) ?: return@awaitEachGesture
                        press.consume()
                        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                        drag.begin(
                            item,
                            currentSnapshot,
                            list,
                            drag.bounds.topLeft + press.position,
                            viewConfiguration.touchSlop
                        )
                        try {
                            // The Initial pass lets this handler consume moves before descendants
                            // such as scrolling lists see them.
                            var event = awaitPointerEvent(PointerEventPass.Initial)
                            while (true) {
                                // If the lifted pointer is missing from an event, the loop ends
                                // and the `finally` block cancels.
                                val change = event.changes.firstOrNull { it.id == press.id } ?: break
                                change.consume()
                                drag.update(drag.bounds.topLeft + change.position)
                                if (!change.pressed) {
                                    awaitPointerEvent(PointerEventPass.Final)
                                    // Only a release the motion spy saw as `ACTION_UP` commits the
                                    // drop; anything else cancels.
                                    if (drag.releasedByTouch) drag.finish(model) else drag.cancel()
                                    break
                                }
                                event = awaitPointerEvent(PointerEventPass.Initial)
                            }
                        } finally {
                            // Runs on every exit, including coroutine cancellation. After a
                            // committed drop it does nothing, because `pending` is set.
                            drag.cancel()
                        }
                    }
                }
            }
    ) {
        content()
        if (drag.dragging) {
            drag.target?.let { target ->
                Canvas(
                    modifier = Modifier
                        .fillMaxSize()
                        .clearAndSetSemantics { }
                ) {
                    // Converts the zone's root rect into host-local drawing coordinates.
                    val rect = target.rect.translate(-drag.bounds.topLeft)
                    // The line goes at the top of the zone only when inserting before an anchor;
                    // otherwise it goes at the bottom.
                    val y = if (target.anchor != null && !target.after) rect.top else rect.bottom
                    drawLine(color, Offset(rect.left, y), Offset(rect.right, y), 3.dp.toPx())
                    drawCircle(color, 4.dp.toPx(), Offset(rect.left, y))
                }
            }
            // The 200dp card is centered horizontally on the pointer and kept within the host's
            // width. Its top sits 54dp above the pointer but never above the host's top.
            Surface(
                modifier = Modifier
                    .offset {
                        IntOffset(
                            (drag.point.x - drag.bounds.left - 100.dp.toPx()).roundToInt()
                                .coerceIn(
                                    0,
                                    (drag.bounds.right - drag.bounds.left - 200.dp.toPx())
                                        .roundToInt()
                                        .coerceAtLeast(0)
                                ),
                            (drag.point.y - drag.bounds.top - 54.dp.toPx()).roundToInt()
                                .coerceAtLeast(0)
                        )
                    }
                    .width(200.dp)
                    .clearAndSetSemantics { },
                shape = RoundedCornerShape(16.dp),
                tonalElevation = 8.dp,
                shadowElevation = 12.dp
            ) {
                Text(
                    drag.source?.title.orEmpty(),
                    modifier = Modifier.padding(16.dp),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3
                )
            }
        }
    }
}
