/*
 * Passes the member id straight to the port; nothing here catches its failures.
 */
package dev.tasks.app

import dev.tasks.app.sync.PeoplePort

internal suspend fun removeMember(
    port: PeoplePort,
    memberId: String,
) {
    port.removeMember(memberId)
}
