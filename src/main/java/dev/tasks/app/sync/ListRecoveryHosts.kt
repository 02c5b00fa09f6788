package dev.tasks.app.sync

import dev.tasks.app.data.RustTasks
import dev.tasks.app.data.VaultPort
import java.io.File
import kotlin.io.deleteRecursively
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import uniffi.tasks_core.CoreException
import uniffi.tasks_core.TasksCore

/**
 * Hosts a recovery request in a disposable shadow-host profile and admits it through the shared
 * admitter. The host core is always closed afterwards; [done] removes the disposable host.
 */
class ListRecoveryHosts(
    private val vault: VaultPort,
    private val filesDir: () -> File,
    private val http: OkHttpClient,
    private val scope: CoroutineScope,
) : RecoveryHosts {
    /**
     * One directory per list under filesDir/recovery-host; done removes only this one.
     */
    private fun dir(listId: String) = File(File(filesDir(), HOSTS), listId)

    override suspend fun admit(listId: String, request: String, token: String): String {
        val d = dir(listId)
        val core =
            withContext(Dispatchers.IO) {
                d.mkdirs()
                try {
                    vault.openRecoveryListHost(d.path, listId)
                } catch (_: CoreException.Locked) {
                    // A locked profile is treated like a corrupt one and replaced with a fresh
                    // host.
                    rebuilt(d, listId)
                } catch (_: CoreException.Corrupt) {
                    // Disposable target profile: corrupt local DB safely becomes a fresh host.
                    rebuilt(d, listId)
                }
            }
        try {
            val tasks = RustTasks(core)
            val sync = SyncClient(tasks, productionRelayFactory(tasks), scope)
            // Sync first so the removed and membership checks below run on state refreshed from
            // the relay.
            if (!sync.pushNow()) {
                // Retire only when the relay refuses this host; any other push failure is
                // reported as a failed pull.
                if (hostRefused(tasks, http)) throw NotRecoveryHost()
                throw PairingFailure("HostPullFailed")
            }
            // A host that was removed, or whose own device is no longer an active member of the
            // list, must not admit anyone.
            if (tasks.removed() || !tasks.activeDeviceIds().contains(tasks.syncInfo().deviceId)) {
                throw NotRecoveryHost()
            }
            return Admitter(tasks).admit(
                request, token, relayRegistration(tasks, http), push = { sync.pushNow() },
            )
        } finally {
            // Runs on every exit, including NotRecoveryHost, PairingFailure and a thrown admit, so
            // the host core is never left open.
            withContext(NonCancellable + Dispatchers.IO) { core.close() }
        }
    }

    // Discards the profile and opens a fresh one in its place.
    private suspend fun rebuilt(dir: File, listId: String): TasksCore {
        // If the reopen fails again, the error is not caught and propagates out of admit.
        dir.deleteRecursively()
        dir.mkdirs()
        return vault.openRecoveryListHost(dir.path, listId)
    }

    override suspend fun done(listId: String) {
        withContext(Dispatchers.IO) { dir(listId).deleteRecursively() }
    }

    private companion object {
        const val HOSTS = "recovery-host"
    }
}
