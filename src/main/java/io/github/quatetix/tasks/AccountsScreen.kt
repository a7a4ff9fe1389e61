package io.github.quatetix.tasks

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import io.github.quatetix.shared.settings.AuroraTextAction
import io.github.quatetix.shared.settings.SettingsGroup
import io.github.quatetix.shared.settings.SettingsLink
import io.github.quatetix.shared.settings.SettingsPage
import io.github.quatetix.shared.settings.SettingsToggle

@Composable
fun AccountsScreen(model: TasksModel, close: () -> Unit) {
    // The account whose shared organization is open; looked up again so it follows reloads.
    var workspace by rememberSaveable { mutableStateOf<String?>(null) }
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var url by rememberSaveable { mutableStateOf("") }
    var username by rememberSaveable { mutableStateOf("") }
    // Not saveable, so the password never lands in saved instance state.
    var password by remember { mutableStateOf("") }
    val open = model.syncState.accounts.firstOrNull { it.id == workspace }
    if (open != null) WorkspaceSettings(open, model) { workspace = null } else SettingsPage("Tasks", close, "Accounts") {
        model.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        model.syncState.accounts.forEach { account ->
            SettingsGroup(account.name) {
                Text("${account.username} · ${account.endpoint}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                SettingsToggle("Enabled", account.enabled, { model.configureAccount(account, it, account.automatic) })
                SettingsToggle("Automatic sync", account.automatic, { model.configureAccount(account, account.enabled, it) })
                SettingsLink("Shared organization", account.workspaceUrl.ifBlank { "Folders, sections, colors and icons on WebDAV" }, { workspace = account.id })
            }
        }
        SettingsGroup("Add CalDAV account") {
            AccountField("Name", name, "account-name") { name = it }
            AccountField("Email", email, "account-email") { email = it }
            AccountField("Server URL", url, "account-url") { url = it }
            AccountField("Username", username, "account-username") { username = it }
            AccountField("Password", password, "account-password", true) { password = it }
            Button(
                {
                    model.clearError()
                    model.connectAccount(name, email, url, username, password) {
                        name = ""; email = ""; url = ""; username = ""; password = ""
                    }
                },
                Modifier.testTag("account-connect"),
                enabled = !model.accountBusy && url.isNotBlank() && username.isNotBlank() && password.isNotBlank()
            ) { Text("Connect") }
            if (model.accountBusy) AuroraTextAction(model::cancelConnect) { Text("Cancel") }
        }
    }
}

@Composable
private fun AccountField(label: String, value: String, tag: String, secret: Boolean = false, change: (String) -> Unit) =
    OutlinedTextField(
        value, change, Modifier.fillMaxWidth().testTag(tag), label = { Text(label) }, singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None
    )
