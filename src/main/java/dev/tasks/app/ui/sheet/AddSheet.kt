/*
 * Collects a new task: its title, due date, category and assignee. These are held in saveable
 * state keyed on listId, so switching lists starts them over. add() is the only submit path and is
 * shared by the keyboard's Done and the Add button. It refuses blank titles and a second submit
 * while adding is set, calls onAdd in the composition scope and closes the sheet only when onAdd
 * returns true. The due row compares the saved string with the DuePresets for today; any other
 * non-empty value counts as a picked date. That date shows on the last chip and is set through the
 * picker drawn after the sheet.
 */
package dev.tasks.app.ui.sheet

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import dev.tasks.app.ui.AddDefaults
import dev.tasks.app.ui.ListSummary
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType
import dev.tasks.app.ui.theme.categoryInk
import java.time.LocalDate
import kotlinx.coroutines.launch

/**
 * The "Add task" sheet: the title, then due, category and assignee chips laid out like the edit
 * sheet's, and Add. [lists] is given in the All view: it offers the lists to add to, and
 * [onSwitchList] reopens the sheet on the chosen one. [onAdd] gets the title, due date
 * ("" for none), assignee and category; the sheet closes when it returns true and stays open
 * when the title was refused.
 */
@Composable
fun AddSheet(
    categoryId: String?,
    defaults: AddDefaults,
    today: LocalDate,
    lists: List<ListSummary>?,
    listId: String,
    onSwitchList: (String) -> Unit,
    onAdd: suspend (title: String, due: String?, assignee: String?, categoryId: String?) -> Boolean,
    onDismiss: () -> Unit,
) {
    val colors = TasksTheme.colors
    val scope = rememberCoroutineScope()
    // One FocusRequester for the sheet's whole life, attached to the title field below.
    val titleFocus = remember { FocusRequester() }
    // Keyed on the list, so switching lists starts from that list's defaults.
    val title = rememberSaveable(listId) { mutableStateOf("") }
    // due is a date string in which "" means no date; it starts from the list's defaults.
    val due = rememberSaveable(listId) { mutableStateOf(defaults.due) }
    // The category starts from the categoryId parameter, not from defaults.
    val category = rememberSaveable(listId) { mutableStateOf(categoryId) }
    // A null assignee means "Anyone".
    val assignee = rememberSaveable(listId) { mutableStateOf<String?>(null) }
    // Not keyed on listId, so an open date picker stays open across a list switch and, being
    // saveable, across recreation.
    val picker = rememberSaveable { mutableStateOf(false) }
    // The in-flight flag uses plain remember and is not saved.
    val adding = remember { mutableStateOf(false) }
    // Focus goes to the title on first show and again on every list switch. The effect runs after
    // composition, so the focusRequester is already attached.
    LaunchedEffect(listId) { titleFocus.requestFocus() }

    fun add() {
        // A whitespace-only title never reaches onAdd; a title that is accepted is passed as
        // typed, without trimming.
        if (title.value.isBlank() || adding.value) return
        adding.value = true
        scope.launch {
            try {
                // Only true closes the sheet; false leaves every field as typed so the title can
                // be fixed.
                if (onAdd(title.value, due.value, assignee.value, category.value)) onDismiss()
            } finally {
                // finally clears the flag even when onAdd throws, so the Add button comes back.
                adding.value = false
            }
        }
    }

    Sheet(onDismiss = onDismiss, title = "Add task") {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The List row shows only in the All view, where lists is not null, and only with two
            // or more lists, since a single list gives nothing to switch to.
            if (lists != null && lists.size > 1) {
                GridRow("List") {
                    for (list in lists) {
                        GridChip(list.displayName, list.id == listId, colors.accent) {
                            // Tapping the current list does nothing. Another list goes to
                            // onSwitchList, and the new listId resets the keyed state.
                            if (list.id != listId) onSwitchList(list.id)
                        }
                    }
                }
            }
            // The Done key submits through add(), under the same guards as the button.
            BasicTextField(
                value = title.value,
                onValueChange = { title.value = it },
                modifier = Modifier.fillMaxWidth().focusRequester(titleFocus).testTag("add-title"),
                textStyle = TasksType.body.copy(color = colors.ink),
                singleLine = true,
                cursorBrush = SolidColor(colors.accent),
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Sentences,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { add() }),
                decorationBox = { inner ->
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 38.dp)
                            .border(BorderStroke(1.dp, colors.border), RoundedCornerShape(8.dp))
                            .padding(horizontal = 12.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // The placeholder is drawn under the text and goes away at the first
                        // character.
                        if (title.value.isEmpty()) Text("New task", color = colors.faint, style = TasksType.body)
                        inner()
                    }
                },
            )
            GridRow("Due") {
                // The presets are worked out again from today on each recomposition.
                val p = DuePresets(today)
                val saved = due.value
                // A date counts as picked only if it is not empty and matches none of the four
                // presets. For example, a date picked in the picker that equals the in-7 preset
                // lights "In 7 days", not the picked chip.
                val picked = saved.isNotEmpty() && listOf(p.today, p.tomorrow, p.in7, p.in30).none { it == saved }
                GridChip("Today", saved == p.today, colors.accent) { due.value = p.today }
                GridChip("Tomorrow", saved == p.tomorrow, colors.accent) { due.value = p.tomorrow }
                GridChip("In 7 days", saved == p.in7, colors.accent) { due.value = p.in7 }
                GridChip("In 30 days", saved == p.in30, colors.accent) { due.value = p.in30 }
                // The empty string is the "No date" value that is handed to onAdd.
                GridChip("No date", saved == "", colors.accent) { due.value = "" }
                // Once a date is picked, this chip shows it through pillDate in place of "Pick a
                // date"; tapping it opens the picker again.
                GridChip(if (picked) pillDate(saved, today) else "Pick a date", picked, colors.accent) {
                    picker.value = true
                }
            }
            // With no categories the row is hidden, but category still holds whatever categoryId
            // gave.
            if (defaults.categories.isNotEmpty()) {
                GridRow("Category") {
                    for (info in defaults.categories) {
                        // Each chip is tinted with its category's colour. A tap sets that
                        // category, and no chip clears it.
                        GridChip(info.name, info.id == category.value, categoryInk(info.color)) {
                            category.value = info.id
                        }
                    }
                }
            }
            GridRow("Assignee") {
                GridChip("Anyone", assignee.value == null, colors.accent) { assignee.value = null }
                // Only active members are offered; "Anyone" sends a null assignee.
                for (member in defaults.members.filter { it.active }) {
                    GridChip(memberLabel(member), member.memberId == assignee.value, colors.accent) {
                        assignee.value = member.memberId
                    }
                }
            }
            // enabled mirrors the guard in add(), so the button greys out while the title is blank
            // or a submit is running.
            SheetButton(
                label = "Add",
                testTag = "add-submit",
                enabled = title.value.isNotBlank() && !adding.value,
                onClick = { add() },
            )
        }
    }
    // The picker is drawn outside the Sheet. onPicked writes due, and the trailing lambda closes
    // the picker.
    if (picker.value) {
        DatePickerFor(due.value, today, onPicked = { due.value = it }) { picker.value = false }
    }
}
