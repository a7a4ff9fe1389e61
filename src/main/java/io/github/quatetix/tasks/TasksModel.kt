/*
 * Drives the tasks screens by turning each user action into a JSON command for TasksRepository and
 * publishing the results as Compose state. Reads and writes both go through run, which serialises
 * them on one mutex, applies any change, then reloads a snapshot for the current selection, search
 * and completed filter. Selection, search and the global completed flag are mirrored into
 * SavedStateHandle. Sync state is observed from SyncEngine, and a change in its change counter
 * triggers a reload. While the screen is active, a network callback and a one-minute loop request
 * foreground syncs once the first read has finished.
 */
package io.github.quatetix.tasks

import org.json.JSONArray
import org.json.JSONObject
import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import io.github.quatetix.shared.settings.PageDestination
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

fun command(op: String, vararg values: Pair<String, Any?>): JSONObject =
    JSONObject().put("op", op).apply {
        // A null value is stored as JSONObject.NULL so the key stays present, since org.json's put
        // with null removes the key.
        values.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) }
    }

/**
 * Returns null when the key is missing, holds JSON null, or holds an empty string.
 */
fun JSONObject.optional(name: String): String? =
    if (isNull(name)) null else optString(name).takeIf(String::isNotEmpty)

fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

class TasksModel @JvmOverloads constructor(
    application: Application,
    private val saved: SavedStateHandle,
    private val sync: SyncEngine = SyncEngine.get(application)
) : AndroidViewModel(application) {
    private val repository = TasksRepository(application)
    private val mutex = Mutex()
    /**
     * Completed after the first snapshot attempt, whether it succeeds or fails, and gates the
     * foreground sync work.
     */
    private val initialRead = CompletableDeferred<Unit>()
    private var searchJob: Job? = null
    private var uploadJob: Job? = null
    private var readJob: Job? = null
    private var foregroundJob: Job? = null
    private var connectJob: Job? = null
    /**
     * Set by onActive and never cleared, so scheduler reconciliation happens only after the screen
     * has been active once.
     */
    private var schedulingEnabled = false
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    var syncState by mutableStateOf(sync.state.value)
        private set
    var accountBusy by mutableStateOf(false)
        private set
    /**
     * Restores the screen from saved state, defaulting to "home" with no list.
     */
    var selection by mutableStateOf(Selection(saved["screen"] ?: "home", saved["list"]))
        private set
    var snapshot by mutableStateOf<Snapshot?>(null)
        private set
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var search by mutableStateOf(saved["search"] ?: "")
        private set
    var showCompleted by mutableStateOf(saved["completed"] ?: false)
        private set

    init {
        refresh()
        viewModelScope.launch {
            // Reloads only when the change counter moves; the first collected value matches it, so
            // collection alone causes no extra refresh.
            var changes = sync.state.value.changed
            sync.state.collect { current ->
                syncState = current
                if (current.changed != changes) {
                    changes = current.changed
                    refresh()
                }
            }
        }
    }

    val reminderApplication: Application get() = getApplication()

    suspend fun workspace(account: String): JSONObject = withContext(Dispatchers.IO) {
        repository.execute(command("workspace", "account" to account))
    }

    fun reloadAccounts() = viewModelScope.launch { sync.reloadAccounts() }

    fun syncNow() = viewModelScope.launch {
        sync.synchronise(SyncReason.Manual)
        refresh()
    }

    fun cancelSync() = sync.cancel()

    fun connectAccount(
        name: String,
        email: String,
        endpoint: String,
        username: String,
        password: String,
        success: () -> Unit
    ) {
        // Ignores the request while a connect is running or a sync is active.
        if (accountBusy || syncState.active) return
        accountBusy = true
        connectJob = viewModelScope.launch {
            val token = password.toByteArray()
            try {
                sync.connect(name.trim(), email.trim(), endpoint.trim(), username.trim(), token)
                if (schedulingEnabled) SyncScheduler.reconcile(getApplication(), sync.state.value.accounts)
                success()
                // Starts a separate coroutine, so the connect attempt does not wait for the sync.
                syncNow()
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                error = failure.message ?: "Account could not connect"
            } finally {
                // Wipe the password bytes once the attempt ends
                token.fill(0)
                accountBusy = false
            }
        }
    }

    fun cancelConnect() {
        sync.cancel()
        connectJob?.cancel()
    }

    fun configureAccount(account: SyncAccount, enabled: Boolean, automatic: Boolean) = viewModelScope.launch {
        try {
            sync.configure(account, enabled, automatic)
            if (schedulingEnabled) SyncScheduler.reconcile(getApplication(), sync.state.value.accounts)
        } catch (failure: Exception) {
            error = failure.message
        }
    }

    /**
     * Each call first tears down any earlier loop and callback, so repeated calls never stack
     * them; passing false only tears down.
     */
    fun onActive(active: Boolean) {
        foregroundJob?.cancel()
        val connectivity = getApplication<Application>().getSystemService(ConnectivityManager::class.java)
        // Any exception from unregistering is ignored.
        networkCallback?.let { runCatching { connectivity.unregisterNetworkCallback(it) } }
        networkCallback = null
        if (!active) return
        schedulingEnabled = true
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Each time a default network becomes available, a foreground sync runs once the
                // first read is done.
                viewModelScope.launch { initialRead.await(); sync.synchronise(SyncReason.Foreground) }
            }
        }
        connectivity.registerDefaultNetworkCallback(callback)
        networkCallback = callback
        foregroundJob = viewModelScope.launch {
            initialRead.await()
            try {
                sync.reloadAccounts()
                SyncScheduler.reconcile(getApplication(), sync.state.value.accounts)
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                error = failure.message ?: "Account storage is unavailable"
            }
            // Repeats a foreground sync every 60 seconds until the job is cancelled by onActive or
            // onCleared.
            while (true) {
                sync.synchronise(SyncReason.Foreground)
                delay(60_000L)
            }
        }
    }

    override fun onCleared() {
        foregroundJob?.cancel()
        networkCallback?.let {
            runCatching { getApplication<Application>().getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it) }
        }
        super.onCleared()
    }

    /**
     * Clears the old snapshot and search so data from the previous screen is not shown, and
     * cancels any pending debounced search.
     */
    fun select(screen: String, list: String? = null) {
        searchJob?.cancel()
        selection = Selection(screen, list)
        snapshot = null
        saved["screen"] = screen
        saved["list"] = list
        search = ""
        saved["search"] = ""
        refresh()
    }

    fun search(value: String) {
        search = value
        saved["search"] = value
        searchJob?.cancel()
        // Debounces typing: each keystroke cancels the earlier timer, so after "a", "ab" and "abc"
        // in quick succession only one refresh runs, 180 ms after the last key.
        searchJob = viewModelScope.launch { delay(180); refresh() }
    }

    fun toggleCompleted() {
        val list = snapshot?.lists?.firstOrNull { it.id == selection.list }
        if (list != null) {
            mutate(command("set_list_options", "list" to list.id, "sort" to list.sort, "show_completed" to !list.showCompleted))
            return
        }
        showCompleted = !showCompleted
        saved["completed"] = showCompleted
        refresh()
    }

    suspend fun detail(uuid: String): JSONObject = withContext(Dispatchers.IO) {
        repository.execute(command("detail", "uuid" to uuid))
    }

    fun clearError() { error = null }

    fun deleteTask(list: String, uuid: String) = mutate(command("trash", "list" to list, "uuid" to uuid))

    suspend fun webDestinations(): List<PageDestination> = withContext(Dispatchers.IO) {
        repository.execute(command("web_destinations")).getJSONArray("destinations").objects()
            .map { PageDestination(it.getString("id"), it.getString("label")) }
    }

    fun refresh() = run()

    /**
     * Applies the command, then reloads the snapshot; finished runs even when the command fails.
     */
    fun mutate(command: JSONObject, onFinished: () -> Unit = {}, success: (JSONObject) -> Unit = {}) =
        run(command, success, onFinished)

    private fun run(change: JSONObject? = null, success: (JSONObject) -> Unit = {}, finished: () -> Unit = {}) {
        // The values captured here are compared after loading to discard results for a view the
        // user has already left.
        val screen = selection
        val query = search
        val completed = showCompleted
        val request = command(
            "snapshot",
            "view" to if (screen.screen == "home" && query.isNotEmpty()) "all" else screen.screen,
            "list" to screen.list,
            "search" to search,
            "show_completed" to if (screen.list == null) showCompleted else null,
            "zone" to ZoneId.systemDefault().id
        )
        readJob?.cancel()
        val current = viewModelScope.launch {
            // Serialises all commands and reads, so mutations apply in call order.
            mutex.withLock {
                var synchronising = false
                try {
                    if (change != null) busy = true
                    change?.let { accepted ->
                        val response = withContext(Dispatchers.IO) { repository.execute(accepted) }
                        synchronising = true
                        success(response)
                        // Debounces uploads: several changes within 1.5 s lead to one Change sync,
                        // 1.5 s after the last change.
                        uploadJob?.cancel()
                        uploadJob = viewModelScope.launch {
                            delay(1_500)
                            // Launched as its own job, so a later cancel of uploadJob cannot stop
                            // a sync that has already started.
                            viewModelScope.launch { sync.synchronise(SyncReason.Change) }
                        }
                    }
                    val fresh = withContext(Dispatchers.IO) { Snapshot(repository.execute(request)) }
                    // Drop the result if the user moved on while it was loading
                    if (this@TasksModel.selection == screen && this@TasksModel.search == query && this@TasksModel.showCompleted == completed) {
                        snapshot = fresh
                        // Completing is idempotent, so only the first snapshot releases the
                        // waiters.
                        initialRead.complete(Unit)
                        fresh.lists.firstOrNull { it.id == this@TasksModel.selection.list }?.let { showCompleted = it.showCompleted }
                    }
                } catch (failure: CancellationException) {
                    throw failure
                } catch (failure: Exception) {
                    // Also completed on failure, so the foreground work never waits forever on a
                    // broken store.
                    initialRead.complete(Unit)
                    val detail = failure.message ?: "Tasks storage could not complete this operation"
                    error = if (synchronising) "Your change was saved. Reload the list to refresh it. $detail" else detail
                } finally {
                    // Runs on success, failure and cancellation alike, so busy cannot stay stuck
                    // on.
                    if (change != null) busy = false
                    finished()
                }
            }
        }
        if (change == null) readJob = current
    }
}
