package dev.tasks.app

import dev.tasks.app.data.OpenOn
import dev.tasks.app.data.VaultHolder
import dev.tasks.app.sync.SyncHub

import java.util.concurrent.CancellationException

/**
 * Saves the open-on choice. A failed save returns without telling [SyncHub].
 */
internal class SetOpenOnLambda(private val choice: OpenOn, private val hub: SyncHub) {
    suspend operator fun invoke() {
        try {
            // Errors here are dropped silently; cancellation is the only exception that escapes.
            VaultHolder.setOpenOn(choice)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Returning here skips vaultChanged entirely.
            return
        }
        // Best-effort: a failure here is ignored.
        try {
            hub.vaultChanged()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
        }
    }
}
