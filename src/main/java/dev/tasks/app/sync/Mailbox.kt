package dev.tasks.app.sync

import uniffi.tasks_core.MailboxSlots

/**
 * What a new mailbox hands back: its slots, and when it expires.
 *
 * [signup] is absent unless it was handed back with the mailbox.
 */
data class Mailbox(
    val slots: MailboxSlots,
    val expiresAt: Long,
    val signup: ByteArray? = null,
)
