/*
 * Closed set of rotation outcomes: done, not bound, offline, refused or deleting.
 */
package dev.tasks.app.sync

sealed interface RotateResult {
    data object Done : RotateResult

    data object NotBound : RotateResult

    data object Offline : RotateResult

    data object Refused : RotateResult

    data object Deleting : RotateResult
}
