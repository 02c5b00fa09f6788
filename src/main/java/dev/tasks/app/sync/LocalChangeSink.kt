package dev.tasks.app.sync

/** Where a local change to a list is reported, by the list's id. */
fun interface LocalChangeSink {
    /**
     * Not suspending, so implementations must not wait before returning.
     */
    fun localChange(listId: String)
}
