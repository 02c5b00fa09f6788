/*
 * Passes the pending member's id to transfer; throws unless pending is Confirm.Owner.
 */
package dev.tasks.app.ui.settings

suspend fun runTransfer(
    transfer: suspend (String) -> Result<Unit>,
    pending: Confirm,
): Result<Unit> = transfer((pending as Confirm.Owner).member.memberId)
