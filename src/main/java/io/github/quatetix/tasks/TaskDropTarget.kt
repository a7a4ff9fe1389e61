package io.github.quatetix.tasks

import androidx.compose.ui.geometry.Rect

/**
 * Where a drop lands: beside anchor in section, after it when after is set.
 */
data class TaskDropTarget(
    val section: String?,
    val anchor: TaskItem?,
    val after: Boolean,
    /** Bounds of the zone this target was resolved from. */
    val rect: Rect,
)
