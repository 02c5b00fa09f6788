package dev.tasks.app.sync

import dev.tasks.app.data.VaultPort
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import uniffi.tasks_core.CoreException

/**
 * The phrase part of the recovery block: drops blank lines and the
 * "vault id" label lines, and joins the remaining trimmed lines with spaces.
 */
fun recoveryPhraseText(text: String): String = text.lines()
    .map { it.trim() }
    .filter { it.isNotEmpty() && !it.startsWith("vault id", ignoreCase = true) }
    .joinToString(" ")

/** Admits a recovery host over the production relay: pushes once, checks that
 * the host lists its own device among its active devices, then runs the admission. */
fun relayHostAdmitter(http: OkHttpClient, scope: CoroutineScope) = object : HostAdmitter {
    override suspend fun admit(host: RecoveryHost, address: String, token: String): String {
        val syncPort = host as SyncPort
        val sync = SyncClient(syncPort, productionRelayFactory(syncPort), scope)

        when {
            // A successful push still rejects a removed host. A failed push means NotRecoveryHost
            // only if the relay refused it, otherwise an IOException.
            sync.pushNow() -> if (host.removed()) throw NotRecoveryHost()
            hostRefused(syncPort, http) -> throw NotRecoveryHost()
            else -> throw IOException("the recovery host did not pull")
        }
        // Admission requires the host's own device among its active devices.
        if (host.activeDeviceIds().contains(host.syncInfo().deviceId)) {
            return Admitter(host as PairingPort).admit(
                address, token, relayRegistration(syncPort, http),
            ) { sync.pushNow() }
        }
        throw NotRecoveryHost()
    }
}

/**
 * Recovers this device into its vault from a recovery phrase or the vault
 * password, and carries that through until the vault is joined again.
 *
 * The recovered key opens a host ([RecoveryCore]), that host admits this
 * device ([HostAdmitter]), and the vault is then replaced and synced through
 * [VaultRecovering].
 */
