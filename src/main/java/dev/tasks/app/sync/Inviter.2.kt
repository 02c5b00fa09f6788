package dev.tasks.app.sync

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import uniffi.tasks_core.CoreException
import uniffi.tasks_core.OpenInvite

class Inviter(
    private val api: MailboxApi,
    private val localChange: () -> Unit,
    /** Returns true when pairing must be refused because the account is being deleted. */
    private val refused: suspend () -> Boolean,
    private val port: InvitePort,
    private val lock: Mutex,
) {
    private class Group(val token: String, val id: String)

    /**
     * Opens a device-pairing invite, host side of the pairing, and returns
     * the invite. [code] also sets up the short-code rendezvous.
     * @throws AccountBeingDeletedException while the account is being deleted
     * @throws CoreException.UnpairInProgress while an unpair is in progress
     * @throws MailboxNotCreatedException when the mailbox could not be created
     */
    suspend fun createDevicePairing(code: Boolean) =
        lock.withLock {
            /**
             * Checked under the lock, so the deletion and unpair checks and invite creation never
             * interleave with other holders of the lock.
             */
            if (refused()) throw AccountBeingDeletedException()
            val inviteModule = pairing()
            group()
            // Refuse while an unpair is in progress.
            if (inviteModule.unpairInProgress()) throw CoreException.UnpairInProgress()
            val invite = inviteModule.createDevicePairing(code)
            /**
             * This runs before any mailbox call, so listeners hear of the new invite even if
             * posting later fails.
             */
            localChange()
            val setup = invite.codeSetup
            if (setup == null) {
                try {
                    postMailbox(invite)
                } catch (e: CancellationException) {
                    throw e
                } catch (cause: Exception) {
                    // Here the failure is wrapped with the mailbox id and the mailbox is not
                    // rolled back.
                    throw MailboxNotCreatedException(invite.mailboxId, cause)
                }
            } else {
                // Post the mailbox, write the PAKE host slot, allocate the
                // nameplate and register the pairing code; any failure other
                // than cancellation rolls the mailbox back.
                try {
                    postMailbox(invite)
                    val owned = group()
                    api.putSlot(owned.token, invite.mailboxId, MailboxSlot.PAKE_HOST, setup.pakeHost)
                    val wakeId =
                        api.allocateNameplate(owned.token, invite.mailboxId, setup.writeToken)
                    inviteModule.pairingCode(invite.mailboxId, wakeId)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown before the general catch, so a cancelled coroutine
                    // leaves the mailbox in place and the caller sees a CancellationException.
                    throw e
                } catch (failure: Exception) {
                    // Any other failure in the code path removes the mailbox, then rethrows the
                    // original exception unwrapped.
                    rollback(invite.mailboxId)
                    throw failure
                }
            }
            // Prefer the stored invite when one can be read back.
            current(invite.mailboxId) ?: invite
        }

}
