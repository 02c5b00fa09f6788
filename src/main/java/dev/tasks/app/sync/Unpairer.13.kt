package dev.tasks.app.sync

import java.util.concurrent.CancellationException
import uniffi.tasks_core.CoreException
import uniffi.tasks_core.VaultDevice

// The inner Pass helper runs unpairing, admin checks, key revocation, key rotation and
// flushing, each step wrapped so that failures are reported with the step's name.

class Unpairer {
	/** Per-step failure carrying the step name + error-class name ONLY (never message/typed payload). */
	private class StepFailed(val step: String, val error: String) : Exception(step)

	private inner class Pass {
		private val unmapped = mutableListOf<String>()
		private val revoked = HashSet<String>()

		/** Runs [block]; any failure other than cancellation becomes a [StepFailed] named [name]. */
		suspend fun <T> step(name: String, block: suspend () -> T): T =
			try {
				block()
			} catch (e: CancellationException) {
				// Rethrown first so coroutine cancellation is never reported as a failed step.
				throw e
			} catch (e: Exception) {
				// Only the class name is kept; the exception message and payload are dropped.
				throw StepFailed(name, e::class.java.simpleName)
			}

		/**
		 * Unpairs and key-revokes every member of [list] that is neither this device, nor [target],
		 * nor mapped to the list by another device that is not itself being unpaired.
		 */
		suspend fun unpairUnmapped(
			remote: VaultDevice,
			list: String,
			port: UnpairPort,
			sync: SyncPort,
			target: String,
			devices: List<VaultDevice>,
		) {
			val me = step("status:$list") { sync.memberId() }
			val kept = devices
				.filter { !it.thisDevice && it.unpair == null }
				.mapNotNull { it.lists[list] }
				.toSet()
			val stray = step("members:$list") { port.members() }
			// Sorted so members are processed in a fixed order across runs.
			for (member in stray.filter { it != me && it != target && it !in kept }.sorted()) {
				step("unpair:$list") { port.unpair(member) }
				// If revocation throws, the member stays unpaired but is not added to unmapped.
				revoke(list, sync, member)
				unmapped += "${remote.vaultDeviceId}/$list/$member"
			}
		}

		/** Whether this device holds an admin role; always true when there is no [listId]. */
		suspend fun admin(list: String, port: UnpairPort, listId: String?): Boolean =
			if (listId == null) {
				true
			} else {
				isAdminRole(step("role:$list") { port.fetchRole() })
			}

		/** Key-revokes [target] and records it as revoked for [list]. */
		suspend fun revoke(list: String, sync: SyncPort, target: String) {
			step("revoke:$list") { sync.dispatchRevoke(target, clock.nowMillis()) }
			revoked += "$target/$list"
		}

		suspend fun rotate(list: String, port: UnpairPort, listId: String?) {
			try {
				port.rotateKeys()
			} catch (e: CancellationException) {
				throw e
			} catch (e: CoreException.DevicesNotReady) {
				// Without a list id, DevicesNotReady escapes unwrapped, so callers see the typed
				// error instead of a StepFailed.
				if (listId == null) throw e
				throw StepFailed("rotate:$list", e::class.java.simpleName)
			} catch (e: Exception) {
				throw StepFailed("rotate:$list", e::class.java.simpleName)
			}
			// Runs only after rotation succeeded.
			flushed("rotate-flush:$list", listId)
		}

		suspend fun flushed(step: String, listId: String?) {
			// A false flush result becomes a failure named by the caller's step.
			if (!safeFlush(listId)) throw StepFailed(step, "FlushFailed")
		}
	}
}
