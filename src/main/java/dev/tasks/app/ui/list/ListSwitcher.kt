/*
 * Shows the current list's title as a tappable header that opens a dropdown for switching the list
 * view. Tapping the header row sets local `expanded` state. The menu then offers "All lists", one
 * entry per summary in `lists`, "New list…", and an optional join entry. Every entry closes the
 * menu before calling its callback. `switcherTitle` is a separate helper that works out a title
 * string from a view and the known summaries.
 */
package dev.tasks.app.ui.list

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.tasks.app.ui.ListSummary
import dev.tasks.app.ui.ListView
import dev.tasks.app.ui.theme.TasksTheme
import dev.tasks.app.ui.theme.TasksType
import dev.tasks.app.ui.theme.focusRing

/**
 * The list-context control: the current view's title plus a tap target that
 * opens a dropdown of "All lists" and each collection, where you pick one
 * or create a new list.
 */
@Composable
fun ListSwitcher(
    title: String,
    view: ListView,
    lists: List<ListSummary>,
    onSelect: (ListView) -> Unit,
    onNewList: () -> Unit,
    modifier: Modifier = Modifier,
    onJoinWithLink: (() -> Unit)? = null,
) {
    // Remembered across recompositions. Only a click on the header row opens the menu, and either
    // a dismiss request or any item click closes it.
    var expanded by remember { mutableStateOf(false) }

    Box(modifier = modifier) {
        // The row is the single tap target. Its minimum height is 44dp, and its content
        // description includes `title`, so screen readers announce which list is current.
        Row(
            modifier =
                Modifier
                    .heightIn(min = 44.dp)
                    .focusRing()
                    .testTag("switcher")
                    .semantics { contentDescription = "Switch list, current: $title" }
                    .clickable(role = Role.Button) { expanded = true },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // `weight(1f)` gives the title all the width left after the arrow, so a long title is
            // cut with an ellipsis instead of crowding out the arrow.
            Text(
                text = title,
                style = TasksType.title,
                color = TasksTheme.colors.ink,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The arrow is decorative, and clearing its semantics keeps it from being read as a
            // separate node.
            Text(
                text = "▾",
                style = TasksType.body,
                color = TasksTheme.colors.muted,
                modifier = Modifier.clearAndSetSemantics {},
            )
        }

        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // Fixed order: "All lists" first, then the summaries in the order given, then "New
            // list…", then the optional join entry.
            SwitcherItem(label = "All lists", current = view == ListView.All, tag = "switcher-all") {
                expanded = false
                onSelect(ListView.All)
            }
            // An entry is bold only when `view` equals a newly built `ListView.One` for that id,
            // so highlighting depends on how `ListView` defines equality.
            lists.forEach { list ->
                SwitcherItem(
                    label = list.displayName,
                    current = view == ListView.One(list.id),
                    tag = "switcher-list-${list.id}",
                ) {
                    expanded = false
                    onSelect(ListView.One(list.id))
                }
            }
            SwitcherItem(label = "New list…", current = false, tag = "switcher-new") {
                expanded = false
                onNewList()
            }
            // The join entry is left out entirely when no handler is passed.
            if (onJoinWithLink != null) {
                SwitcherItem(label = "Join with a link", current = false, tag = "switcher-join") {
                    expanded = false
                    onJoinWithLink()
                }
            }
        }
    }
}

@Composable
private fun SwitcherItem(
    label: String,
    current: Boolean,
    tag: String,
    onClick: () -> Unit,
) {
    // A `null` font weight for non-current entries leaves the weight from `TasksType.body` in
    // effect.
    DropdownMenuItem(
        text = {
            Text(
                label,
                color = TasksTheme.colors.ink,
                fontWeight = if (current) FontWeight.Bold else null,
                style = TasksType.body,
            )
        },
        onClick = onClick,
        modifier = Modifier.testTag(tag),
    )
}

/**
 * For a `One` view, returns the name of the first summary whose id matches. If no summary matches,
 * for example when `lists` is empty, it returns a fixed fallback string.
 */
fun switcherTitle(
    view: ListView,
    lists: List<ListSummary>,
): String =
    when (view) {
        ListView.All -> "All lists"
        is ListView.One -> lists.firstOrNull { it.id == view.listId }?.displayName ?: "Kromba"
    }
