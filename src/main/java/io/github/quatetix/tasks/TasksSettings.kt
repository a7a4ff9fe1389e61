/*
 * Builds the tasks settings page from TasksModel state: an error line, links to the accounts and
 * notification pages, the sync status, and manual sync and cancel controls.
 */
package io.github.quatetix.tasks

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import io.github.quatetix.shared.settings.AuroraTextAction
import io.github.quatetix.shared.settings.SettingsAbout
import io.github.quatetix.shared.settings.SettingsGroup
import io.github.quatetix.shared.settings.SettingsLink
import io.github.quatetix.shared.settings.SettingsPage

@Composable
fun TasksSettings(
    model: TasksModel,
    close: () -> Unit,
    accounts: () -> Unit,
    notifications: () -> Unit,
) = SettingsPage("Tasks", close) {
    // The model's error message, shown only while one is set.
    model.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    SettingsGroup("Accounts & sync") {
        SettingsLink("Accounts", "CalDAV accounts, passwords and automatic updates", accounts, Modifier.testTag("tasks-settings-accounts"))
        Text(model.syncState.message, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        OutlinedButton(
            model::syncNow,
            enabled = !model.syncState.active && model.syncState.accounts.any { it.enabled },
        ) { Text("Synchronise now") }
        // Cancel appears only while a sync is active, mirroring the button's disabled state.
        if (model.syncState.active) {
            AuroraTextAction(model::cancelSync) { Text("Cancel") }
        }
    }
    SettingsGroup("Notifications") {
        SettingsLink("Task reminders", "Reminder time, notification privacy and Android permissions", notifications, Modifier.testTag("tasks-settings-notifications"))
    }
    SettingsAbout("Tasks", BuildConfig.VERSION_NAME)
}
