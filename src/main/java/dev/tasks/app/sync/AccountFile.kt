package dev.tasks.app.sync

/** Storage for the [AccountJournal]. */
internal interface AccountFile {
    /**
     * A null result means there is no journal to return.
     */
    suspend fun read(): AccountJournal?

    suspend fun write(journal: AccountJournal)
}
