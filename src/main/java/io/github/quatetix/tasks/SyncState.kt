package io.github.quatetix.tasks

import org.json.JSONObject

/** State of CalDAV sync as shown in the UI. */
data class SyncState(
    val accounts: List<SyncAccount> = emptyList(),
    val active: Boolean = false,
    val account: String = "",
    val message: String =
        "Local only · Add a CalDAV account to sync",
    val completed: Int = 0,
    val total: Int? = null,
    val changed: Long = 0L,
    val receipts: JSONObject = JSONObject(),
)
