package dev.tasks.app

import dev.tasks.app.sync.PeoplePort

/**
 * Sets the user's own display name through [port].
 */
internal suspend fun setMyName(
    port: PeoplePort,
    name: String,
) {
    // Failures propagate to the caller; nothing here catches or retries them.
    port.setMyName(name)
}
