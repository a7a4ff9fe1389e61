/*
 * Draws one section column of a board by index, where each entry of items gives a section id, a
 * title and that section's tasks. The column width comes from the current list's stored widths.
 * The column is a drop zone, and its own lazy list is a scroll zone, both tied to the shared drag
 * state under the key "column:" plus the id.
 */
package io.github.quatetix.tasks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private class TaskListSectionContent(
    private val items: List<Triple<String?, String, List<TaskItem>>>,
    private val sections: List<TaskSection>,
    private val current: TaskList,
    private val width: Dp,
    private val drag: TaskDrag,
    private val color: Color,
    private val model: TasksModel,
    private val list: TaskList,
    private val edit: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val (id, title, tasks) = items[index]

        // A null id is looked up under "none", and the fallback 0 lies outside 200..800, so the
        // default width is used. For example, a stored 150 also falls back, while 320 gives
        // 320.dp.
        val persisted = current.widths.optInt(id ?: "none", 0)
        // The stored width when it is in range, otherwise the default width.
        val sectionWidth = if (persisted in 200..800) persisted.dp else width
        val listState = rememberLazyListState()
        // With a null id the zone key becomes "column:null", while the width key is "none".
        Column(
            modifier =
                Modifier
                    .width(sectionWidth)
                    .fillMaxHeight()
                    .taskDropZone(drag, "column:$id", id),
        ) {
            TaskListBodyHeading(sections, drag, model, id, title, tasks)
            LazyColumn(
                state = listState,
                verticalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(bottom = 24.dp),
                modifier =
                    Modifier
                        .fillMaxSize()
                        .taskScrollZone(drag, "column:$id", listState),
            ) {
                items(tasks) { task ->
                    TaskListBodyRow(drag, color, model, list, edit, task, false)
                }
            }
        }
    }
}
