package dev.tasks.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import dev.tasks.app.data.DisplayStore
import dev.tasks.app.data.ListsHolder
import dev.tasks.app.data.StartView
import dev.tasks.app.data.VaultHolder
import dev.tasks.app.data.startView
import dev.tasks.app.sync.Unpairer
import dev.tasks.app.ui.ListView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uniffi.tasks_core.VaultDevice

internal fun readDeviceCount(state: MutableIntState): Int = state.intValue

private fun readDevices(state: MutableState<List<VaultDevice>>): List<VaultDevice> =
    state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readNames(state: MutableState<Map<String, String>>): Map<String, String> =
    state.value

private fun readOpenFlag(state: MutableState<Boolean?>): Boolean? = state.value

private fun readBusyFlag(state: MutableState<Boolean?>): Boolean? = state.value

// Tapping a device: report its trimmed name (or the id's first 6 chars), then unpair it in the background.
private fun onDeviceSelected(
    showToast: (String) -> Unit,
    scope: CoroutineScope,
    devices: MutableState<List<VaultDevice>>,
    unpairer: Unpairer,
    refreshTick: MutableIntState,
    id: String,
) {
    // A name that trims to empty is treated like an unknown id, so both show the id prefix; an id
    // shorter than six chars is shown whole.
    val name =
        devices
            .value
            .find { it.vaultDeviceId == id }
            ?.name
            ?.trim()
            ?.takeIf { it.isNotEmpty() } ?: id.take(6)
    showToast(name)
    // The toast is shown before this launch, so it appears even if the unpair later fails, and
    // this function returns without waiting.
    scope.launch { unpairDeviceBlock(unpairer, id, refreshTick) }
}

/** Resolve the launch view from the open-on setting, the last opened list and the non-deleted lists. */
internal fun coldStartView(store: DisplayStore): ListView =
    when (
        val view = startView(
            VaultHolder.openOn.value,
            store.lastList(),
            ListsHolder.lists.value.filter { !it.deleted }.mapTo(HashSet()) { it.id },
        )
    ) {
        // This when has no else branch, so a new StartView case won't compile until it is mapped
        // here.
        StartView.All -> ListView.All
        is StartView.One -> ListView.One(view.listId)
    }
