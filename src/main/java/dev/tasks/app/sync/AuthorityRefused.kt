package dev.tasks.app.sync

/**
 * The authority refused the submission, reported as a 403 relay failure.
 */
class AuthorityRefused(message: String) : RelayException(code = 403, message, authority = true)
