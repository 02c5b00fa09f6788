package dev.tasks.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import dev.tasks.app.sync.RelayAuthority
import dev.tasks.app.sync.Remover
import dev.tasks.app.sync.SyncHub
import dev.tasks.app.ui.settings.listWrite
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uniffi.tasks_core.MemberInfo
import uniffi.tasks_core.Role

private fun peopleHostMembers(state: MutableState<List<MemberInfo>>): List<MemberInfo> = state.value

private fun peopleHostRole(state: MutableState<Role>): Role = state.value

private val peopleHostFlag = { state: MutableState<Boolean> -> state.value }

private val setPeopleHostFlag = { state: MutableState<Boolean> ->
    { value: Boolean -> state.value = value }
}

private val peopleHostBusy = { state: MutableState<Boolean> -> state.value }

private val setPeopleHostBusy = { state: MutableState<Boolean> ->
    { value: Boolean -> state.value = value }
}

private val peopleHostCount = { state: MutableIntState -> state.intValue }

private val peopleHostRemover = { state: MutableState<Remover?> -> state.value }

/// Run a people-list write chained off the local-change notice, then bump
/// the host's counter when the write succeeded.
private suspend fun peopleHostWrite(
    onMembersChanged: suspend () -> Unit,
    hub: SyncHub,
    listId: String,
    count: MutableIntState,
    block: suspend () -> Unit,
): Result<Unit> {
    val result = listWrite(block, { hub.localChange(listId) }, onMembersChanged)
    // A failed write leaves the counter unchanged.
    if (result.isSuccess) peopleHostSetCount(count, peopleHostCount(count) + 1)
    return result
}

/// Run a removal through [peopleHostWrite], then, if it succeeded and a
/// remover is active, hand the removal to it in the given scope. The
/// write's result is returned either way.
private fun peopleHostRemoval(
    onMembersChanged: suspend () -> Unit,
    hub: SyncHub,
    listId: String,
    count: MutableIntState,
    scope: CoroutineScope,
    remover: MutableState<Remover?>,
    block: suspend () -> Unit,
): suspend () -> Result<Unit> =
    {
        peopleHostWrite(onMembersChanged, hub, listId, count, block).also {
            // The remover is read after the write finishes, so whichever remover is active at that
            // moment is the one used.
            val active = peopleHostRemover(remover)
            // Launched rather than awaited, so the caller gets the write's result without waiting
            // on the removal.
            if (it.isSuccess && active != null) scope.launch { peopleHostRemovalAction(active, count) }
        }
    }

/// Pass authority for the list to the relay once the local result
/// succeeded. Best effort: failures other than cancellation are ignored.
private fun peopleHostToRelay(
    scope: CoroutineScope,
    authority: RelayAuthority,
    listId: String,
    result: Result<Unit>,
): Result<Unit> {
    if (result.isSuccess) {
        scope.launch {
            try {
                authority.pass(listId)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the launched job still stops when the scope is
                // cancelled; the broad catch below would otherwise swallow it.
                throw e
            } catch (_: Exception) {
            }
        }
    }
    // The result is returned immediately and unchanged; the relay pass runs later and cannot alter
    // it.
    return result
}
