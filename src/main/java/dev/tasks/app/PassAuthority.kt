package dev.tasks.app

import dev.tasks.app.data.OpenList
import dev.tasks.app.sync.RelayAuthority

/** Passes each open list's id to the relay authority, one after another. */
suspend fun passAuthority(authority: RelayAuthority, list: List<OpenList>) {
    // Ids pass in list order, each awaited before the next.
    for (list in list) authority.pass(list.id)
}
