package dev.tasks.app.sync

import java.util.concurrent.CancellationException
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import uniffi.tasks_core.Abandoned
import uniffi.tasks_core.HostStep
import uniffi.tasks_core.InviteKind
import uniffi.tasks_core.Registration

/**
 * Drives the INVITING side of pairing, whether a person is joining a second device or a
 * teammate is joining the group.
 */
internal class Inviter private constructor(
    private val port: InvitePort,
    report: String,
    private val api: MailboxApi,
    private val register: suspend (Registration) -> Unit,
    private val push: suspend () -> Boolean,
    private val localChange: () -> Unit,
    fenceIn: suspend (Registration) -> Unit,
    private val refused: suspend () -> Boolean,
) {
    /** Signup slot bytes, keyed by invite id. */
    private val signupSlots = HashMap<String, ByteArray>()

    /** Progress of each open invite, keyed by invite id. */
    private val _steps = MutableStateFlow<Map<String, HostStep>>(emptyMap())

    /** Drops an open invite, fencing any device it enrolled. */
    private suspend fun abandon(id: String) {
        signupSlots.remove(id)
        // Read the kind before the invite is abandoned and its step removed, because pushAbandon
        // needs it afterwards.
        val vault = current(id)?.kind == InviteKind.VAULT
        val abandoned = port.inviteAbandon(id)
        // The step is removed before any network call, so it disappears from observers even if the
        // revoke below throws.
        _steps.update { it - id }
        finishAbandon(id, abandoned.revokeDevice)
        pushAbandon(abandoned, vault)
    }

    private suspend fun pushAbandon(
        abandoned: Abandoned,
        vault: Boolean,
    ) {
        // Nothing here to write — except a removed member, or a device fenced by a vault invite.
        val fenced =
            abandoned.removedMember != null ||
                (vault && abandoned.revokeDevice != null)
        // The push result is ignored, so a failed push does not undo the abandon.
        if (fenced) push()
    }

    /** Undoes a created invite: deletes its mailbox, then fences and drops it. */
    private suspend fun rollback(id: String) {
        val vault = current(id)?.kind == InviteKind.VAULT
        val abandoned = port.inviteAbandon(id)
        _steps.update { it - id }
        try {
            // The mailbox is deleted before fencing. If this fails, the device is not fenced,
            // dropInvite is not called and nothing is pushed.
            revokeMailbox(id)
        } catch (plain: CancellationException) {
            // Cancellation must propagate.
            throw plain
        } catch (e: Exception) {
            // Only the exception type is logged, not its message.
            LOG.log(Level.INFO, "pairing revoke failed: ${e::class.java.simpleName}")
            return
        }
        finishAbandon(id, abandoned.revokeDevice)
        pushAbandon(abandoned, vault)
    }

    /** Deletes the invite's mailbox; one already gone counts as done. */
    private suspend fun revokeMailbox(id: String) {
        try {
            // A mailbox that is already gone counts as deleted, so a repeated rollback still
            // reaches finishAbandon.
            api.delete(group().token, id)
        } catch (gone: MailboxException.Gone) {
            // Dead is what we wanted.
        }
    }

    /** Fences the revoked device, if any, then drops the invite and its step. */
    private suspend fun finishAbandon(
        id: String,
        revokeDevice: String?,
    ) {
        // A null device means the invite enrolled none, so no revoke call is made.
        if (revokeDevice != null) {
            val group = group()
            api.revokeDevice(group.token, group.id, revokeDevice)
        }
        port.dropInvite(id)
        // When the step is already gone, this removal changes nothing.
        _steps.update { it - id }
    }

    private class Group(
        val token: String,
        val id: String,
    )

    companion object {
        private val LOG = Logger.getLogger("tasks.sync.Invites")

        const val VAULT = "vault"

        /** Builds the inviter for vault pairing; [vault] must be a [DevicePairingPort]. */
        fun forVault(
            vault: SyncPort,
            api: MailboxApi,
            register: suspend (Registration) -> Unit,
            push: suspend () -> Boolean,
            localChange: () -> Unit = {},
            refused: suspend () -> Boolean = { false },
        ): Inviter {
            // Any other port throws IllegalArgumentException before an inviter is built.
            require(vault is DevicePairingPort) { "not the vault" }
            return Inviter(
                vault,
                VAULT,
                api,
                register,
                push,
                localChange,
                fenceIn = {},
                refused = refused,
            )
        }
    }
}
