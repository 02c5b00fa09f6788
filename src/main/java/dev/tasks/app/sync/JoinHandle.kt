package dev.tasks.app.sync

import dev.tasks.app.data.OpenList

/** A join in progress: its request, and the calls that finish it. */
interface JoinHandle {
    val request: String
    /**
     * Finishes the join with payload and yields the list it opened.
     */
    suspend fun join(payload: String): OpenList

    /** Join with [payload], naming [cutOffDevice] as the device cut off. */
    suspend fun joinOverCutOff(payload: String, cutOffDevice: String): OpenList
}
