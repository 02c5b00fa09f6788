/*
 * Hands the ownership transfer for memberId to the port; exceptions propagate and no counter is
 * bumped.
 */
package dev.tasks.app

import dev.tasks.app.sync.PeoplePort

internal suspend fun transferOwner(
    port: PeoplePort,
    memberId: String,
) {
    port.transferOwner(memberId)
}
