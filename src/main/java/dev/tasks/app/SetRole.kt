package dev.tasks.app

import dev.tasks.app.sync.PeoplePort

import uniffi.tasks_core.Role

/**
 * Sets a member's role through [port].
 */
internal suspend fun setRole(
    port: PeoplePort,
    memberId: String,
    role: Role,
) {
    // Failures propagate to the caller; there is no catch or retry here.
    port.setRole(memberId, role)
}
