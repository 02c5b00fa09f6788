/*
 * Passes the day to `FileTombstoneMisses.since` and returns its nullable `Long` unchanged.
 */
package dev.tasks.app

import dev.tasks.app.sync.FileTombstoneMisses

suspend fun missesSince(misses: FileTombstoneMisses, day: String): Long? = misses.since(day)
