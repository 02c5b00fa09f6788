/*
 * Runs one sync pass in two stages: a reconcile report, when there is one, sets the shared
 * recovery flag and drives list refreshes, then four account steps run in a fixed order. The hub
 * is read through the Ref at each notice, so it reaches whatever hub the caller holds there then.
 */
package dev.tasks.app

import dev.tasks.app.data.ListsHolder
import dev.tasks.app.data.VaultHolder
import dev.tasks.app.sync.AccountKeeper
import dev.tasks.app.sync.ChangeEmailResult
import dev.tasks.app.sync.ChangePasswordResult
import dev.tasks.app.sync.RotateResult
import dev.tasks.app.sync.SyncHub
import dev.tasks.app.sync.VaultReconciler
import dev.tasks.app.ui.TasksViewModel

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

/** Reconciles the vault and refreshes cut-off lists, then resumes pending account changes, telling the hub about each one that completes. */
internal suspend fun runSyncSteps(
    reconciler: VaultReconciler?,
    recoveringStill: AtomicBoolean,
    vm: TasksViewModel,
    account: AccountKeeper?,
    hub: Ref.ObjectRef<SyncHub>,
) {
    reconciler?.reconcile()?.let { report ->
        recoveringStill.set(report.again)
        // The view model reloads only when at least one list was refreshed; an empty cut-off set
        // skips the reload.
        if (report.cutOff.isNotEmpty()) {
            for (s in report.cutOff) ListsHolder.refresh(s)
            vm.reload()
        }
        VaultHolder.refreshOpenOn()
    }
    // With no account keeper the account steps are skipped, though reconciliation above has
    // already run.
    val keeper = account ?: return
    // Each completed step notifies the hub on its own, so two finished steps give two vaultChanged
    // calls.
    if (keeper.resumePasswordChange() == ChangePasswordResult.Done) hub.element.vaultChanged()
    if (keeper.resumeRotation() == RotateResult.Done) hub.element.vaultChanged()
    if (keeper.repairRow() == RotateResult.Done) hub.element.vaultChanged()
    if (keeper.resumeEmailChange() == ChangeEmailResult.Done) hub.element.vaultChanged()
}
