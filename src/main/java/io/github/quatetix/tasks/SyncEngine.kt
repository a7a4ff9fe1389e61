package io.github.quatetix.tasks

import org.json.JSONObject

/** Manual and change triggers always sync; other triggers wait for the interval unless the revision moved. */
internal fun automaticSyncDue(account: SyncAccount, previous: JSONObject?, reason: SyncReason, now: Long = System.currentTimeMillis()): Boolean {
    if (reason == SyncReason.Manual || reason == SyncReason.Change || previous == null) return true
    if (previous.optLong("revision", -1) != account.revision) return true
    // These failure kinds retry after 30 seconds, but only for background runs.
    val retrying = previous.optString("kind") in listOf("network", "offline", "database", "storage_busy") && reason == SyncReason.Background
    val interval = if (retrying) 30_000L else account.intervalSeconds * 1_000L
    // Due when elapsed time falls outside [0, interval). A negative gap, as after a clock change,
    // also counts as due.
    return now - previous.optLong("attempt", 0) !in 0..<interval
}
