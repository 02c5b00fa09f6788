package dev.tasks.app.ui.account

/** What the relay said about a typed code: it stuck, or exactly why it didn't (see [outcome]). */
enum class CodeOutcome { Done, WrongCode, TooMany, Offline, NeedNewCode, Deleting }
