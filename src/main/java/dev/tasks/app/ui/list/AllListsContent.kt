package dev.tasks.app.ui.list

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.tasks.app.ui.ListSection
import dev.tasks.app.ui.TasksState
import dev.tasks.app.ui.TasksViewModel
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType
import dev.tasks.app.ui.theme.categoryInk
import java.time.LocalDate
import uniffi.tasks_core.DateRange
import uniffi.tasks_core.ListFilter

/**
 * Empty-state text for the all-lists view. The plain "today" view gets its own
 * cross-list wording; everything else uses the shared [emptyMessage] text.
 */
fun allListsEmptyMessage(
    filter: ListFilter,
    pickedDay: LocalDate? = null,
    today: LocalDate? = null,
): String {
    // Once a day is picked, the shared per-day wording applies, even if the range is TODAY.
    if (pickedDay == null && filter.range == DateRange.TODAY && !filter.overdueOnly) {
        return "Nothing due today across your lists"
    }
    return emptyMessage(filter, pickedDay, today).first
}

/**
 * Renders the given lists' task sections in one [LazyColumn]. Each list gets a
 * sticky header (name · open count · + add), followed by that list's sections.
 * The `+` is left out for lists in `removedLists`.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AllListsContent(
    sections: List<ListSection>,
    state: TasksState,
    viewModel: TasksViewModel,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 88.dp),
    ) {
        // Show the empty message only when no list has any section.
        if (sections.all { it.list.sections.isEmpty() }) {
            // Also shown when sections itself is empty, because all() is true for an empty list.
            item(key = "empty") { EmptyMessage(allListsEmptyMessage(state.filter, state.pickedDay, state.today), Modifier.testTag("all-lists-empty")) }
        }
        // Per-list: a sticky banner with the name + open count, then that list's
        // section headers + tasks. Lists stack in the `sections` order.
        for (entry in sections) {
            val listId = entry.listId
            // Lists in removedLists still render their tasks, but lose the add button and pass the
            // failed flag into taskItems.
            val failed = listId in state.removedLists
            stickyHeader(key = "list-header-$listId") {
                ListHeader(
                    name = entry.listName,
                    openCount = openCount(entry.list),
                    listId = listId,
                    onAdd = if (failed) null else ({ viewModel.openAdd(listId, null) }),
                )
            }
            // Task ids are matched only within this list, so an expanded task in another list with
            // the same id stays collapsed here.
            val expandedHere = state.expanded.filter { it.listId == listId }.mapTo(HashSet()) { it.id }
            // Only the list that owns the open subtask input gets its id; every other list gets
            // null.
            val subtasked = state.subtaskInput?.takeIf { it.listId == listId }?.id
            // The "$listId/" prefix keeps item keys unique across lists, since LazyColumn throws
            // on duplicate keys within one column.
            entry.list.sections.forEach { group ->
                taskItems(
                    "$listId/",
                    listId, group.rows,
                    categoryInk(group.category.color),
                    expandedHere,
                    subtasked,
                    viewModel,
                    failed,
                    state.pickedDay != null,
                )
            }
        }
    }
}

/**
 * The sticky list row: name at the leading edge, open count next to it, and the
 * add + affordance trailing when [onAdd] is given.
 */
@Composable
private fun ListHeader(
    name: String,
    openCount: Int,
    listId: String,
    onAdd: (() -> Unit)?,
) {
    val colors = TasksTheme.colors
    // The opaque ground background keeps rows that scroll beneath the sticky header from showing
    // through.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.ground)
            .padding(top = 10.dp)
            .testTag("list-header-$listId"),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = TasksTheme.rowHeight)
                .padding(start = 16.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The name takes the leftover width and ellipsizes, so the count beside it is
                // never pushed out.
                Text(
                    text = name,
                    style = TasksType.headerLabel,
                    color = colors.ink,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    text = openCount.toString(),
                    style = TasksType.body,
                    color = colors.muted,
                    maxLines = 1,
                    modifier = Modifier.padding(start = 8.dp),
                )
            }
            // The second argument gives the "+" a spoken label that names the list.
            if (onAdd != null) HeaderButton("+", "Add task to $name", onAdd)
        }
    }
}
