package io.github.quatetix.tasks

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

// Buttons of the create dialog, the callback that builds and sends the create command,
// and the setters behind the TasksApp and CreateDialog states.
private fun commitDialogColor(
  value: String,
  dialogColor: androidx.compose.runtime.MutableState<String>,
) {
  setDialogColor(dialogColor, value)
}

@Composable
private fun createDialogConfirm(
  model: TasksModel,
  type: String,
  dialogText: androidx.compose.runtime.MutableState<String>,
  dialogAccount: androidx.compose.runtime.MutableState<String>,
  list: TaskList?,
  dialogList: androidx.compose.runtime.MutableState<String>,
  dialogSection: androidx.compose.runtime.MutableState<String>,
  dialogFolder: androidx.compose.runtime.MutableState<String>,
  dialogColor: androidx.compose.runtime.MutableState<String>,
  dialogIcon: androidx.compose.runtime.MutableState<String>,
  onClose: () -> Unit,
) {
  // Whitespace-only text counts as blank, so it cannot be submitted. Create is also disabled while
  // the model is busy.
  val canCreate = !model.busy && dialogText.value.isNotBlank()
  // Keyed on the state holders, not their values, so typing does not rebuild the lambda. The
  // action reads each .value when clicked, so it always sends the current input.
  val action =
    remember(
      type,
      dialogText,
      dialogAccount,
      list,
      dialogList,
      dialogSection,
      dialogFolder,
      dialogColor,
      dialogIcon,
      model,
      onClose,
    ) {
      { createDialogAction(type, list, model, dialogText, dialogAccount, dialogList, dialogSection, dialogFolder, dialogColor, dialogIcon, onClose) }
    }
  TextButton(onClick = action, enabled = canCreate) { Text(stringResource(R.string.action_create)) }
}

/**
 * Each field is read from its state at call time.
 */
private fun createDialogAction(
  type: String,
  list: TaskList?,
  model: TasksModel,
  dialogText: androidx.compose.runtime.MutableState<String>,
  dialogAccount: androidx.compose.runtime.MutableState<String>,
  dialogList: androidx.compose.runtime.MutableState<String>,
  dialogSection: androidx.compose.runtime.MutableState<String>,
  dialogFolder: androidx.compose.runtime.MutableState<String>,
  dialogColor: androidx.compose.runtime.MutableState<String>,
  dialogIcon: androidx.compose.runtime.MutableState<String>,
  onClose: () -> Unit,
) {
  // Any type other than section, folder or reminder builds a create_list command. Each branch
  // sends only the fields its command uses.
  val command =
    when (type) {
      "section" ->
        command(
          "create_section",
          "name" to dialogText.value,
          "list" to list?.id,
        )
      "folder" ->
        command(
          "create_folder",
          "name" to dialogText.value,
          "account" to dialogAccount.value,
        )
      "reminder" ->
        command(
          "create",
          "title" to dialogText.value,
          "list" to dialogList.value,
          "section" to dialogSection.value,
        )
      else ->
        command(
          "create_list",
          "account" to dialogAccount.value,
          "name" to dialogText.value,
          "folder" to dialogFolder.value,
          "color" to dialogColor.value,
          "icon" to dialogIcon.value,
        )
    }
  // The dialog is not closed here directly. Closing happens in the mutate callback.
  model.mutate(command) { onClose() }
}

@Composable
private fun createDialogCancel(
  onClose: () -> Unit,
  model: TasksModel,
) {
  // Cancel is disabled while busy too, so the dialog cannot be dismissed while a command is
  // pending.
  TextButton(onClick = onClose, enabled = !model.busy) {
    Text(stringResource(R.string.action_cancel))
  }
}

private fun setTasksQuery(
  state: androidx.compose.runtime.MutableState<String>,
  value: String,
) {
  state.value = value
}

private fun setTasksFilter(
  state: androidx.compose.runtime.MutableState<String>,
  value: String,
) {
  state.value = value
}

private fun setSelectedTask(
  state: androidx.compose.runtime.MutableState<TaskItem?>,
  value: TaskItem?,
) {
  state.value = value
}

private fun setDialogIcon(
  state: androidx.compose.runtime.MutableState<String>,
  value: String,
) {
  state.value = value
}

private fun setDialogText(
  state: androidx.compose.runtime.MutableState<String>,
  value: String,
) {
  state.value = value
}

private fun setDialogColor(
  state: androidx.compose.runtime.MutableState<String>,
  value: String,
) {
  state.value = value
}

private fun setDialogAccount(
  state: androidx.compose.runtime.MutableState<String>,
  value: String,
) {
  state.value = value
}

private fun setDialogFolder(
  state: androidx.compose.runtime.MutableState<String>,
  value: String,
) {
  state.value = value
}

private fun setDialogList(
  state: androidx.compose.runtime.MutableState<String>,
  value: String,
) {
  state.value = value
}

private fun setDialogSection(
  state: androidx.compose.runtime.MutableState<String>,
  value: String,
) {
  state.value = value
}
