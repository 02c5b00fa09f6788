package dev.tasks.app.sync

/** What a verification code is for, and its wire name. */
enum class CodePurpose(val wire: String) {
    /**
     * The wire string is sent, not the enum name; keep it stable.
     */
    DELETE("delete"),
    CHANGE_EMAIL("change-email"),

    /** Changing the password. */
    CREDENTIALS("credentials"),
}
