package dev.tasks.app.ui.sheet

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import dev.tasks.app.ui.AssigneePick

import uniffi.tasks_core.Repeat
import uniffi.tasks_core.TaskEdit

// Builds the TaskEdit and the assignee pick from the sheet's fields and hands
// both to the save handler.
suspend fun saveEdit(
  onSave: suspend (TaskEdit, AssigneePick?) -> Boolean,
  title: MutableState<TextFieldValue>,
  pickedDue: MutableState<String?>,
  category: MutableState<String>,
  note: MutableState<String>,
  originalNote: String,
  pickedRepeat: MutableState<Repeat?>,
  assigneePicked: MutableState<Boolean>,
  pickedAssignee: MutableState<String?>,
) {
  // Both values are built before onSave runs, so the handler gets the fields as they stood when
  // save was called, not later edits.
  val edit = buildEdit(title, pickedDue, category, note, originalNote, pickedRepeat)
  val pick = buildPick(assigneePicked, pickedAssignee)
  onSave(edit, pick)
}
