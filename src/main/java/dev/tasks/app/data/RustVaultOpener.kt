package dev.tasks.app.data

import java.io.File
import uniffi.tasks_core.TasksCore

/**
 * The production [VaultOpener]: opens the per-device vault through the uniffi [TasksCore] handle
 * ([TasksCore.openVault]). Any failure propagates. [RustVault] is the wrapper.
 */
internal object RustVaultOpener : VaultOpener {
    override fun open(filesDir: File): VaultPort {
        // Nothing is caught here, so an open failure reaches the caller and no wrapper is made.
        val core = TasksCore.openVault(filesDir.path)
        return RustVault(core)
    }
}
