/*
 * Returns the given relay unchanged; the deletion list is never read.
 */
package dev.tasks.app.sync

private suspend fun accountDeleterRelay(relay: AccountRelay, list: DeletionList): AccountRelay = relay
