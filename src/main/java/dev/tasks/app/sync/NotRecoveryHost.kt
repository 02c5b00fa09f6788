package dev.tasks.app.sync

/** Thrown when this install is not the recovery host. */
internal class NotRecoveryHost : Exception("NotRecoveryHost")
