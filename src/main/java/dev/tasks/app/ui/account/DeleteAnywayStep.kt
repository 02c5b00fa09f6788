/*
 * Calls deleteAnyway, then keepGoing, in that order, suspending until both finish.
 */
package dev.tasks.app.ui.account

internal suspend fun DeleteAccountControl.deleteAnywayStep() {
    deleteAnyway()
    keepGoing()
}
