package dev.tasks.app.sync

/**
 * This group's claim at one relay: the mailbox it holds, and the write token for it.
 */
data class Claim(
    val mailboxId: String,
    val writeToken: String,
) {
    /** The write token is secret and is left out. */
    override fun toString(): String = "Claim(mailboxId=$mailboxId)"
}
