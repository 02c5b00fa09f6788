/*
 * Posts at most one pairing-request notice per run to the view model. Each notified pairing is
 * recorded in the shared noticedPairings set, which pairingNotice receives on later runs.
 */
package dev.tasks.app

import androidx.compose.runtime.State
import dev.tasks.app.sync.pairingNotice
import dev.tasks.app.sync.seenOnTheSheet
import dev.tasks.app.ui.TasksViewModel
import kotlinx.coroutines.CoroutineScope
import uniffi.tasks_core.HostStep

internal class PairNoticeLambda(
    private val sheetOpen: Boolean, private val vm: TasksViewModel,
    private val pairSteps: State<Map<String, HostStep>>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Suppress pairings already seen on the sheet.
        noticedPairings.addAll(seenOnTheSheet(pairSteps.value, sheetOpen))
        val notice = pairingNotice(pairSteps.value, noticedPairings, sheetOpen) ?: return
        // Recorded before notifying, so the set already holds it when the next run asks
        // pairingNotice.
        noticedPairings.add(notice.first)
        vm.notifyPairRequest(notice.second)
    }
}
