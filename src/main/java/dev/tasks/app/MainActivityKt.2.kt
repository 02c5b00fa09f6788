package dev.tasks.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.tasks.app.data.ListsHolder
import dev.tasks.app.data.displayNames
import dev.tasks.app.sync.Inviters
import dev.tasks.app.sync.PeoplePort
import dev.tasks.app.sync.RelayAuthority
import dev.tasks.app.sync.Remover
import dev.tasks.app.sync.Removers
import dev.tasks.app.sync.SyncHub
import dev.tasks.app.ui.settings.PeopleSheet
import dev.tasks.app.ui.settings.PeopleUi
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import uniffi.tasks_core.MemberInfo
import uniffi.tasks_core.Role

/**
 * Constant false flow collected when no remover is resolved, so removeArmed stays false and the
 * collector always has a flow to read.
 */
private val noPrompt: StateFlow<Boolean> = MutableStateFlow(false)

/**
 * The "People" sheet for [listId]: members, roles and the member actions.
 * Renders nothing for a list whose sync has no people port.
 * See `PeopleSheet` for the rendering.
 */
@Composable
private fun PeopleHost(
    listId: String,
    hub: SyncHub,
    removers: Removers,
    inviters: Inviters,
    authority: RelayAuthority?,
    scope: CoroutineScope,
    onInvite: (String) -> Unit,
    onMembersChanged: suspend () -> Unit,
    onDismiss: () -> Unit,
) {
    val lists by ListsHolder.lists.collectAsStateWithLifecycle()
    val others by ListsHolder.others.collectAsStateWithLifecycle()
    // Rows marked deleted count as absent, so a deleted list also closes the sheet.
    val list = lists.firstOrNull { it.id == listId && !it.deleted }
    // A removed local list resolves to no row: close the sheet — it is gone.
    LaunchedEffect(list == null) { if (list == null) onDismiss() }
    if (list == null) return
    val port = list.sync as? PeoplePort ?: return
    // The roster uses the same merged display name as the list screen.
    val names = displayNames(lists, others)
    val statuses by hub.statuses.collectAsStateWithLifecycle()
    var members by remember(listId) { mutableStateOf<List<MemberInfo>>(emptyList()) }
    var myRole by remember(listId) { mutableStateOf<Role?>(null) }
    var synced by remember(listId) { mutableStateOf(false) }
    // Whether the core has made this list read-only; read with the roster.
    var removed by remember(listId) { mutableStateOf(false) }
    // A change to this counter re-runs the roster read below. It is handed to the write helpers
    // and is not keyed to the list.
    val reads = remember { mutableIntStateOf(0) }
    // The resolved remover for this list; its prompt drives `removeArmed`.
    // Resolved off the main thread, keyed to the list.
    val removerState = remember(listId) { mutableStateOf<Remover?>(null) }
    LaunchedEffect(listId, removers) {
        // Any failure while resolving leaves the remover null, which hides remove, leave and key
        // change. Cancellation is rethrown so a superseded lookup stops.
        removerState.value = try {
            removers.forList(list)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }
    val remover = removerState.value
    val removeArmed by (remover?.prompt ?: noPrompt).collectAsStateWithLifecycle()
    // Refresh when the list identity, its sync status, a write, or the prompt changes.
    LaunchedEffect(listId, statuses[listId], reads.intValue, removeArmed) {
        // A failed read keeps the previous values; cancellation still propagates.
        try {
            // Fields are assigned one at a time. If a later call throws, the fields before it
            // already hold the new values.
            members = port.members()
            myRole = port.myRole()
            synced = list.sync.syncInfo().configured
            removed = port.removed()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
        }
    }
    // A read-only list renders no write surface here.
    val writable = synced && !removed
    // Removal controls need a resolved remover on a writable list.
    val rem = if (writable) remover else null

    // Role changes are written, then relayed through `toRelay`.
    val setRole: (suspend (String, Role) -> Result<Unit>)? =
        if (!writable) null else
        remember(listId, port, hub, onMembersChanged, scope, authority) {
            { name: String, role: Role ->
                toRelay(scope, authority, listId, write(onMembersChanged, hub, listId, reads) {
                    port.setRoleByName(name, role)
                })
            }
        }

    // Transfer by name, written and relayed like role changes.
    val transfer: (suspend (String) -> Result<Unit>)? =
        if (!writable) null else
        remember(listId, port, hub, onMembersChanged, scope, authority) {
            { key: String ->
                toRelay(scope, authority, listId, write(onMembersChanged, hub, listId, reads) {
                    port.transferSync(key)
                })
            }
        }

    // Removes a member through `removal`.
    val remove: (suspend (String) -> Result<Unit>)? =
        if (rem == null) null else
        remember(hub, listId, onMembersChanged, removerState, scope, port) {
            { name: String ->
                removal(onMembersChanged, hub, listId, reads, scope, removerState) {
                    port.removeMember(name)
                }.invoke()
            }
        }

    // Leaves the list through `removal`.
    val leave: (suspend () -> Result<Unit>)? =
        if (rem == null) null else {
            // Remembered per port so each recomposition passes the same function to removal.
            val leaveList: suspend () -> Unit = remember(port) { { port.leaveList() } }
            removal(onMembersChanged, hub, listId, reads, scope, removerState, leaveList)
        }

    // Rotates the key; a false result means the change was not pushed.
    val changeKey: (suspend () -> Result<Unit>)? =
        if (rem == null) null else
        remember(rem) {
            {
                try {
                    // False becomes an IOException failure, and other exceptions become failures
                    // too. Only cancellation escapes.
                    if (rem.changeKey()) Result.success(Unit)
                    else Result.failure(IOException("not pushed"))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Result.failure(e)
                }
            }
        }

    // Written by name without relaying.
    val sync: suspend (String) -> Result<Unit> = remember(listId, port, onMembersChanged, hub) {
        { name: String ->
            write(onMembersChanged, hub, listId, reads) { port.push(name) }
        }
    }

    // The invite affordance is offered only for a writable list.
    val invite: (() -> Unit)? =
        if (writable) remember(listId, onInvite) { { onInvite(listId) } } else null
    // Falls back to the list's own name when the merged map has no entry for it.
    PeopleSheet(
        names[listId] ?: list.name,
        PeopleUi(
            members, myRole, sync, setRole, transfer, remove, leave, invite, changeKey,
            removeArmed, removed,
        ),
        onDismiss,
    )
}
