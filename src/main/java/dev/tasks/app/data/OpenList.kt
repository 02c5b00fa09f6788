package dev.tasks.app.data

import dev.tasks.app.sync.SyncPort

/**
 * The one list one wrapper yields.
 *
 * [tasks] (writes, by the domain wrapper), [sync] (the sync channel), and [lists] (the household-sharing operations) are
 * the SAME wrapper as three ports — one engine, never two — so a caller that syncs, shares, or writes asks one object,
 * and a sharing call can never reach the engine of a different list.
 */
data class OpenList(
    val id: String,
    val name: String,
    val deleted: Boolean,
    val tasks: Tasks,
    val sync: SyncPort,
    val lists: ListPort,
    val deviceId: String? = null,
)
