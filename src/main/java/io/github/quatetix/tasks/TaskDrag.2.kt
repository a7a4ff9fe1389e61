package io.github.quatetix.tasks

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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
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
    // Re-registering on every recomposition keeps section, row, anchor and after current even when
    // the layout, and so the rect, has not changed.
    SideEffect { drag.zones[key] = TaskDropZone(rect, section, row, anchor, after) }
    DisposableEffect(drag, key) {
        // Dropping the entry on dispose stops a row that has left composition from still matching
        // hits by its last rect.
        onDispose { drag.zones.remove(key) }
    }
    return onGloballyPositioned { coordinates ->
        rect = coordinates.boundsInRoot()
        drag.zones[key] = TaskDropZone(rect, section, row, anchor, after)
    }
}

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
    val currentSnapshot by rememberUpdatedState(snapshot)
    val currentList by rememberUpdatedState(list)
    // The auto-scroll band is 48dp deep. At full strength it scrolls 12dp per 60 Hz frame.
    val edge = with(density) { 48.dp.toPx() }
    val speed = with(density) { 12.dp.toPx() }
    DisposableEffect(drag) {
        onDispose { drag.cancel() }
    }
    // Keyed on both flags, so auto-scroll starts only once the drag has moved and stops when
    // either flag clears.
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
            // The map is copied because scrollBy suspends, and layout callbacks can add or remove
            // zones meanwhile.
            drag.scrolls.values.toList().forEach { zone ->
                if (!zone.rect.contains(drag.point)) return@forEach
                val position = if (zone.horizontal) drag.point.x else drag.point.y
                val min = if (zone.horizontal) zone.rect.left else zone.rect.top
                val max = if (zone.horizontal) zone.rect.right else zone.rect.bottom
                val amount = when {
                    // Scroll strength grows linearly across the edge band. With a 48dp band, a
                    // point 12dp inside the top edge gives -(1 - 12/48) = -0.75.
                    position < min + edge -> -(1f - (position - min) / edge)
                    position > max - edge -> 1f - (max - position) / edge
                    else -> 0f
                }
                if (amount != 0f) zone.state.scrollBy(speed * amount * scale)
            }
            // The point is fed again because the content may have scrolled under a still finger,
            // which changes the target.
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
                    // A new touch clears any earlier release flag.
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
                        // The down is accepted even if a child row already consumed it, so a long
                        // press on a clickable row still starts a drag.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        // down.position is local to the host, while zones hold root bounds. Adding
                        // the host origin puts both in the same space.
                        val global = drag.bounds.topLeft + down.position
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
                        val press = awaitLongPressOrCancellation(down.id) ?: return@awaitEachGesture
                        // Consuming the press keeps children from treating the long press as a
                        // click.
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
                            // Reading at the Initial pass lets the drag consume moves before
                            // children see them, so lists underneath do not scroll by touch.
                            var event = awaitPointerEvent(PointerEventPass.Initial)
                            while (true) {
                                val change = event.changes.firstOrNull { it.id == press.id } ?: break
                                change.consume()
                                drag.update(drag.bounds.topLeft + change.position)
                                if (!change.pressed) {
                                    // This waits for the Final pass so the spy has recorded
                                    // whether this release was an ACTION_UP. Any other end cancels
                                    // instead of dropping.
                                    awaitPointerEvent(PointerEventPass.Final)
                                    if (drag.releasedByTouch) drag.finish(model) else drag.cancel()
                                    break
                                }
                                event = awaitPointerEvent(PointerEventPass.Initial)
                            }
                        } finally {
                            // This runs on every exit, including break and coroutine cancellation
                            // when pointerInput restarts.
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
                    // Zone rects are in root space, so this shifts them into the host-local
                    // canvas.
                    val rect = target.rect.translate(-drag.bounds.topLeft)
                    // Dropping before an anchor draws the line at the row's top. Every other case
                    // draws it at the bottom.
                    val y = if (target.anchor != null && !target.after) rect.top else rect.bottom
                    drawLine(color, Offset(rect.left, y), Offset(rect.right, y), 3.dp.toPx())
                    drawCircle(color, 4.dp.toPx(), Offset(rect.left, y))
                }
            }
            Surface(
                modifier = Modifier
                    .offset {
                        // The 200dp preview is centred on the finger and clamped to the host
                        // width. It sits 54dp above the point but never above the host top.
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
