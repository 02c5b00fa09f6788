/*
 * Three outcomes of an erase; only Members carries a value, its count.
 */
package dev.tasks.app.sync

sealed interface EraseResult {
    data object Erased : EraseResult
    data class Members(val count: Int) : EraseResult
    data object Vault : EraseResult
}
