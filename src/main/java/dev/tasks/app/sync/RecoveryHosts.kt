/*
 * Declares two suspend calls keyed by list id: admit, which returns a string, and done.
 */
package dev.tasks.app.sync

interface RecoveryHosts {
  suspend fun admit(
    listId: String,
    request: String,
    token: String,
  ): String

  suspend fun done(listId: String)
}
