package dev.tasks.app.sync

/** How far the migration for [email] has come, as a step number. */
data class MigrationJournal(
    val email: String,
    val step: Int,
)
