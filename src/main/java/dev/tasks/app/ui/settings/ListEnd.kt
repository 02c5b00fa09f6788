package dev.tasks.app.ui.settings

/** What a swipe on a list row offers (see [ListRowUi]). */
enum class ListEnd {
    /** Offer to delete the list. */
    DELETE,

    /** Offer to leave the list. */
    LEAVE,

    /** Nothing is offered. */
    NONE,
}
