package dev.tasks.app.sync

/** The outcome of a notice check. */
enum class NoticeCheck {
    /**
     * Adding an outcome breaks exhaustive when expressions over this enum.
     */
    WIPED,
    KEPT,
    STARTER,
}
