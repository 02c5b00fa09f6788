/*
 * Passes the pending member's id to remove; throws unless pending is Confirm.Remove.
 */
package dev.tasks.app.ui.settings

suspend fun runRemove(
    remove: suspend (String) -> Result<Unit>,
    pending: Confirm,
): Result<Unit> = remove((pending as Confirm.Remove).member.memberId)
