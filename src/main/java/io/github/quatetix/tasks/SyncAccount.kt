/*
 * Parses one sync account record from JSON. Missing required keys throw, while endpoint and
 * workspace URL default to an empty string.
 */
package io.github.quatetix.tasks

import org.json.JSONObject

data class SyncAccount(val json: JSONObject) {
    val id = json.getString("id")
    val credential = json.getString("credential_id")
    val name = json.getString("name")
    val email = json.getString("email")
    val endpoint = json.optional("endpoint") ?: ""
    val workspaceUrl = json.optional("workspace_url") ?: ""
    val username = json.getString("username")
    val revision = json.getLong("revision")
    val enabled = json.getBoolean("enabled")
    /**
     * This value is read from the "background" key.
     */
    val automatic = json.getBoolean("background")
    /**
     * Defaults to 900 seconds and is clamped to at least 30, so 10 becomes 30.
     */
    val intervalSeconds = json.optLong("interval_seconds", 15 * 60).coerceAtLeast(30)
    val pendingChanges = json.optBoolean("pending_changes", true)
}
