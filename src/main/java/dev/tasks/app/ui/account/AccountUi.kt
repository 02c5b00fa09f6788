package dev.tasks.app.ui.account

import dev.tasks.app.sync.ChangeEmailResult
import dev.tasks.app.sync.ChangePasswordResult
import dev.tasks.app.sync.CurrentProof
import dev.tasks.app.sync.TicketResult
import uniffi.tasks_core.RecoveryView

/**
 * What the Account screen needs from the host.
 *
 * The code and ticket closures that have defaults answer Offline unless the host supplies them.
 */
data class AccountUi(
    /** The signed-in email. */
    val email: String,
    val words: RecoveryView?,
    /** Email a verification code to this address. */
    val requestCode: suspend (String) -> Boolean,
    /** Redeem an address and its code for a ticket. */
    val ticket: suspend (String, String) -> TicketResult,
    val changeEmail: suspend (newEmail: String, code: String, ticket: String) -> ChangeEmailResult,
    /** Email a code to the current address. */
    val requestCurrentCode: suspend (String) -> ChangeEmailResult = { ChangeEmailResult.Offline },
    /** Redeem the current-address code for a ticket. */
    val currentTicket: suspend (fromEmail: String, currentCode: String) -> TicketResult =
        { _, _ -> TicketResult.Offline },
    /** Name the new password and prove the current one. */
    val changePassword: suspend (CurrentProof, password: String, ticket: String?) -> ChangePasswordResult,
    /** Email the credentials ticket code. */
    val requestCredentialsCode: suspend (String) -> ChangeEmailResult = { ChangeEmailResult.Offline },
    /** Redeem that code and the current password for a ticket. */
    val credentialsTicket: suspend (code: String, password: String) -> TicketResult =
        { _, _ -> TicketResult.Offline },
    val securing: Boolean = false,
    val onSecure: (() -> Unit)? = null,
    /** Re-prove the current words; false unless the host supplies a check. */
    val checkCurrent: suspend (CurrentProof) -> Boolean = { false },
    /** Stamp when the user read this set. */
    val wordsSeen: suspend (wordCount: UInt, fingerprint: String) -> Unit = { _, _ -> Unit },
    /** Delete the account; null where deletion is not offered. */
    val onDelete: (() -> Unit)? = null,
) {
    /**
     * Redeems the [code] sent to [newEmail] and moves the account there, with [currentTicket]
     * proving the current address. Without that proof a new current-address code is needed.
     */
    suspend fun confirmEmailChange(
        current: String,
        newEmail: String,
        code: String,
        currentTicket: String?,
    ): ChangeEmailResult {
        if (currentTicket == null || current.isEmpty()) return ChangeEmailResult.NeedNewCode
        return when (val redeemed = ticket(newEmail, code.filterNot { it.isWhitespace() })) {
            is TicketResult.Ticket -> changeEmail(newEmail, redeemed.ticket, currentTicket)
            TicketResult.Offline -> ChangeEmailResult.Offline
            TicketResult.WrongCode, TicketResult.TooMany -> ChangeEmailResult.NeedNewCode
        }
    }
}
