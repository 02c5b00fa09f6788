/*
 * Builds the text shown when a task list has nothing to display, and draws it as centered Compose
 * text. emptyMessage picks the wording from the picked day or the active filter. EmptyState passes
 * its arguments through to emptyMessage and lays out the result, while EmptyMessage draws text
 * supplied by the caller with the same padding and alignment.
 */
package dev.tasks.app.ui.list

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType

import java.time.LocalDate

import uniffi.tasks_core.DateRange
import uniffi.tasks_core.ListFilter

/**
 * Blank-list messages.
 *
 * [emptyMessage] is pure and returns a (headline, optional caption) pair for the given filter
 * or picked day. [EmptyMessage] shows a single centered line; [EmptyState] shows the headline
 * from [emptyMessage] with its optional caption below.
 */
fun emptyMessage(filter: ListFilter, pickedDay: LocalDate? = null, today: LocalDate? = null): Pair<String, String?> =
    when {
        // Branches are tried top to bottom and the first match wins, so a picked day overrides
        // every filter, and overdueOnly beats range; for example, overdueOnly with range WEEK
        // yields "Nothing overdue".
        pickedDay != null -> "Nothing due ${pickedDayText(pickedDay, today)}" to null
        filter.overdueOnly -> "Nothing overdue" to null
        filter.range == DateRange.TODAY -> "Nothing due today" to null
        filter.range == DateRange.WEEK -> "Nothing due in the next 7 days" to null
        filter.range == DateRange.MONTH -> "Nothing due in the next 30 days" to null
        // mine is reached only when no day, overdue flag or listed range matched, so mine with
        // range TODAY still reads "Nothing due today".
        filter.mine -> "Nothing assigned to you" to null
        else -> "No tasks" to "Tap + to add your first one."
    }

@Composable
fun EmptyMessage(text: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text = text, color = TasksTheme.colors.ink, textAlign = TextAlign.Center, style = TasksType.body)
    }
}

/** Headline with an optional muted caption. */
@Composable
fun EmptyState(
    filter: ListFilter,
    modifier: Modifier = Modifier,
    pickedDay: LocalDate? = null,
    today: LocalDate? = null,
) {
    // The caption is null in every branch except the final fallback.
    val (title, caption) = emptyMessage(filter, pickedDay, today)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 48.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text = title, color = TasksTheme.colors.ink, textAlign = TextAlign.Center, style = TasksType.body)
        // The caption is drawn only when it is non-null, so the 4.dp spacing matters only for the
        // fallback message.
        caption?.let { Text(text = it, color = TasksTheme.colors.muted, textAlign = TextAlign.Center, style = TasksType.body) }
    }
}
