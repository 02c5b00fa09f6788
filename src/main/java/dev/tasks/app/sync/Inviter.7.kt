package dev.tasks.app.sync

import java.util.HashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import uniffi.tasks_core.HostStep
import uniffi.tasks_core.MailboxSlots

class Inviter(
    private val api: MailboxApi,
    private val memberNameOf: suspend (String) -> String,
    private val port: InvitePort,
) {
    /**
     * A plain HashMap, so every read and write goes through synchronized(names).
     */
    private val names = HashMap<String, String>()
    private val _outcomes = MutableStateFlow<Map<String, InviteOutcome>>(emptyMap())

    private class Group(val token: String, val id: String)

/** Name of the member behind the device registered for invite [id]; null if none is known or the lookup fails. */
    private suspend fun memberName(id: String): String? =
        try {
            port.deviceMember(port.inviteRegistration(id).deviceId)?.let { memberNameOf(it) }
        } catch (e: CancellationException) {
            // CancellationException is an Exception too, so it is rethrown first; otherwise a
            // cancelled lookup would come back as a null name and the coroutine would carry on.
            throw e
        } catch (e: Exception) {
            null
        }

    private fun joined(id: String) = _outcomes.value[id] is InviteOutcome.Joined

/** Runs one invite step. A key the host hands over is posted to the group's mailbox
 *  and the step is run again with it; a confirmed name is remembered for [id]. */
    private suspend fun step(id: String, slots: MailboxSlots): HostStep {
        val first = port.inviteStep(id, slots)
        // A wrong code: roll back the invite, forget its name and record the outcome.
        if (first is HostStep.WrongCode) {
            rollback(id)
            synchronized(names) { names.remove(id) }
            // update retries on contention, so outcomes recorded at the same time for other
            // invites are kept.
            _outcomes.update { it + (id to InviteOutcome.WrongCode) }
            return first
        }
        val result =
            if (first is HostStep.PostKey) {
                val g = group()
                api.putSlot(g.token, id, MailboxSlot.KEY, first.bytes)
                // The second step is run with the bytes that were just posted.
                port.inviteStep(id, slots.copy(bytes = first.bytes))
            } else {
                first
            }
        if (result is HostStep.Confirm) synchronized(names) { names[id] = result.name }
        return result
    }
}
