package dev.tasks.app

import android.app.UiModeManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import dev.tasks.app.data.FailedList
import dev.tasks.app.data.OpenList
import dev.tasks.app.data.ThemeChoice
import dev.tasks.app.sync.Inviter
import dev.tasks.app.sync.Remover
import dev.tasks.app.sync.SetupState
import dev.tasks.app.sync.SyncHub
import dev.tasks.app.sync.SyncStatus
import dev.tasks.app.sync.UnpairReport
import dev.tasks.app.ui.settings.ListEnd
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uniffi.tasks_core.MemberInfo
import uniffi.tasks_core.RecoveryView
import uniffi.tasks_core.Role
import uniffi.tasks_core.VaultDevice

/**
 * Fire-and-forget: the launched job is not returned, so the caller cannot await or cancel this one
 * action apart from the scope.
 */
private fun syncUiLambda21(scope: CoroutineScope, hub: SyncHub, state: State<Boolean>, id: String) {
    scope.launch { syncUiAction(hub, state, id) }
}

/**
 * Null means the sync info could not be read, which callers can tell apart from a known false.
 */
private suspend fun isConfigured(list: OpenList): Boolean? =
    try {
        list.sync.syncInfo().configured
    } catch (ce: CancellationException) {
        throw ce
    } catch (e: Exception) {
        null
    }

/// Apply the chosen night mode to the whole app (API 31+ only); SYSTEM clears the
/// override back to the device setting.
fun ComponentActivity.setAppNightMode(theme: ThemeChoice) {
    if (Build.VERSION.SDK_INT < 31) return
    val mode =
        when (theme) {
            ThemeChoice.DARK -> UiModeManager.MODE_NIGHT_YES
            ThemeChoice.SYSTEM -> UiModeManager.MODE_NIGHT_AUTO
            ThemeChoice.LIGHT -> UiModeManager.MODE_NIGHT_NO
        }
    getSystemService(UiModeManager::class.java).setApplicationNightMode(mode)
}

/// Restore a trashed list, then emit a local change for it. Emits the change on
/// success only; any failure is returned as a failed Result.
suspend fun restoreList(list: OpenList, hub: SyncHub): Result<Unit> =
    try {
        // The local change is emitted only after restore returns, so a failed restore never
        // announces a change.
        list.lists.restore()
        // If this throws, the list is already restored but the result is still a failure.
        hub.localChange(list.id)
        Result.success(Unit)
    } catch (ce: CancellationException) {
        throw ce
    } catch (e: Exception) {
        Result.failure(e)
    }

private fun recoveryRecordLambda0(state: State<out SyncStatus>): SyncStatus = state.value

private fun recoveryRecordLambda1(state: State<UnpairReport>): UnpairReport = state.value

private fun recoveryRecordLambda4(state: MutableState<RecoveryView>, view: RecoveryView) {
    state.value = view
}

private fun rememberVaultInviterLambda2(
    state: MutableState<Inviter>,
    inviter: Inviter,
) {
    state.value = inviter
}

private fun peopleHostLambda0(state: State<out List<OpenList>>): List<OpenList> = state.value

private fun peopleHostLambda1(state: State<out Map<String, out List<String>>>): Map<String, List<String>> =
    state.value as Map<String, List<String>>

private fun peopleHostLambda6(state: State<out Map<String, out SyncStatus>>): Map<String, SyncStatus> =
    state.value as Map<String, SyncStatus>

private fun peopleHostLambda9(state: MutableState<List<MemberInfo>>, list: List<MemberInfo>) {
    state.value = list
}

private fun peopleHostLambda12(state: MutableState<Role>, role: Role) {
    state.value = role
}

fun peopleHostLambda21(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun peopleHostLambda24(state: MutableState<Remover>, remover: Remover) {
    state.value = remover
}

private fun peopleHostLambda26(state: State<Boolean>): Boolean = state.value

private fun inviteHostLambda0(state: State<out List<OpenList>>): List<OpenList> = state.value

private fun inviteHostLambda1(state: State<out Map<String, out List<String>>>): Map<String, List<String>> =
    state.value as Map<String, List<String>>

private fun inviteHostLambda6(
    state: MutableState<Inviter>,
    inviter: Inviter,
) {
    state.value = inviter
}

private fun addDeviceHostLambda3(
    state: MutableState<Inviter>,
    inviter: Inviter,
) {
    state.value = inviter
}

private fun devicesUiLambda2(state: State<out SyncStatus>): SyncStatus = state.value

private fun devicesUiLambda3(state: State<UnpairReport>): UnpairReport = state.value

fun devicesUiLambda6(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun devicesUiLambda9(state: MutableState<List<VaultDevice>>, list: List<VaultDevice>) {
    state.value = list
}

private fun devicesUiLambda15(state: MutableState<Map<String, String>>, map: Map<String, String>) {
    state.value = map
}

private fun devicesUiLambda18(state: MutableState<Boolean?>, b: Boolean?) {
    state.value = b
}

private fun devicesUiLambda21(state: MutableState<Boolean?>, b: Boolean?) {
    state.value = b
}

private fun listsUiLambda0(state: State<out List<OpenList>>): List<OpenList> = state.value

private fun listsUiLambda1(state: State<out List<FailedList>>): List<FailedList> = state.value

private fun listsUiLambda2(state: State<out Map<String, out List<String>>>): Map<String, List<String>> =
    state.value as Map<String, List<String>>

private fun listsUiLambda3(state: State<out Map<String, out SyncStatus>>): Map<String, SyncStatus> =
    state.value as Map<String, SyncStatus>

fun listsUiLambda7(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun listsUiLambda10(state: MutableState<Map<String, ListEnd>>, map: Map<String, ListEnd>) {
    state.value = map
}

private fun syncUiLambda0(state: State<Boolean>): Boolean = state.value

fun syncUiLambda1(state: State<out List<OpenList>>): List<OpenList> = state.value

private fun syncUiLambda2(state: State<out Map<String, out SyncStatus>>): Map<String, SyncStatus> =
    state.value as Map<String, SyncStatus>

private fun syncUiLambda3(state: State<out Map<String, out SetupState>>): Map<String, SetupState> =
    state.value as Map<String, SetupState>

private fun syncUiLambda4(state: State<out SyncStatus>): SyncStatus = state.value

private fun syncUiLambda5(state: State<out Map<String, out List<String>>>): Map<String, List<String>> =
    state.value as Map<String, List<String>>

/**
 * The whole set is replaced rather than mutated, so readers of this state see a new value on each
 * change.
 */
private fun syncUiLambda8(state: MutableState<Set<String>>, set: Set<String>) {
    state.value = set
}
