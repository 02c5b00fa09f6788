package dev.tasks.app.sync

/** Storage for the [AccountJournal]. */
interface AccountFile {
    /**
     * A missing journal reads as an empty one.
     */
    suspend fun read(): AccountJournal

    suspend fun write(journal: AccountJournal)
}
