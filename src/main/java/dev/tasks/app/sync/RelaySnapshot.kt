package dev.tasks.app.sync

/** A snapshot as the relay hands it over. */
data class RelaySnapshot(val covers: Long, val at: Long, val bytes: ByteArray)
