package dev.tasks.app.ui.list

/**
 * One date choice: a [label], a [tag] and the [due] value it sets.
 */
data class DateChoice(val label: String, val tag: String, val due: String)
