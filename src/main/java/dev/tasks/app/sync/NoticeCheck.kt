package dev.tasks.app.sync

/** The outcome of a notice check. */
internal enum class NoticeCheck {
    /**
     * Adding an outcome breaks exhaustive when expressions over this enum.
     */
    WIPED,
    KEPT,
    STARTER,
}
