/*
 * Snackbar content as a sealed set of kinds, so a when over them can be exhaustive; each kind has
 * display text.
 */
package dev.tasks.app.ui

sealed interface SnackbarMessage {
    val text: String
    data class Info(override val text: String) : SnackbarMessage

    /** Error message, without an undo action. */
    data class Error(override val text: String) : SnackbarMessage
    /**
     * Also carries the UndoAction that reverses the change.
     */
    data class Undoable(
        override val text: String,
        val inverse: UndoAction,
    ) : SnackbarMessage

    data class PairRequest(override val text: String) : SnackbarMessage
}
