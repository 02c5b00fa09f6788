package dev.tasks.app.sync

import java.util.concurrent.CancellationException
import uniffi.tasks_core.Deletion

class AccountDeleter(
	private val vault: DeletionVault,
	private val relay: AccountRelay,
	private val auth: suspend () -> AccountAuth?,
) {
	/** Decides whether this device may take over a deletion started by another
	 *  device, and whether the user has to be asked first. */
	private suspend fun takeover(record: Deletion): Takeover {
		return try {
			val active = vault.activeDeviceIds().toSet()
			// Owner marks are the "by:" entries of done. With no such entries, none() is true, so
			// the deletion counts as stalled.
			val owners = record.done.filter { it.startsWith("by:") }.map { it.removePrefix("by:") }
			// None of the devices that own the deletion is still active.
			val stalled = owners.none { it in active }
			val deleted = vault.accountDeleted()
			if (!stalled && !noticeStalled()) return Takeover.No
			val auth = auth() ?: return Takeover.No
			if (!relay.deleting(auth)) return Takeover.No
			// An account already deleted is taken over without asking.
			if (deleted) return Takeover.Auto
			Takeover.Asks(deviceName(owners.firstOrNull()))
		} catch (e: CancellationException) {
			// Rethrown so coroutine cancellation is not logged and turned into Takeover.No.
			throw e
		} catch (e: Exception) {
			log("take over", e)
			Takeover.No
		}
	}

	/** Marks the deletion as owned by this device, replacing the other owner marks. */
	private suspend fun claim(record: Deletion): Boolean {
		return try {
			val reasons = record.picks
			// Non-owner marks are kept, every "by:" mark is dropped, and this device's mark is
			// added, leaving it the only owner.
			val mine = record.done.filter { !it.startsWith("by:") } + by(vault.syncInfo().deviceId)
			vault.setDeletion(Deletion(reasons, mine))
			true
		} catch (e: CancellationException) {
			throw e
		} catch (e: Exception) {
			log("take over", e)
			false
		}
	}

	/** Who a mark names: the device's name, else the start of its id. */
	private suspend fun deviceName(id: String?): String {
		val known = try { vault.devices().firstOrNull { it.vaultDeviceId == id } } catch (e: CancellationException) { throw e } catch (_: Exception) { null }
		val name = known?.name?.trim().orEmpty()
		if (name.isNotEmpty()) return name
		// A null or empty id falls through to the fixed name.
		id?.take(6)?.takeIf { it.isNotEmpty() }?.let { return it }
		return "Another phone"
	}
}
