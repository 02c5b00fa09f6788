/*
 * Four-case summary of sync: synced, syncing, or two unreachable kinds.
 */
package dev.tasks.app.sync

enum class SyncSummary {
    SYNCED,
    SYNCING,
    UNREACHABLE,
    ACCOUNT_UNREACHABLE,
}
