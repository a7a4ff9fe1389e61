/*
 * Decides when accounts are due and runs their syncs one after another, publishing progress
 * through a state flow. synchronise reloads accounts, keeps only enabled ones that pass
 * automaticSyncDue against per-account receipts held in memory, then syncs each inside one IO job.
 * A Mutex taken with tryLock makes an overlapping call return at once, and cancel stops the job
 * before the next account. connect and configure change accounts on the IO dispatcher and then
 * reload them so the state matches. Receipts live only in the single shared instance.
 */
package io.github.quatetix.tasks

import android.app.Application
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Manual and change triggers always sync; other triggers wait for the interval unless the revision moved. */
internal fun automaticSyncDue(account: SyncAccount, previous: JSONObject?, reason: SyncReason, now: Long = System.currentTimeMillis()): Boolean {
    if (reason == SyncReason.Manual || reason == SyncReason.Change || previous == null) return true
    // Any account revision other than the one recorded at the last attempt makes the account due;
    // a missing stored revision reads as -1.
    if (previous.optLong("revision", -1) != account.revision) return true
    // The short retry only applies to Background triggers after these failure kinds.
    val retrying = previous.optString("kind") in listOf("network", "offline", "database", "storage_busy") && reason == SyncReason.Background
    val interval = if (retrying) 30_000L else account.intervalSeconds * 1_000L
    // Due when the elapsed time falls outside [0, interval), so a clock that moved backwards also
    // counts as due. Example: a 900 s interval, an attempt at 1,000,000 and now at 1,600,000 give
    // 600,000 elapsed, which is under 900,000, so the account is not due.
    return now - previous.optLong("attempt", 0) !in 0..<interval
}

/** Runs CalDAV sync for every enabled account, one sync at a time, and publishes its state. */
class SyncEngine private constructor(private val application: Application) {
    private val repository = TasksRepository(application)
    private val mutable = MutableStateFlow(SyncState())
    private val lock = Mutex()
    /**
     * Maps account id to revision, attempt time and failure kind, and is written only while the
     * lock is held.
     */
    private val receipts = JSONObject()
    private var job: Job? = null
    val state: StateFlow<SyncState> = mutable

    suspend fun reloadAccounts(): List<SyncAccount> = withContext(Dispatchers.IO) {
        val accounts = repository.execute(command("accounts")).getJSONArray("accounts").objects().map(::SyncAccount)
        // The message resets to the default only when there are no accounts.
        mutable.update { it.copy(accounts = accounts, message = if (accounts.isEmpty()) SyncState().message else it.message) }
        accounts
    }

    suspend fun synchronise(reason: SyncReason) {
        // A sync already running covers this request.
        if (!lock.tryLock()) return
        try {
            // Accounts are reloaded first so the filter sees the current enabled flags and
            // revisions.
            val due = reloadAccounts().filter { it.enabled && automaticSyncDue(it, receipts.optJSONObject(it.id), reason) }
            if (due.isEmpty()) return
            // changed is not reset here, so it accumulates across runs.
            mutable.update { it.copy(active = true, completed = 0, total = due.size, message = "Synchronising…") }
            var failure: String? = null
            coroutineScope {
                // The job is stored so cancel can reach it, and coroutineScope waits for it to
                // finish.
                job = launch(Dispatchers.IO) {
                    due.forEachIndexed { index, account ->
                        mutable.update { it.copy(account = account.name, completed = index) }
                        // The revision before the attempt, so changes made meanwhile are sent next time.
                        val receipt = JSONObject().put("revision", account.revision).put("attempt", System.currentTimeMillis())
                        // The secret is an empty array if no credential file exists.
                        val secret = password(account)
                        try {
                            val result = repository.network(command("sync", "account" to account.id), secret, ByteArray(0))
                            if (result.optBoolean("changed")) mutable.update { it.copy(changed = it.changed + 1) }
                        } catch (error: TasksFailure) {
                            // Only the last failing account's message survives; other exception
                            // types leave the job and reach the outer catch.
                            receipt.put("kind", error.kind)
                            failure = "${account.name}: ${error.message}"
                        } finally {
                            // The receipt is recorded even on failure, and the password bytes are
                            // wiped.
                            secret.fill(0)
                            receipts.put(account.id, receipt)
                        }
                        // Throws when the job has been cancelled, stopping before the next
                        // account.
                        ensureActive()
                    }
                }
            }
            val cancelled = job?.isCancelled == true
            mutable.update {
                it.copy(
                    active = false, account = "", completed = due.size, receipts = JSONObject(receipts.toString()),
                    message = when {
                        cancelled -> "Sync cancelled"
                        failure != null -> "Sync failed · $failure"
                        else -> "Up to date"
                    },
                )
            }
        } catch (error: Exception) {
            // Cancellation is rethrown so the caller's cancellation still completes.
            if (error is CancellationException) throw error
            mutable.update { it.copy(active = false, message = "Sync failed · ${error.message}") }
        } finally {
            job = null
            lock.unlock()
        }
    }

    fun cancel() {
        // A failure to reach the repository is swallowed so the job still gets cancelled.
        runCatching { repository.execute(command("sync_cancel")) }
        job?.cancel()
    }

    suspend fun connect(name: String, email: String, endpoint: String, username: String, password: ByteArray) {
        withContext(Dispatchers.IO) {
            val command = command("connect", "name" to name, "email" to email, "endpoint" to endpoint, "username" to username)
            val account = SyncAccount(repository.network(command, password, ByteArray(0)).getJSONObject("account"))
            // The password is written only after the account is created; the file name comes from
            // the credential id.
            credential(account).apply { parentFile?.mkdirs() }.writeBytes(password)
        }
        reloadAccounts()
    }

    suspend fun configure(account: SyncAccount, enabled: Boolean, automatic: Boolean) {
        withContext(Dispatchers.IO) {
            repository.execute(command("configure_account", "account" to account.id, "enabled" to enabled, "background" to automatic))
        }
        reloadAccounts()
    }

    // The password stays in the app's private storage; callers wipe the bytes after use.
    private fun credential(account: SyncAccount) = File(application.noBackupFilesDir, "credentials/${account.credential}")

    private fun password(account: SyncAccount): ByteArray = credential(account).takeIf { it.exists() }?.readBytes() ?: ByteArray(0)

    companion object {
        @Volatile private var instance: SyncEngine? = null

        // This is double-checked creation: a different Application instance replaces the stored
        // engine.
        fun get(application: Application): SyncEngine =
            instance?.takeIf { it.application === application }
                ?: synchronized(this) { instance?.takeIf { it.application === application } ?: SyncEngine(application).also { instance = it } }
    }
}
