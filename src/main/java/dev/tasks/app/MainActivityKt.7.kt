package dev.tasks.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.tasks.app.data.displayNames
import dev.tasks.app.data.OpenList
import dev.tasks.app.sync.SyncHub
import dev.tasks.app.sync.SyncStatus
import dev.tasks.app.sync.syncSummary
import dev.tasks.app.ui.settings.ListEnd
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

// This file is an excerpt of the MainActivity top-level declarations. It holds the
// sync screen state, its launched effects, and small state accessors it relies on.
// Members used here but declared elsewhere:
// private suspend fun isConfigured(list: OpenList): Boolean?
// private fun listsUiLambda0(state: State<List<OpenList>>): List<OpenList>
// private fun syncUiLambda0(state: State<Boolean>): Boolean
// internal fun syncUiLambda1(state: State<List<OpenList>>): List<OpenList>
// private fun syncUiLambda2(state: State<Map<String, SyncStatus>>): Map<String, SyncStatus>
// private fun syncUiLambda3(state: State<Map<String, SetupState>>): Map<String, SetupState>
// private fun syncUiLambda4(state: State<SyncStatus>): SyncStatus
// private fun syncUiLambda5(state: State<Map<String, List<String>>>): Map<String, List<String>>
// private fun syncUiLambda8(state: MutableState<Set<String>>, set: Set<String>)
// private fun syncUiLambda21(scope: CoroutineScope, hub: SyncHub, state: State<List<OpenList>>, id: String)

private val noUnreachable: StateFlow<Boolean> =
    kotlinx.coroutines.flow.MutableStateFlow(false)

private fun listsUiPort(
    state: State<List<OpenList>>,
    id: String
): OpenList {
    val match = { list: OpenList ->
        list.id == id
    }
    // first throws NoSuchElementException when no list has this id.
    return listsUiLambda0(state).first { list ->
        match(list)
    }
}

private fun listsUiLambda6(state: MutableIntState): Int {
    return state.intValue
}

private fun listsUiLambda9(state: MutableState<Map<String, ListEnd>>): Map<String, ListEnd> {
    return state.value
}

@Composable
private fun syncUi(
    hub: SyncHub,
    scope: kotlinx.coroutines.CoroutineScope,
    notice: dev.tasks.app.sync.DeletionNotice?
): dev.tasks.app.ui.settings.SyncUi {
    // Without a notice, a flow that stays false is used, so the summary never reports anything
    // unreachable.
    val unreachable = notice?.unreachable ?: noUnreachable
    val unreachableState = unreachable.collectAsStateWithLifecycle()
    val listsState = dev.tasks.app.data.ListsHolder.lists.collectAsStateWithLifecycle()
    val statuses = hub.statuses.collectAsStateWithLifecycle()
    val setups = hub.setups.collectAsStateWithLifecycle()
    val vaultStatus = hub.vaultStatus.collectAsStateWithLifecycle()
    val others = dev.tasks.app.data.ListsHolder.others.collectAsStateWithLifecycle()
    val names = displayNames(syncUiLambda1(listsState), syncUiLambda5(others))
    val port = dev.tasks.app.data.VaultHolder.opened()
    // Remembered across recompositions and empty until the first check finishes, so every live
    // list without a setup entry counts as unconfigured until then.
    val configuredState = remember {
        mutableStateOf<Set<String>>(emptySet())
    }
    val vaultConfiguredState = remember { mutableStateOf(false) }

    // Recheck which lists have sync set up whenever the lists, their statuses or their setups change.
    LaunchedEffect(syncUiLambda1(listsState), syncUiLambda2(statuses), syncUiLambda3(setups)) {
        syncUiLambda8(
            configuredState,
            syncUiLambda1(listsState)
                .filter {
                    // isConfigured may return null; only an explicit true counts as configured.
                    isConfigured(
                        it
                    ) == true
                }
                .mapTo(HashSet()) { it.id }
        )
    }

    // Any failure other than cancellation reads as an unconfigured vault.
    LaunchedEffect(port, syncUiLambda4(vaultStatus)) {
        syncUiLambda11(
            vaultConfiguredState,
            try {
                // A missing port or sync info counts as not configured.
                port?.syncInfo()?.configured == true
            } catch (e: CancellationException) {
                // Rethrowing cancellation lets the effect stop when its keys change or it leaves
                // composition; otherwise the catch below would swallow it and still write false.
                throw e
            } catch (e: Exception) {
                false
            }
        )
    }
    val configuredNow = syncUiLambda1(listsState).filter { it.id in syncUiLambda7(configuredState) }
    // A configured list without a status yet counts as Off.
    val perList = configuredNow.map { syncUiLambda2(statuses)[it.id] ?: SyncStatus.Off }
    val vaultLine = syncUiLambda4(vaultStatus)
    // The vault's status joins the summary only when the vault is configured.
    val all = perList + listOfNotNull(vaultLine.takeIf { syncUiLambda10(vaultConfiguredState) })
    // A list counts as unconfigured only if it is not deleted, not found configured, and has no
    // entry in setups, so lists mid-setup are left out.
    val unconfigured = syncUiLambda1(listsState).count {
        !it.deleted && it.id !in syncUiLambda7(
            configuredState
        ) && it.id !in syncUiLambda3(setups)
    }
    val summary = syncSummary(all, syncUiLambda3(setups).values, unconfigured, syncUiLambda0(unreachableState))
    // getValue throws if displayNames has no entry for a deleted list's id.
    val deleted = syncUiLambda1(listsState)
        .filter { it.deleted }
        .map { dev.tasks.app.ui.settings.DeletedListUi(it.id, names.getValue(it.id)) }
    return dev.tasks.app.ui.settings.SyncUi(
        summary,
        { syncUiLambda18(scope, hub) },
        deleted,
        { id -> syncUiLambda21(scope, hub, listsState, id) }
    )
}

private fun syncUiLambda7(state: MutableState<Set<String>>): Set<String> {
    return state.value
}

private fun syncUiLambda10(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun syncUiLambda11(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun syncUiLambda18(scope: kotlinx.coroutines.CoroutineScope, hub: SyncHub) {
    // Fire-and-forget, so the callback returns before syncing finishes.
    scope.launch {
        hub.syncAll()
    }
}
