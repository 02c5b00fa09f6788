package dev.tasks.app.ui.settings

import androidx.compose.runtime.MutableState

/** Reports that [what] (delete, restore, leave) didn't go through for a list, as the lists section does. */
internal fun markFailed(problem: MutableState<String?>, what: String) {
    problem.value = "Couldn't $what the list"
}
