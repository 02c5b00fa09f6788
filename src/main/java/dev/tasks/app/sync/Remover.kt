package dev.tasks.app.sync

import dev.tasks.app.data.OpenList
import java.util.concurrent.CancellationException
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Remover(
    list: OpenList,
    private val revoke: suspend (deviceId: String) -> Boolean,
    private val push: suspend () -> Boolean,
    // True when pending revocations should be left to a live owner instead of
    // being carried out by this device; the default never hands over.
    private val ownerHandover: suspend () -> Boolean = { false },
) {
    // A list whose sync is not a PeoplePort is rejected when the Remover is built.
    private val port = list.sync as? PeoplePort
        ?: throw IllegalArgumentException("not a core list")
    private val sync = list.sync
    private val lock = Mutex()
    private val _prompt = MutableStateFlow(false)
    // Entries stay here across passes; only retryRefused empties the set.
    private val refused = HashSet<String>()

    val prompt: StateFlow<Boolean> = _prompt.asStateFlow()

    suspend fun retryRefused() {
        lock.withLock { refused.clear() }
    }

    // One pass under the lock: push, rotate the key if this device is due to,
    // then work through the pending revocations.
    suspend fun pass(): RemoverReport = lock.withLock {
        // A failed push ends the pass before any rotation or revocation is attempted.
        if (!safe(push)) {
            return@withLock RemoverReport(
                prompt = prompt(),
            ).also { _prompt.value = it.prompt }
        }
        var rotated = false
        val due = port.rotationDue()
        // The rotationPending check stops a later pass from rotating again while a rotation is
        // still pending.
        if (due.due && due.byThisDevice && activeAdmin() && !port.rotationPending()) {
            port.rotateKeys()
            // The push result is not checked, so rotated is reported true even when this push
            // failed.
            safe(push)
            rotated = true
        }
        val me = sync.syncInfo().deviceId
        val pending = port.pendingRevokes()
        val revoked = ArrayList<String>()
        val failed = ArrayList<String>()
        val refusedNow = ArrayList<String>()
        val held = heldForHandover(pending, me)
        var selfRevoked = false
        for (target in pending) {
            // This device's own revocation, and everything after it, waits while
            // a revocation failed, one is refused or entries are held.
            if (target == me && (failed.isNotEmpty() || pending.any { it in refused } || held.isNotEmpty())) {
                break
            }
            // Refused and held entries are skipped without a relay call.
            if (target in refused || target in held) continue
            when (attempt(target)) {
                Attempt.DONE -> {
                    port.confirmRevoked(target)
                    revoked += target
                    if (target == me) {
                        selfRevoked = true
                        // Once this device is revoked, the entries after it are left untried.
                        break
                    }
                }
                Attempt.FAILED -> failed += target
                // Stays pending and is skipped until retryRefused clears it.
                Attempt.REFUSED -> {
                    refused += target
                    refusedNow += target
                }
            }
        }
        RemoverReport(
            pushed = true,
            rotated = rotated,
            revoked = revoked,
            failed = failed,
            revokedSelf = selfRevoked,
            prompt = prompt(),
            refused = refusedNow,
            held = held,

        ).also { _prompt.value = it.prompt }
    }

    // Entries held back for an owner handover: the whole pending set once this
    // device has been removed, otherwise only this device's own entry. Nothing
    // is held when nothing relevant is pending or the handover check says no;
    // a failed check holds them as well.
    private suspend fun heldForHandover(pending: List<String>, me: String): List<String> {
        val removed = port.removed()
        // When this device is neither pending nor removed, the handover check is never called.
        return if (pending.isEmpty() || (me !in pending && !removed)) {
            emptyList()
        } else {
            val handover = try {
                ownerHandover()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                LOG.log(Level.INFO, "handover check failed: ${e.javaClass.simpleName}")
                true
            }
            when {
                !handover -> emptyList()
                removed -> pending
                else -> pending.filter { it == me }
            }
        }
    }

    // No failure escapes: a refusal by authority holds the entry, anything else
    // counts as failed and is retried on a later pass.
    private suspend fun attempt(target: String): Attempt = try {
        if (revoke(target)) Attempt.DONE else Attempt.FAILED
    } catch (e: CancellationException) {
        throw e
    } catch (e: RelayException) {
        LOG.log(Level.INFO, "revoke failed: ${e.javaClass.simpleName}")
        if (e.authority) Attempt.REFUSED else Attempt.FAILED
    } catch (e: Exception) {
        LOG.log(Level.INFO, "revoke failed: ${e.javaClass.simpleName}")
        Attempt.FAILED
    }

    // True when no pass is needed: nothing pending apart from refused entries,
    // and no due rotation this device must carry out as an active admin.
    // Clears the prompt when idle.
    suspend fun idle(): Boolean = lock.withLock {
        val due = port.rotationDue()
        val pending = port.pendingRevokes()
        val backgroundIdle = when {
            pending.any { it !in refused } -> false
            // Any due rotation keeps an active admin from being idle, even one assigned to another
            // device, which pass only prompts for.
            due.due -> !activeAdmin()
            else -> true
        }
        // This only clears the prompt; pass and changeKey are what set it.
        if (backgroundIdle) _prompt.value = false
        backgroundIdle
    }

    // Rotates the key on request; only an active admin may.
    suspend fun changeKey(): Boolean = lock.withLock {
        if (!activeAdmin()) return@withLock false
        // If a rotation is already pending, it is pushed again instead of rotating a second time.
        if (!port.rotationPending()) port.rotateKeys()
        val accepted = safe(push)
        _prompt.value = prompt()
        accepted
    }

    // Whether an active admin should be asked to rotate a key that is due but
    // not assigned to this device and not already pending.
    private suspend fun prompt(): Boolean {
        val due = port.rotationDue()
        if (!due.due || due.byThisDevice) return false
        if (!activeAdmin()) return false
        return !port.rotationPending()
    }

    // A removed device is never an active admin, whatever its role.
    private suspend fun activeAdmin(): Boolean = isAdminRole(port.myRole()) && !port.removed()

    private suspend fun safe(block: suspend () -> Boolean): Boolean = try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        LOG.log(Level.INFO, "remover step failed: ${e.javaClass.simpleName}")
        false
    }

    private enum class Attempt { DONE, FAILED, REFUSED }

    private companion object {
        val LOG: Logger = Logger.getLogger("Remover")
    }
}
