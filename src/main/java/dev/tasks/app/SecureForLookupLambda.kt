package dev.tasks.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
import dev.tasks.app.data.VaultHolder
import dev.tasks.app.sync.Unpairer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async

private class SecureForLookupLambda(
    private val activity: MainActivity, private val unpairer: Unpairer,
    private val recoveryReads: MutableIntState, private val secureFor: MutableState<String?>,
) {
    suspend operator fun invoke(id: String): Boolean {
        // Prefer the device's own name; otherwise fall back to a short id prefix.
        // A missing vault or a failed lookup means "no name", not a hard failure.
        val name = (try {
            VaultHolder.opened()?.devices()?.find { it.vaultDeviceId == id }?.name?.trim()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        })?.takeIf { it.isNotEmpty() } ?: id.take(6)
        // await rethrows any failure of the unpair start.
        val result = activity.lifecycleScope.async { UnpairStartLambda(unpairer, id).invoke(this@async) }.await()
        // Both updates happen only after start returns, true or false.
        recoveryReads.intValue++
        secureFor.value = name
        return result
    }
}
