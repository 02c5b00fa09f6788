package dev.tasks.app.ui

/**
 * What the home screen is browsing: one list, or all lists.
 */
sealed interface ListView {
    /**
     * All lists at once, so it carries no list id.
     */
    data object All : ListView
    data class One(val listId: String) : ListView
}
