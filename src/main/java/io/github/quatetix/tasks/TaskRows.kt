/*
 * Renders task rows and a quick-entry field for new reminders in Compose. TaskCard draws a
 * tappable row: a canvas checkbox that toggles completion, a title whose URLs become links through
 * LinkedText, and optional description, notes, due label and sync status lines. NewReminder keeps
 * the typed title in state keyed by list and section. The keyboard Done action and the Add button
 * both call save, which sends a create command to the model and blocks repeat submissions while
 * one is in flight.
 */
package io.github.quatetix.tasks

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TaskCard(
    task: TaskItem,
    color: Color,
    enabled: Boolean,
    onEdit: () -> Unit,
    onComplete: () -> Unit,
    card: Boolean = true,
    pendingSync: Boolean = false
) {
    // With card false the row has square corners and a transparent background, so it blends into
    // its surrounding container.
    val shape = RoundedCornerShape(if (card) 18.dp else 0.dp)
    val backgroundColor = if (card) MaterialTheme.colorScheme.surface else Color.Transparent
    // The tag uses the task uuid so each row is uniquely addressable in tests, and a tap on the
    // row calls onEdit.
    Surface(
        Modifier.fillMaxWidth().testTag("task:${task.uuid}").clickable(onClick = onEdit),
        shape = shape,
        color = backgroundColor
    ) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.Top) {
            val uncheckedColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = .65f)
            // The toggle is disabled for trashed tasks even when enabled is true.
            Canvas(
                Modifier
                    .size(44.dp)
                    .toggleable(task.completed, enabled = enabled && !task.trashed, role = Role.Checkbox) { onComplete() }
                    .semantics(mergeDescendants = false) {
                        // The label includes the title so screen-reader users can tell rows apart.
                        contentDescription = if (task.completed) "Mark ${task.title} incomplete" else "Complete ${task.title}"
                    }
            ) {
                // A 10dp radius inside a 44dp box keeps the drawn circle small while the touch
                // target stays larger.
                val radius = 10.dp.toPx()
                if (task.completed) {
                    // Filled circle with a white check mark drawn as two strokes
                    drawCircle(color, radius)
                    val mark = Color.White
                    // Offsets are in dp from the center, with y growing downward: the first stroke
                    // runs from (-5,0) to (-1,4) and the second rises from there to (6,-4),
                    // forming a tick.
                    drawLine(mark, center + Offset(-5.dp.toPx(), 0f), center + Offset(-1.dp.toPx(), 4.dp.toPx()), 2.dp.toPx())
                    drawLine(mark, center + Offset(-1.dp.toPx(), 4.dp.toPx()), center + Offset(6.dp.toPx(), -4.dp.toPx()), 2.dp.toPx())
                } else drawCircle(uncheckedColor, radius, style = Stroke(1.5.dp.toPx()))
            }
            Column(
                Modifier
                    .weight(1f)
                    .padding(top = 10.dp, end = 8.dp, bottom = 10.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Completed tasks get a strike-through over the whole title, links included.
                LinkedText(task.title, if (task.completed) TextDecoration.LineThrough else TextDecoration.None)
                // Blank descriptions are skipped, and long ones are cut to three lines with an
                // ellipsis.
                if (task.description.isNotBlank()) Text(task.description, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 3, overflow = TextOverflow.Ellipsis)
                if (task.notes.isNotBlank()) Text(task.notes, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 3, overflow = TextOverflow.Ellipsis)
                // A null label hides the line. Overdue tasks use the error color, and others use
                // the row's accent color.
                task.dueLabel()?.let { Text(it, color = if (task.overdue()) MaterialTheme.colorScheme.error else color, style = MaterialTheme.typography.bodyMedium) }
                // A conflict message takes priority. Pending sync is shown only when the caller
                // asks for it and the task is dirty.
                if (task.conflict) Text("Review sync conflict before editing", color = MaterialTheme.colorScheme.error)
                else if (pendingSync && task.dirty) Text("Pending sync", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun LinkedText(value: String, decoration: TextDecoration) {
    val linkColor = MaterialTheme.colorScheme.primary
    val text = buildAnnotatedString {
        append(value)
        Regex("https?://[^\\s]+", RegexOption.IGNORE_CASE).findAll(value).forEach {
            // The match range is inclusive, so the end is advanced by one to give the exclusive
            // bound addLink expects; a match at 4..10 links characters 4 up to 11.
            addLink(LinkAnnotation.Url(it.value, TextLinkStyles(SpanStyle(linkColor, textDecoration = TextDecoration.Underline))), it.range.first, it.range.last + 1)
        }
    }
    Text(text, textDecoration = decoration, style = MaterialTheme.typography.bodyLarge)
}

@Composable
fun NewReminder(model: TasksModel, list: String, section: String?) {
    // The title survives configuration changes and resets when the list or section changes. The
    // submitting flag is not saveable, so it starts false after recreation.
    val title = rememberSaveable(list, section) { mutableStateOf("") }
    val submitting = remember(list, section) { mutableStateOf(false) }
    Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
        Row(Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(start = 18.dp, end = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("+", Modifier.padding(end = 16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 26.sp)
            // The tag prefers the section and falls back to the list when section is null.
            BasicTextField(title.value, { title.value = it }, Modifier.weight(1f).testTag("entry:${section ?: list}"),
                textStyle = TextStyle(MaterialTheme.colorScheme.onSurface, 17.sp), keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { save(model, list, section, title, submitting) }),
                singleLine = true,
                decorationBox = { inner -> if (title.value.isEmpty()) Text("New reminder", color = MaterialTheme.colorScheme.onSurfaceVariant); inner() })
            // The button appears only for non-blank text and is disabled while the model is busy
            // or a submit is pending.
            if (title.value.isNotBlank()) TextButton({ save(model, list, section, title, submitting) }, enabled = !model.busy && !submitting.value) { Text("Add") }
        }
    }
}

/**
 * Sends a create command for the current title, marking the field as submitting until the model
 * calls back.
 */
private fun save(
    model: TasksModel,
    list: String,
    section: String?,
    title: MutableState<String>,
    submitting: MutableState<Boolean>
) {
    // These checks are repeated here because the Done key reaches save without the button's
    // enabled check.
    if (title.value.isBlank() || model.busy || submitting.value) return
    // The submitted text is captured so the success callback can tell whether the field changed
    // afterwards.
    val submitted = title.value
    // The flag is set before calling mutate so a second press returns early, and the first lambda
    // passed to mutate clears it again.
    submitting.value = true
    // Only clear the field if the user hasn't typed something new meanwhile
    model.mutate(command("create", "list" to list, "section" to section, "title" to submitted), { submitting.value = false }) {
        if (title.value == submitted) title.value = ""
    }
}
