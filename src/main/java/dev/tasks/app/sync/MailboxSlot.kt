package dev.tasks.app.sync

/** The seven slots a mailbox holds, each with its path name. */
enum class MailboxSlot(
    val path: String,
) {
    /**
     * Each path is the constant's name in lower case.
     */
    COMMIT("commit"),
    KEY("key"),
    REVEAL("reveal"),
    PAYLOAD("payload"),
    PAKE_HOST("pake_host"),
    PAKE_JOIN("pake_join"),
    SIGNUP("signup"),
}
