package dev.tasks.app

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import dev.tasks.app.data.Display
import dev.tasks.app.data.OpenOn
import dev.tasks.app.data.Startup
import dev.tasks.app.sync.AccountState
import dev.tasks.app.sync.DeviceRow
import dev.tasks.app.sync.InviteJoinPort
import dev.tasks.app.sync.JoinError
import dev.tasks.app.ui.TasksState
import dev.tasks.app.update.LatestVersion
import dev.tasks.app.update.UpdateResult
import uniffi.tasks_core.HostStep

class MainActivity : ComponentActivity() {
}

// State readers and writers used by the onCreate composition.
private fun readInt(state: State<Int>): Int = state.value

/**
 * Reading value inside a composition records the read, so the calling composable recomposes
 * whenever this state is written.
 */
private fun readStartup(state: State<Startup>): Startup = state.value

private fun setLatestVersion(state: MutableState<LatestVersion?>, value: LatestVersion?) {
    // Assigning value notifies every reader of this state, including when null is passed.
    state.value = value
}

private fun setUpdateResult(
    state: MutableState<UpdateResult?>,
    value: UpdateResult?,
) {
    state.value = value
}

private fun setCount(state: MutableIntState, value: Int) {
    // Writing intValue keeps the count unboxed; going through a generic State<Int> view would box
    // every update.
    state.intValue = value
}

private fun setDevices(
    state: MutableState<List<DeviceRow>>,
    value: List<DeviceRow>,
) {
    // Readers learn of a change only through this assignment; an edited list must be passed in as
    // a new value.
    state.value = value
}

private fun readString(state: State<String>): String = state.value

private fun readInviteJoinPorts(state: State<List<InviteJoinPort>>): List<InviteJoinPort> = state.value

private fun readJoinErrors(state: State<Map<String, JoinError>>): Map<String, JoinError> = state.value

private fun setPendingNames(state: MutableState<List<String>>, value: List<String>) {
    state.value = value
}

private fun setInputText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readText(state: State<String>): String = state.value

private fun readHostSteps(state: State<Map<String, HostStep>>): Map<String, HostStep> = state.value

private fun setStatusText(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readAccountState(state: State<AccountState>): AccountState = state.value

private fun setErrorText(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setMessageText(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun readFlag(state: State<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readEnabled(state: State<Boolean>): Boolean = state.value

private fun readOpenOn(state: State<OpenOn>): OpenOn = state.value

private fun readTasksState(state: State<TasksState>): TasksState = state.value

private fun readDisplay(state: State<Display>): Display = state.value
