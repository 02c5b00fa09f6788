package dev.tasks.app.sync

/** The pass was refused, with the relay's [code] and message. */
class PassRefused(code: Int, message: String) : RelayException(code, message)
