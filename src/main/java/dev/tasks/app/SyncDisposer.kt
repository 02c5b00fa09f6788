/*
 * Ends one sync session when its Compose effect is disposed: removes the lifecycle observer, then
 * stops the hub.
 */
package dev.tasks.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import dev.tasks.app.sync.SyncHub
import dev.tasks.app.sync.SyncRegistry
import dev.tasks.app.ui.TasksViewModel

class SyncDisposer(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val hub: SyncHub,
    private val vm: TasksViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        hub.stop()
        // Identity checks clear only this hub, leaving any other hub already assigned to either
        // slot untouched.
        if (vm.sync === hub) vm.sync = null
        if (SyncRegistry.hub === hub) SyncRegistry.hub = null
    }
}
