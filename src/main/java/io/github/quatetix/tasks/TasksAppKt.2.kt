package io.github.quatetix.tasks

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
private fun tasksAppContent(
    model: TasksModel,
    showSyncStatus: MutableState<Boolean>,
    isSearchVisible: MutableState<Boolean>,
    snapshot: Snapshot?,
    screenHolder: SaveableStateHolder,
    wide: Boolean,
    selectedList: TaskList?,
    title: String,
    contentState: MutableState<Boolean>,
    padding: PaddingValues,
) {
    // Consuming the padding's insets before imePadding keeps the keyboard inset from being added
    // on top of the bars' insets already applied.
    Column(
        Modifier
            .fillMaxSize()
            .padding(padding)
            .consumeWindowInsets(padding)
            .imePadding(),
    ) {
        TaskSyncStatus(
            state = model.syncState,
            busy = model.busy,
            onSync = remember(model) { { model.syncNow() } },
            onClick = { showSyncStatus.value = true },
        )
        if (isSearchVisible.value) {
            val searchQuery = model.search
            // remember(model) keeps one lambda per model, so the text field is not handed a new
            // callback on each recomposition.
            val onSearchChange = remember(model) { { query: String -> model.search(query) } }
            OutlinedTextField(
                value = searchQuery,
                onValueChange = onSearchChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .testTag("search"),
                label = { Text("Search tasks") },
                singleLine = true,
            )
        }
        // weight(1f) gives the content whatever height is left after the sync status and the
        // optional search field.
        Box(Modifier.weight(1f).fillMaxWidth().testTag("tasks-content"), contentAlignment = Alignment.TopStart) {
            // Local copy lets the null check smart-cast to a non-null Snapshot.
            val currentSnapshot = snapshot
            if (currentSnapshot == null) {
                Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.TopStart) {
                    Text("Opening Tasks…")
                }
            } else {
                // Saved state is kept apart for each screen and list.
                screenHolder.SaveableStateProvider("${model.selection.screen}:${model.selection.list.orEmpty()}") {
                    MainScaffold(
                        wide = wide,
                        model = model,
                        snapshot = currentSnapshot,
                        list = selectedList,
                        title = title,
                        state = contentState,
                    )
                }
            }
        }
    }
}

/**
 * Each menu action closes the menu before acting.
 */
private fun tasksAppSetListPinned(
    model: TasksModel,
    list: TaskList,
    snapshot: Snapshot,
    menuExpanded: MutableState<Boolean>,
) {
    menuExpanded.value = false
    // Sends the opposite of the pinned state in the given snapshot.
    model.mutate(command("set_pinned", "list" to list.id, "pinned" to !snapshot.pinned(list)))
}

private fun tasksAppToggleCompleted(
    model: TasksModel,
    menuExpanded: MutableState<Boolean>,
) {
    menuExpanded.value = false
    model.toggleCompleted()
}

private fun tasksAppRefresh(
    model: TasksModel,
    menuExpanded: MutableState<Boolean>,
) {
    menuExpanded.value = false
    model.refresh()
}

private fun tasksAppSyncNow(
    model: TasksModel,
    menuExpanded: MutableState<Boolean>,
) {
    menuExpanded.value = false
    model.syncNow()
}

private fun tasksAppShowSyncStatus(
    model: TasksModel,
    menuExpanded: MutableState<Boolean>,
    showSyncStatus: MutableState<Boolean>,
) {
    menuExpanded.value = false
    // The error is cleared before the status view opens.
    model.clearError()
    showSyncStatus.value = true
}

private fun tasksAppOpenTrash(
    model: TasksModel,
    menuExpanded: MutableState<Boolean>,
) {
    menuExpanded.value = false
    model.select("trash")
}

private fun tasksAppToggleSearch(
    model: TasksModel,
    searchVisible: MutableState<Boolean>,
) {
    // Hiding the field also resets the query to empty, so no query stays applied while it is
    // hidden; showing it again starts blank.
    val nextVisible = !searchVisible.value
    searchVisible.value = nextVisible
    if (!nextVisible) {
        model.search("")
    }
}
