package io.github.quatetix.tasks

import androidx.compose.ui.geometry.Rect

/**
 * A hit area in TaskDrag.zones; when several contain the pointer, the smallest wins.
 */
data class TaskDropZone(
    val rect: Rect,
    val section: String?,
    /** A visible row. Its vertical midpoint selects before or after this row. */
    val row: TaskItem?,
    /** Anchor row used when there is no visible row. */
    val anchor: TaskItem?,
    /** Whether to insert after the anchor; used only when there is no row. */
    val after: Boolean,
)
