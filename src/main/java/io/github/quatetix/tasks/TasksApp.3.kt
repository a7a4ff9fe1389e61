package io.github.quatetix.tasks

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable

@Composable
private fun TasksAppBody(
    showHome: Boolean,
    model: TasksModel,
    snapshot: Snapshot?,
    list: TaskList?,
    title: String,
    selectedState: MutableState<String>
) {
    // Any search text overrides showHome and shows the list body titled "Search".
    if (showHome && model.search.length == 0) {
        HomeLists(snapshot, model, model::openList)
    } else {
        val bodyTitle = if (model.search.length > 0) "Search" else title
        TaskListBody(snapshot, list, bodyTitle, model) {
            // Clears the previous error before the selection changes.
            model.clearError()
            tasksAppLambda29(selectedState, it)
        }
    }
}

@Composable
private fun CreateDialog(
    kind: String,
    snapshot: Snapshot?,
    list: TaskList?,
    model: TasksModel,
    close: () -> Unit
) {
    // Keyed on kind, so switching kind clears the name, while color and icon keep their values
    // across kinds.
    val nameState = rememberSaveable(kind) {
        mutableStateOf("")
    }
    val colorState = rememberSaveable {
        mutableStateOf("blue")
    }
    val iconState = rememberSaveable {
        mutableStateOf("view-list-symbolic")
    }
    val accounts = model.syncState.accounts
    val workspaceAccounts = accounts.filter {
        !it.workspaceUrl.isBlank()
    }
    // Defaults to the first account with a non-blank workspace URL, or null when there is none.
    val accountState = rememberSaveable(kind) {
        mutableStateOf(workspaceAccounts.firstOrNull()?.id)
    }
    val optionalState = rememberSaveable {
        mutableStateOf<String?>(null)
    }
    // Preselect the given list, else the snapshot's default list, else the inbox.
    val listIdState = rememberSaveable(kind, list?.id) {
        mutableStateOf(list?.id ?: (snapshot?.json ?: return@rememberSaveable mutableStateOf("inbox"))?.let { obj ->
            optional(obj, "default_list")
        } ?: "inbox")
    }
    // Null when the chosen id matches no list in the snapshot.
    val selectedList = snapshot?.lists?.firstOrNull {
        it.id == createDialogText17(listIdState)
    }
    // Plain remember, not saveable, so the dropdown starts collapsed again after the state is
    // restored.
    val expandedState = remember {
        mutableStateOf(false)
    }
    val sections = snapshot?.sections?.filter {
        it.list == createDialogText17(listIdState)
    } ?: emptyList()
    // Keyed on the current list id, so picking another list resets the section to that list's
    // first section, or null when it has none.
    val sectionIdState = rememberSaveable(kind, createDialogText17(listIdState)) {
        mutableStateOf(sections.firstOrNull()?.id)
    }
    AlertDialog(onDismissRequest = {
        if (!model.busy) {
            close()
        }
    }, confirmButton = {
        CreateDialogLambda28(
            model = model,
            s = kind,
            state2 = nameState,
            state5 = accountState,
            list = list,
            state7 = listIdState,
            state9 = sectionIdState,
            state6 = optionalState,
            state3 = colorState,
            state4 = iconState,
            function = close
        )
    }, dismissButton = { createDialogLambda29(close, model) }, title = {
        Text("New " + kind)
    }, text = {
        CreateDialogLambda31(
            state2 = nameState,
            s = kind,
            list2 = selectedList,
            list3 = sections,
            list1 = workspaceAccounts,
            snapshot = snapshot,
            model = model,
            state8 = expandedState,
            state7 = listIdState,
            state9 = sectionIdState,
            state5 = accountState,
            state3 = colorState,
            state4 = iconState,
            state6 = optionalState
        )
    })
}

private fun createDialogText1(
    state: MutableState<String>
): String {
    return state.value
}

private fun createDialogText4(
    state: MutableState<String>
): String {
    return state.value
}

private fun createDialogText7(
    state: MutableState<String>
): String {
    return state.value
}

private fun createDialogText11(
    state: MutableState<String>
): String {
    return state.value
}

private fun createDialogText14(
    state: MutableState<String>
): String {
    return state.value
}

private fun createDialogText17(
    state: MutableState<String>
): String {
    return state.value
}

private fun createDialogFlag21(
    state: MutableState<Boolean>
): Boolean {
    return state.value
}

private fun setCreateDialogFlag22(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun createDialogText25(
    state: MutableState<String>
): String {
    return state.value
}
