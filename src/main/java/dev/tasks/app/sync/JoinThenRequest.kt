package dev.tasks.app.sync

import dev.tasks.app.data.OpenList
import uniffi.tasks_core.CoreException
import uniffi.tasks_core.VaultDevice
import java.util.concurrent.CancellationException

/** Join the lists our own requests were answered for, or request a new one. */
internal class JoinThenRequest(
    private val reconciler: VaultReconciler,
    private val local: Set<String>,
    private val pass: VaultReconciler.Pass,
    private val removed: HashSet<String>,
    private val recovering: Boolean,
    private val copies: Map<String, OpenList>,
    private val proven: HashMap<String, String>,
    private val me: String,
    private val everyone: List<VaultDevice>,
    private val seeded: HashMap<String, Boolean>,
) {
    suspend operator fun invoke(session: JoinSession) {
        var pending = session.current()
        // Only the requests this device made.
        val requests = reconciler.vault.requests().filter { it.vaultDeviceId == me }

        for (req in requests) {
            if (req.listId in local) { pass.clear(req); continue } // joined
            // A payloadless request for a list we removed ourselves is dropped.
            if (req.payload == null && req.listId in removed) {
                pass.clear(req)
                // Dropping pending here lets a new request be made at the end of this pass.
                if (pending?.request == req.request) pending = null
                continue
            }
            // A payloadless request that no one can answer is dropped.
            if (req.payload == null && !joinThenRequestAnswerable(
                    recovering, reconciler, everyone, seeded, req.listId
                )
            ) {
                pass.clear(req)
                if (pending?.request == req.request) pending = null // never answered
                continue
            }
            // Only one request is kept open at a time: any of ours that is not the pending one is
            // stale and is cleared.
            if (pending?.request != req.request) { pass.clear(req); continue }
            // A payloadless request is unopenable here; it stays for the peer that
            // hosts the list.
            if (req.payload == null && !recovering) continue
            val p = pending ?: continue

            // Without a payload, try to admit ourselves as a recovery host.
            val noPayload = req.payload == null
            // A resting backoff skips this pass.
            val rest = if (noPayload) reconciler.hostBackoff[req.listId] else null
            // Each skipped pass counts the wait down by one, so a wait of 4 skips four passes.
            if (rest != null && rest.wait > 0) { rest.wait--; continue }
            val payload = req.payload ?: try {
                // Reached only while recovering, since payloadless requests are skipped above
                // otherwise.
                reconciler.hosts!!.admit(req.listId, req.request, req.token)
            } catch (e: NotRecoveryHost) {
                val counted = reconciler.hostBackoff.getOrPut(req.listId) { VaultReconciler.Backoff() }
                counted.fails++
                if (joinThenRequestHeld(everyone, req.listId) && counted.fails < 5) {
                    // With five refusals allowed, fails 1 to 4 give waits of 1, 2, 4 and 8 passes
                    // before the next admit attempt.
                    counted.wait = minOf(1 shl (counted.fails - 1), 16)
                } else {
                    // Refused too often, or no longer held: stop trying to host and
                    // drop the request.
                    reconciler.hostBackoff.remove(req.listId)
                    reconciler.notHosted.add(req.listId)
                    pass.clear(req)
                    pending = null
                }
                continue
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation is not caught below and logged as a selfAdmit
                // failure.
                throw e
            } catch (e: Exception) {
                // Any other failure leaves the request for a later pass.
                pass.fail("selfAdmit", e)
                continue
            }
            // A success resets the backoff, so a later refusal starts again at one failure.
            if (req.payload == null) reconciler.hostBackoff.remove(req.listId) // answered

            val list = try {
                when (val live = copies[req.listId]) {
                    null -> { // no local copy: plain join
                        p.join(payload)
                    }
                    // Replace the local copy, with the proof when there is one.
                    else -> {
                        val proof = proven[req.listId]
                        if (proof != null)
                            reconciler.replacing.replacing(live) { p.joinOverCutOff(payload, proof) }
                        else
                            reconciler.replacing.replacing(live) { p.join(payload) }
                    }
                }
            } catch (e: CoreException) {
                // A local I/O failure aborts the whole pass.
                if (e is CoreException.Io) throw e
                // Any other core failure drops our request.
                pass.fail("join", e)
                pending = null
                pass.clear(req)
                continue
            }
            pass.joined.add(list.id)
            // Clearing pending lets the check after the loop allow a new request in this same
            // pass.
            pending = null // OUR request the host answered
            pass.clear(req)
            // Hosted through recovery: report the hosting as done.
            if (noPayload) pass.step("hostDone") { reconciler.hosts?.done(req.listId) }

        }

        // Still waiting on our pending request for a list not yet joined: request
        // nothing new.
        val pending3 = pending
        // Returning keeps a single outstanding request while the pending one is still unanswered.
        if (pending3 != null && requests.any {
                it.request == pending3.request && it.listId !in local && it.listId !in pass.joined
            }
        ) return

        // Request the first list, in id order, that is neither local nor joined and
        // that someone can answer.
        val taken = local + pass.joined
        // Sorting makes the chosen list the same on every pass for the same vault state.
        val chosen = reconciler.vault.vaultLists()
            .filter { !it.removed }
            .map { it.listId }
            .sorted()
            .filter { it !in taken }
            .firstOrNull {
                joinThenRequestAnswerable(recovering, reconciler, everyone, seeded, it)
            }

        if (chosen == null) {
            // Nothing left to request: end recovery on this device.
            if (recovering) {
                reconciler.vault.markRecovering(false)
                pass.wrote = true
                pass.again = false
            }
            return
        }
        // The session handle must exist first, since its request id is written into the vault and
        // mapped to this device.
        val handle = session.start()
        val pair = reconciler.vault.newToken()
        reconciler.vault.request(chosen, handle.request, pair.token)
        // Map the request to the device that made it.
        val requester =
            joinRequestDeviceId(handle.request) ?: throw PairingFailure("BadRequest")
        reconciler.vault.mapDevice(me, chosen, requester)
        pass.requested.add(chosen)
        pass.wrote = true
    }
}

/** Whether another device still holds [listId]. */
internal fun joinThenRequestHeld(devices: List<VaultDevice>, listId: String) = holdersOf(listId, devices).isNotEmpty()

internal suspend fun joinThenRequestHostable(
    reconciler: VaultReconciler,
    seeds: HashMap<String, Boolean>,
    listId: String,
): Boolean {
    if (listId in reconciler.notHosted) return false
    // A missing seed is cached as false, so the vault is asked at most once per list
    // per pass.
    return seeds.getOrPut(listId) { reconciler.vault.listRecoverySeed(listId) != null }
}

/** Whether a request for [listId] can be answered: by a holder, or while [hosting], by this host. */
internal suspend fun joinThenRequestAnswerable(
    hosting: Boolean,
    reconciler: VaultReconciler,
    devices: List<VaultDevice>,
    seeds: HashMap<String, Boolean>,
    listId: String,
): Boolean =
    if (hosting) {
        // While hosting, lists in notHosted are never answered, even if held.
        listId !in reconciler.notHosted &&
            (joinThenRequestHeld(devices, listId) || joinThenRequestHostable(reconciler, seeds, listId))
    } else {
        joinThenRequestHeld(devices, listId)
    }
