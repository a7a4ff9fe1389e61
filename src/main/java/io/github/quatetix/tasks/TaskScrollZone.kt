/*
 * Pairs a rectangle with a lazy list's scroll state and a horizontal-axis flag.
 */
package io.github.quatetix.tasks

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.geometry.Rect

data class TaskScrollZone(val rect: Rect, val state: LazyListState, val horizontal: Boolean)
