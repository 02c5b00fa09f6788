package dev.tasks.app.data

/**
 * The view a list should open on: the default ([All]), or one list ([One]).
 */
sealed interface StartView {
    data object All : StartView

    /**
     * Names the single list to open on by its id.
     */
    data class One(val listId: String) : StartView
}
