package dev.tasks.app.sync

/** The boundary the join path needs, and no more. */
interface JoinPort {
    /** Run [block] inside a [JoinSession]. */
    suspend fun <T> session(block: suspend JoinSession.() -> T): T
}
