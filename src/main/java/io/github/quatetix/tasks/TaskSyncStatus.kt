/*
 * Renders a sync status strip with a clickable status line and a thin progress bar beneath it. The
 * text, its colour and the cancel button's visibility all come from the given SyncState. The
 * saving flag only affects the progress bar. Taps on the line call accounts, and the Cancel button
 * calls cancel.
 */
package io.github.quatetix.tasks

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun TaskSyncStatus(state: SyncState, saving: Boolean, cancel: () -> Unit, accounts: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // The status row is dropped entirely when there are no accounts and no sync is running,
        // leaving only the progress strip.
        if (state.accounts.isNotEmpty() || state.active) Row(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("tasks-sync-status")
                .clickable(onClick = accounts)
                .padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Blank parts are skipped so no stray separator appears, for example account "a" with
            // a blank message gives just "a".
            val status = listOf(state.account, state.message)
                .filter { it.isNotBlank() }
                .joinToString(" · ")
            Text(
                text = status,
                modifier = Modifier.weight(1f),
                color = if (state.message.startsWith("Sync failed")) {
                    MaterialTheme.colorScheme.error
                } else MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                minLines = 2,
                style = MaterialTheme.typography.bodySmall
            )
            // When inactive, the button stays in the layout but is transparent and hidden from
            // accessibility, so the status text keeps the same width.
            TextButton(
                onClick = cancel,
                enabled = state.active,
                modifier = Modifier
                    .alpha(if (state.active) 1f else 0f)
                    .then(if (state.active) Modifier else Modifier.clearAndSetSemantics {})
            ) { Text("Cancel") }
        }
        // The 2 dp strip is always reserved, so showing or hiding the indicator never shifts the
        // content around it.
        Box(modifier = Modifier
            .fillMaxWidth()
            .height(2.dp)) {
            // The indicator has no progress value, so it runs indeterminate while either saving or
            // syncing.
            if (saving || state.active) LinearProgressIndicator(modifier = Modifier.fillMaxSize())
        }
    }
}
