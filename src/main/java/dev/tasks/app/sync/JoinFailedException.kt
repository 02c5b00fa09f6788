package dev.tasks.app.sync

/** A failed join, carrying the [JoinError] that says why. */
class JoinFailedException(val error: JoinError) : Exception(error.name)
