/*
 * Pairing states. ShowCode carries the code, and Failed carries a PairError.
 */
package dev.tasks.app.sync

sealed interface PairProgress {
    data class ShowCode(val code: String) : PairProgress
    data object Waiting : PairProgress
    data object Paired : PairProgress
    data class Failed(val error: PairError) : PairProgress
}
