package dev.tasks.app.sync

import android.content.Context
import dev.tasks.app.data.OpenList
import uniffi.tasks_core.UnpairStatus

class Unpairer(
    private val tasks: TasksCore,
    private val sessions: ConnectSessions,
    private val dispatcher: IngressDispatcher,
    private val svc: SyncService,
    private val context: Context,
) {

    private inner class Pass {

        /**
         * Flushes the list and checks its unpair status, up to four passes. Once the add is
         * confirmed it is recorded and, if a vault device is given, that device is marked revoked.
         * Returns false when the list has no unpair port or no pass settles it.
         */
        suspend fun fence(
            list: OpenList,
            target: String,
            vaultDeviceId: String?,
        ): Boolean {
            // A list whose sync is not an UnpairPort fails at once, with no flush or pass.
            val sync = list.sync as? UnpairPort ?: return false
            repeat(4) {
                // Each pass flushes before reading status, so the status reflects what was just
                // pushed.
                flushed("flush:${list.id}", list.id)
                val status = step("status:${list.id}") { sync.pendingStatus(target) }
                // A list that was never added has nothing to fence.
                if (status.neverAdded) return true
                // Run the add ourselves; on failure try another pass.
                if (fullPath(list.id, sync, list.sync, target, list.id, status)) {
                    step("record:${list.id}") { svc.recordAddedToServer(list) }
                    // Without a vault device id, only the add is recorded.
                    if (vaultDeviceId != null) {
                        step("revoked-mark:${list.id}") {
                            markRevoked(context, vaultDeviceId, list.id, target)
                        }
                    }
                    return true
                }
            }
            return false
        }
    }
}

/** Throws when the device record is missing. */
private suspend fun markRevoked(
    ctx: Context,
    vaultDeviceId: String,
    groupId: String,
    account: String,
) {
    val changed = ctx.revokePersistedDevice(vaultDeviceId)
    // The event is logged before the null check, so it is written even when the missing record
    // makes this throw.
    ctx.logSyncEvent("unpair-revoked-mark", groupId, account, FailCode.NONE.name, vaultDeviceId)
    if (changed == null) throw DeviceIdentityException("device record is missing")
}
