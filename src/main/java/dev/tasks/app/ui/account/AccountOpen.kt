package dev.tasks.app.ui.account

/**
 * Where the sign-in flow starts.
 */
enum class AccountOpen { EMAIL, PASSWORD, WORDS }