class Recoverer(
    private val vault: VaultPort,
    private val relay: RecoveryRelay,
    private val core: RecoveryCore,
    private val admitter: HostAdmitter,
    private val hub: VaultRecovering,
    private val files: File,
) {
    /**
     * Directory of the recovery host opened from the recovered key.
     *
     * The host is closed on every outcome of a recovery, Done included, and
     * the directory is removed by [forget].
     */
    private val hostDir
        get() = File(File(files, HOSTS), VAULT_HOST)

    /**
     * Holds the device id this device asked to join as. Written before the
     * join is admitted and removed by [forget].
     */
    private val joinMarker: File
        get() = File(File(files, HOSTS), JOIN_MARKER)

    private val lock = Mutex()

    /**
     * Try these words.
     */
    suspend fun withPhrase(text: String): RecoverResult = run { recover(recoveryPhraseText(text)) }

    /**
     * Recovers from the vault id and its password instead of a phrase.
     */
    suspend fun withPassword(
        vaultId: String,
        password: String,
    ): RecoverResult =
        run {
            // The password path fetches its own tag first, and recover then fetches a second one
            // through the phrase locator.
            val locator = core.passwordLocator(vaultId)
            val tag = fetch(locator)
            recover(core.openPasswordEntropy(vaultId, password, tag))
        }

    /**
     * Whether this device is still listed among the recovering devices.
     */
    suspend fun stillRecovering(): Boolean {
        val recovering = vault.recoveringDevices()
        return vault.syncInfo().deviceId in recovering
    }

    /**
     * The other active devices of the vault, leaving out this one, recovery
     * devices and devices being unpaired.
     */
    suspend fun otherDevices(): List<DeviceRow> {
        val ours = vault.syncInfo().deviceId
        val recovery = vault.recoveryDevices().toSet()
        val named = vault.devices().associateBy { it.vaultDeviceId }
        val active = vault.activeDeviceIds()

        // Devices with no row are kept and given the fallback name.
        return active
            .filter { it != ours && it !in recovery && named[it]?.unpair == null }
            .map { device ->
                val name =
                    named[device]
                        ?.name
                        ?.trim()
                        ?.ifEmpty { null }
                        ?: ("Device " + device.take(4))
                DeviceRow(device, name)
            }
    }

    /**
     * The mutex makes concurrent calls run one at a time, so two recoveries never share the host
     * directory or the join marker.
     */
    private suspend fun run(block: suspend () -> RecoverResult): RecoverResult =
        lock.withLock {
            try {
                // Unless a join already landed here, a device paired
                // elsewhere ends the recovery before it starts.
                if (!joinedHere() && pairedElsewhere()) {
                    forget()
                    return@run RecoverResult.PairedElsewhere
                }

                block()
            } catch (stop: Stop) {
                // Only PairedElsewhere clears the host and marker; Unlock and TooMany keep them
                // for another attempt.
                if (stop.result == RecoverResult.PairedElsewhere) forget()
                stop.result
            } catch (cancelled: CancellationException) {
                // Cancellation is passed on, not turned into a result.
                throw cancelled
            } catch (bad: CoreException.RecoveryWord) {
                RecoverResult.UnknownWord(bad.index.toInt(), bad.word)
            } catch (_: CoreException.RecoveryLength) {
                RecoverResult.WrongLength
            } catch (_: CoreException.RecoveryUnlock) {
                RecoverResult.Unlock
            } catch (_: NotRecoveryHost) {
                // Unlike RecoveryUnlock, this clears the host directory and marker before
                // reporting Unlock.
                forget()
                RecoverResult.Unlock
            } catch (_: CoreException.VaultHasDevices) {
                forget()
                RecoverResult.PairedElsewhere
            } catch (other: Exception) {
                // Only the class name is logged, never the message; any unexpected failure is
                // reported as Offline.
                LOG.log(Level.INFO, "recovery stopped: ${other.javaClass.simpleName}")
                RecoverResult.Offline
            }
        }

    /**
     * Whether another active device that is not a recovery device is in the
     * vault, checked again after pulling the vault from the server.
     */
    private suspend fun pairedElsewhere(): Boolean {
        // The server is pulled only when the local state already shows another device, and a
        // failed pull falls back to the local answer.
        if (!activeBesideOthers()) return false
        try {
            hub.pullVault()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // Fall back to the local state.
        }
        return activeBesideOthers()
    }

    private suspend fun activeBesideOthers(): Boolean {
        // A removed vault, or a vault where this device is not active, never counts as paired
        // elsewhere.
        if (vault.removed()) return false

        val ours = vault.syncInfo().deviceId
        val active = vault.activeDeviceIds()
        if (ours !in active) return false

        val recovery = vault.recoveryDevices().toSet()
        return active.any { it != ours && it !in recovery }
    }

    private suspend fun fetch(locator: String): ByteArray =
        when (val read = relay.getRecovery(locator)) {
            is RecoveryRead.Found -> read.bytes
            RecoveryRead.Missing -> throw Stop(RecoverResult.Unlock)
            RecoveryRead.TooMany -> throw Stop(RecoverResult.TooMany)
        }

    private suspend fun recover(phrase: String): RecoverResult {
        val locator = core.phraseLocator(phrase)
        val tag = fetch(locator)

        val host = openHost(phrase, tag)
        try {
            // A joined run skips the join request and admission, and only marks the vault as
            // recovering again.
            if (joined(host)) {
                vault.markRecovering(true)
            } else {
                // This is checked again here because the vault may have changed since the check in
                // run.
                if (pairedElsewhere()) throw Stop(RecoverResult.PairedElsewhere)

                val request = vault.vaultJoinRequest()
                val requesting =
                    joinRequestDeviceId(request)
                        ?: throw PairingFailure("BadRequest")

                // Recorded before the join is admitted.
                withContext(Dispatchers.IO) { joinMarker.writeText(requesting) }

                // The marker is already on disk at this point, so an admission or join that fails
                // or is cut off still leaves it for joinedHere on the next run.
                val token = vault.recoveryJoinToken()
                val payload = admitter.admit(host, request, token) ?: throw Stop(RecoverResult.Offline)


                hub.replacingVault {
                    vault.joinVault(payload)
                    vault.markRecovering(true)
                }
            }
        } finally {
            // The host is closed on every outcome, even when cancelled.
            withContext(NonCancellable + Dispatchers.IO) { closeRecoveryHost(host) }
        }

        // A failed sync returns Offline without calling forget, so the host directory and join
        // marker stay for the next attempt.
        if (!hub.syncVaultNow()) return RecoverResult.Offline

        // Cleanup happens only after the host is closed and the vault has synced.
        forget()
        return RecoverResult.Done(otherDevices())
    }

    /**
     * Whether the device id recorded in the join marker is this device's.
     */
    private suspend fun joinedHere(): Boolean {
        // A missing marker, or one that is empty after trimming, means no join landed here.
        val pending = withContext(Dispatchers.IO) { joinMarker.takeIf { it.isFile }?.readText()?.trim() }
        if (pending.isNullOrEmpty()) return false

        return vault.syncInfo().deviceId == pending
    }

    private suspend fun joined(host: RecoveryHost): Boolean {
        if (!joinedHere()) return false

        // The host must belong to the same list as the vault.
        val ours = vault.syncInfo()
        // A marker that matches is not enough; the host must also share the vault's listId.
        if (ours.listId != host.syncInfo().listId) return false

        return ours.deviceId in vault.activeDeviceIds()
    }

    // Removes the recovery host and the join marker.
    private suspend fun forget(): Boolean =
        withContext(NonCancellable + Dispatchers.IO) {
            hostDir.deleteRecursively()
            joinMarker.delete()
        }

    private suspend fun openHost(
        phrase: String,
        tag: ByteArray,
    ): RecoveryHost {
        val dir = hostDir
        withContext(Dispatchers.IO) { openHostDir(dir) }
        return try {
            // A Locked or Corrupt host is rebuilt and opened once more; a second failure
            // propagates to run.
            core.openVaultHost(dir.path, phrase, tag)
        } catch (_: CoreException.Locked) {
            rebuilt(dir, phrase, tag)
        } catch (_: CoreException.Corrupt) {
            rebuilt(dir, phrase, tag)
        }
    }

    private suspend fun rebuilt(
        dir: File,
        phrase: String,
        tag: ByteArray,
    ): RecoveryHost {
        withContext(Dispatchers.IO) { rebuildHostDir(dir) }
        return core.openVaultHost(dir.path, phrase, tag)
    }

    /**
     * A terminal result thrown from inside a recovery and turned back into a
     * value by [run].
     *
     * It takes no stack trace.
     */
    private class Stop(
        val result: RecoverResult,
    ) : Exception() {
        /**
         * Stop only carries a result back to run, so it captures no stack trace.
         */
        override fun fillInStackTrace(): Throwable = this
    }

    private companion object {
        val LOG = Logger.getLogger("Recoverer")

        const val HOSTS = "recovery-host"
        const val VAULT_HOST = "vault"

        const val JOIN_MARKER = "vault.joining"
    }
}
