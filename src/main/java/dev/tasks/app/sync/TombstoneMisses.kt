/*
 * Suspending calls keyed by a group string; only since returns a value, which may be null.
 */
package dev.tasks.app.sync

interface TombstoneMisses {
    suspend fun since(group: String): Long?

    suspend fun found(group: String)

    suspend fun missing(group: String)
}
