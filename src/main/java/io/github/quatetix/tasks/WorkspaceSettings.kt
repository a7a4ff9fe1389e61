/*
 * Renders the Tasks settings for one sync account's shared organization: the WebDAV folder URL, a
 * shared capture list, publishing a local list, and resolving workspace conflicts. Workspace
 * status is read from the model as JSON and kept in local state. Each button sends a named command
 * through model.mutate, and its callbacks bump statusRevision so that the status is fetched again,
 * often together with syncNow or reloadAccounts. The groups below the URL field depend on the
 * fetched or stored URL, not on the draft text, and the conflict group shows only while the status
 * holds a conflict object.
 */
package io.github.quatetix.tasks

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import io.github.quatetix.shared.settings.SettingsGroup
import io.github.quatetix.shared.settings.SettingsPage
import org.json.JSONObject

/**
 * close is only handed to SettingsPage.
 */
@Composable
internal fun WorkspaceSettings(account: SyncAccount, model: TasksModel, close: () -> Unit) {
    // The draft is keyed by account.id, so switching accounts resets it to that account's stored
    // URL, and it survives configuration changes; typing saves nothing until the synchronize
    // command succeeds.
    var url by rememberSaveable(account.id) { mutableStateOf(account.workspaceUrl) }
    // remember has no key, so after an account switch the previous status stays on screen until
    // the new fetch returns.
    var status by remember { mutableStateOf<JSONObject?>(null) }
    // Read only as an effect key: any increment forces a new workspace fetch.
    var statusRevision by remember { mutableIntStateOf(0) }
    // Holds the chip selection for publishing; while it is null the publish button is disabled.
    var sharedListId by rememberSaveable { mutableStateOf<String?>(null) }
    // Re-fetches workspace status when the account changes, after each mutation bumps
    // statusRevision, when sync state changes, or when the model error changes. A change of any
    // key cancels the running fetch and starts a new one.
    LaunchedEffect(
        account.id,
        statusRevision,
        model.syncState.changed,
        model.error,
    ) {
        // A failed lookup keeps the last known workspace state.
        try {
            status = model.workspace(account.id)
        } catch (_: Exception) {
        }
    }
    // When status is null, as before the first fetch, or has no state url, the account's stored
    // workspaceUrl decides whether the shared groups appear.
    val configuredUrl = status?.optJSONObject("state")?.optional("url")
        ?: account.workspaceUrl
    // A null conflict hides the review group entirely.
    val conflict = status?.optJSONObject("state")?.optJSONObject("conflict")
    SettingsPage("Tasks", close, "Shared organization") {
        model.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        SettingsGroup(account.name) {
            Text(
                "Use the same normal WebDAV folder on every Aurora device. CalDAV carries reminders; this folder carries folders, sections, colors, icons and view settings.",
            )
            OutlinedTextField(
                url,
                { url = it },
                Modifier.fillMaxWidth().testTag("workspace-url"),
                label = { Text("WebDAV folder URL") },
                placeholder = { Text("https://dav.example/aurora/") },
                singleLine = true,
            )
            Text(
                "Uses this account’s username and app password. The folder must already exist outside calendar collections. Synology WebDAV storage may use a different port from Calendar.",
                style = MaterialTheme.typography.bodySmall,
            )
            // Enabled only while the model is idle and the draft is not blank, so a
            // whitespace-only entry cannot be sent.
            Button(
                {
                    // The completion callback bumps the revision to refetch status and reloads
                    // accounts so account.workspaceUrl picks up the new URL. It then starts a
                    // sync.
                    model.mutate(
                        command(
                            "configure_workspace",
                            "account" to account.id,
                            "url" to url.trim(),
                        ),
                    ) {
                        statusRevision += 1
                        model.reloadAccounts()
                        model.syncNow()
                    }
                },
                enabled = !model.busy && url.isNotBlank(),
            ) { Text("Synchronize shared organization") }
            Text(
                when {
                    // Pending takes precedence: with pending true and a blank URL, the text still
                    // reads "Organization changes pending".
                    status?.optBoolean("pending") == true -> "Organization changes pending"
                    configuredUrl.isBlank() -> "Organization is local until configured"
                    else -> "Organization sync configured"
                },
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // This checks configuredUrl rather than the draft, so editing the field alone never
        // reveals these groups.
        if (!configuredUrl.isBlank()) {
            SettingsGroup("Shared capture Inbox") {
                // Only this account's writable lists are offered. With no snapshot nothing is
                // listed, and the current choice is not marked.
                model.snapshot?.lists
                    ?.filter { it.account == account.id && it.writable }
                    ?.forEach { list ->
                        OutlinedButton(
                            {
                                model.mutate(
                                    command(
                                        "set_capture_list",
                                        "account" to account.id,
                                        "list" to list.id,
                                    ),
                                ) {
                                    statusRevision += 1
                                    model.syncNow()
                                }
                            },
                        ) { Text(list.name) }
                    }
                Text(
                    "New reminders outside a selected list use this shared Inbox. You can always choose local Inbox explicitly.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        if (!configuredUrl.isBlank()) {
            SettingsGroup("Publish a local list") {
                Text(
                    "Choose an existing local list to upload. Its reminders and identity are retained. Local Inbox stays on this device.",
                )
                // This filter does not check the account: it takes every local list except the one
                // with id "inbox", and it yields an empty list when there is no snapshot.
                val candidates = model.snapshot?.lists
                    ?.filter { it.local && it.id != "inbox" }
                    .orEmpty()
                for (list in candidates) {
                    FilterChip(
                        selected = sharedListId == list.id,
                        onClick = { sharedListId = list.id },
                        label = { Text(list.name) },
                    )
                }
                Button(
                    {
                        // The selection is kept after publishing, so the same list stays selected
                        // until another chip is tapped.
                        sharedListId?.let { listId ->
                            model.mutate(
                                command(
                                    "share_list",
                                    "account" to account.id,
                                    "list" to listId,
                                ),
                            ) {
                                model.syncNow()
                                statusRevision += 1
                            }
                        }
                    },
                    enabled = !model.busy && sharedListId != null,
                ) { Text("Publish selected list") }
            }
        }
        conflict?.let { item ->
            SettingsGroup("Review organization conflicts") {
                Text(
                    "Independent changes are merged. Keep my conflicting values keeps the latest values on this device. Using server values requires reviewing any newer local changes.",
                )
                // fields is required: getJSONArray throws JSONException if the conflict object
                // lacks it.
                item.getJSONArray("fields").objects().forEach { field ->
                    Text(
                        field.getJSONArray("path").toString(),
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // Each side is cut to its first 180 characters, and a missing value shows as
                    // empty.
                    Text(
                        "This device: ${field.opt("local")?.toString().orEmpty().take(180)}\n" +
                            "Server: ${field.opt("remote")?.toString().orEmpty().take(180)}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Both buttons run the same command and differ only in the keep_local flag.
                listOf(
                    "Keep my conflicting values" to true,
                    "Use server conflicting values" to false,
                ).forEach { (label, keepLocal) ->
                    OutlinedButton(
                        {
                            // Unlike the other calls, the revision bump is passed as a separate
                            // lambda ahead of the trailing block, so mutate decides when each one
                            // runs.
                            model.mutate(
                                command(
                                    "resolve_workspace",
                                    "account" to account.id,
                                    "token" to if (keepLocal) {
                                        // Keeping local values sends keep_local_token when the
                                        // conflict provides one, and otherwise falls back to the
                                        // shared token.
                                        item.optString("keep_local_token", item.getString("token"))
                                    } else {
                                        item.getString("token")
                                    },
                                    "keep_local" to keepLocal,
                                ),
                                { statusRevision += 1 },
                            ) {
                                // Reloading accounts refreshes account data, which the resolution
                                // may have changed, before a sync starts.
                                model.reloadAccounts()
                                model.syncNow()
                            }
                        },
                        enabled = !model.busy,
                    ) { Text(label) }
                }
            }
        }
    }
}
