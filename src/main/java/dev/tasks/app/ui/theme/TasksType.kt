package dev.tasks.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle

/**
 * Type styles derived from the base tokens and scaled by [LocalTextScale], so
 * text-size selection stays consistent with [dev.tasks.app.ui.theme.tasksTypography].
 */
object TasksType {
    /** Default task list rows. */
    val body: TextStyle
        /**
         * A getter rather than a stored value, so each read picks up the LocalTextScale provided
         * at that point in the composition.
         */
        @Composable get() = BaseType.body.scaled(LocalTextScale.current)

    /** Header labels (row headers, column headers, chrome text). */
    val headerLabel: TextStyle
        @Composable get() = BaseType.headerLabel.scaled(LocalTextScale.current)

    /** Dates. */
    val date: TextStyle
        @Composable get() = BaseType.date.scaled(LocalTextScale.current)

    /** Titles. */
    val title: TextStyle
        @Composable get() = BaseType.title.scaled(LocalTextScale.current)
}
