package dev.tasks.app.ui.account

/** Reference to [changePasswordCodeText], the password-change code text for a given string. */
private val passwordChangeCodeText: (String) -> String = ::changePasswordCodeText
