/*
 * Delegates leaving the list to the port; its exceptions reach the caller uncaught.
 */
package dev.tasks.app

import dev.tasks.app.sync.PeoplePort

internal suspend fun leaveList(people: PeoplePort) {
    people.leaveList()
}
