/*
 * Implements RecoveryCore by forwarding each call unchanged to the uniffi tasks_core bindings,
 * running every call on Dispatchers.IO so the native work happens off the caller's dispatcher.
 */
package dev.tasks.app.sync

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Adapta las llamadas de recovery Rust; toda llamada corre en [Dispatchers.IO]. */
object RustRecoveryCore : RecoveryCore {
    override suspend fun phraseLocator(phrase: String): String =
        withContext(Dispatchers.IO) { uniffi.tasks_core.phraseLocator(phrase) }

    override suspend fun passwordLocator(vaultId: String): String =
        withContext(Dispatchers.IO) { uniffi.tasks_core.passwordLocator(vaultId) }

    override suspend fun openPasswordEntropy(vaultId: String, password: String, blob: ByteArray): String =
        withContext(Dispatchers.IO) { uniffi.tasks_core.openPasswordEntropy(vaultId, password, blob) }

    /**
     * Wraps the native recovery vault host in CoreRecoveryHost, so callers receive the
     * RecoveryHost interface rather than the generated binding type.
     */
    override suspend fun openVaultHost(dir: String, phrase: String, blob: ByteArray): RecoveryHost =
        withContext(Dispatchers.IO) { CoreRecoveryHost(uniffi.tasks_core.openRecoveryVaultHost(dir, phrase, blob)) }
}
