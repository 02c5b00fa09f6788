package dev.tasks.app.sync

/** A mailbox code the caller has to tell apart from a network failure. */
sealed class MailboxException(
    code: Int,
    message: String,
) : RelayException(code, message) {
    /**
     * Unauthorized and Gone take their code from the caller; the others fix 409, 503 and 413.
     */
    class Unauthorized(
        code: Int,
        message: String,
    ) : MailboxException(code, message)

    class Conflict(
        message: String,
    ) : MailboxException(409, message)

    class Busy(
        message: String,
    ) : MailboxException(503, message)

    /**
     * @property reason why the mailbox is gone, [EXPIRED] unless told otherwise.
     */
    class Gone(
        code: Int,
        message: String,
        val reason: String = EXPIRED,
    ) : MailboxException(code, message)

    class TooLarge(
        message: String,
    ) : MailboxException(413, message)

    companion object {
        /**
         * The reasons a Gone can carry.
         */
        const val EXPIRED = "expired"
        const val CONSUMED = "consumed"
        const val REVOKED = "revoked"
    }
}
