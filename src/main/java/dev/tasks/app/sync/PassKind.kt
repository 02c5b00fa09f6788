package dev.tasks.app.sync

/** Which kind of pass is asked for, with its wire name. */
enum class PassKind(val wire: String) { GROUP("group"), SIGNUP("signup") }
