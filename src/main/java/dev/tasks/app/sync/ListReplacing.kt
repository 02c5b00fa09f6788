package dev.tasks.app.sync

import dev.tasks.app.data.OpenList

/** Wraps the join that replaces an open list. */
fun interface ListReplacing {
    /**
     * Implementations must return the list that join produces.
     */
    suspend fun replacing(
        old: OpenList,
        join: suspend () -> OpenList,
    ): OpenList

    /** Runs the join with nothing around it. */
    object Direct : ListReplacing {
        override suspend fun replacing(
            old: OpenList,
            join: suspend () -> OpenList,
        ): OpenList = join()
    }
}
