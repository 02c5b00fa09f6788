package dev.tasks.app.sync

import dev.tasks.app.data.OpenList
import java.io.IOException
import java.util.logging.Logger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import uniffi.tasks_core.HostStep
import uniffi.tasks_core.Registration

/**
 * Invites members to a list's sync group and tracks each invitation's outcome.
 *
 * @param refused whether registration was refused
 * @param legacyWindowOpen whether signup is open for code invitations
 */
class Inviter private constructor(
    private val sync: SyncPort,
    val listId: String,
    private val api: MailboxApi,
    private val register: suspend (Registration) -> Unit,
    private val push: suspend () -> Boolean,
    private val localChange: () -> Unit,
    private val memberNameOf: suspend (String) -> String,
    private val onMembersChanged: suspend () -> Unit = {},
    private val signupCode: suspend () -> String = { AccountStore.currentSignupCode() },
    private val signupPass: suspend () -> String = { AccountStore.currentSignupPass() },
    private val refused: suspend () -> Boolean = { AccountStore.refused },
    private val legacyWindowOpen: suspend () -> Boolean = { AccountStore.legacyWindowOpen },
) {
    // Builds memberNameOf from the list's current members, so a device id that matches no member
    // is labelled SOMEONE. localChange defaults to doing nothing.
    constructor(
        list: OpenList,
        api: MailboxApi,
        register: suspend (Registration) -> Unit,
        push: suspend () -> Boolean,
        localChange: () -> Unit = {},
        onMembersChanged: suspend () -> Unit = {},
        signupCode: suspend () -> String = { AccountStore.currentSignupCode() },
        signupPass: suspend () -> String = { AccountStore.currentSignupPass() },
        refused: suspend () -> Boolean = { AccountStore.refused },
        legacyWindowOpen: suspend () -> Boolean = { AccountStore.legacyWindowOpen },
    ) : this(list.sync, list.id, api, register, push, localChange,
        memberNameOf = { deviceId: String -> list.members().find { it.deviceId == deviceId }?.label ?: SOMEONE },
        onMembersChanged = onMembersChanged, signupCode = signupCode,
        signupPass = signupPass, refused = refused, legacyWindowOpen = legacyWindowOpen,
    )

    /** The relay token and group id this list syncs with. */
    private class Group(val token: String, val id: String)

    // Fails at construction, not at first invite, when the list's sync does not implement
    // InvitePort.
    private val port: InvitePort =
        sync as? InvitePort ?: throw IllegalArgumentException("not a core list")

    private val lock = Mutex()

    private val names = HashMap<String, String>()

    private val _outcomes = MutableStateFlow<Map<String, InviteOutcome>>(emptyMap())
    val outcomes: StateFlow<Map<String, InviteOutcome>> = _outcomes.asStateFlow()

    private val _unreachable = MutableStateFlow<Set<String>>(emptySet())
    val unreachable: StateFlow<Set<String>> = _unreachable.asStateFlow()

    private val _relayLimits = MutableStateFlow<Map<String, String>>(emptyMap())
    val relayLimits: StateFlow<Map<String, String>> = _relayLimits.asStateFlow()

    private val _steps = MutableStateFlow<Map<String, HostStep>>(emptyMap())
    val steps: StateFlow<Map<String, HostStep>> = _steps.asStateFlow()

    private val signupSlots = HashMap<String, ByteArray>()

    /** The group this list syncs in; fails when sync is not configured. */
    private suspend fun group(): Group {
        val info = sync.syncInfo()
        val token = sync.relayToken()
        val groupId = info.groupId
        // All three must be present: a configured group with no relay token or no group id still
        // counts as sync being off. Callers see this as an IOException.
        if (!info.configured || token == null || groupId == null) {
            throw IOException("sync is off for this list")
        }
        return Group(token, groupId)
    }

    // Only ports that also implement DevicePairingPort can pair devices; any other port throws
    // IllegalStateException here.
    private fun pairing(): DevicePairingPort = port as? DevicePairingPort ?: error("not the vault")

    companion object {
        // Fallback label for a device id that matches no member of the list.
        const val SOMEONE = "Someone"
        const val VAULT = "vault"

        private val LOG: Logger = Logger.getLogger("Inviter")
    }
}
