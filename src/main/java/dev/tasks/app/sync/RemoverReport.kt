/*
 * Holds outcome flags and string lists, each defaulting to false or empty, so a report need set
 * only the fields that apply.
 */
package dev.tasks.app.sync

data class RemoverReport(
    val pushed: Boolean = false,
    val rotated: Boolean = false,
    val revoked: List<String> = emptyList(),
    val failed: List<String> = emptyList(),
    val revokedSelf: Boolean = false,
    val prompt: Boolean = false,
    val refused: List<String> = emptyList(),
    val held: List<String> = emptyList(),
)
