package dev.tasks.app.sync

/** Builds a check that matches any counter value different from [seen]. */
internal fun differsFromSeen(seen: Int): suspend (Int) -> Boolean = { value -> value != seen }
