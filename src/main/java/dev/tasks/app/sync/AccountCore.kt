/*
 * Defines the account key operations that sync depends on: blinding, finishing, entropy and phrase
 * handling, and signing; every member suspends except newEntropy.
 */
package dev.tasks.app.sync

import uniffi.tasks_core.BlindRequest

interface AccountCore {
    suspend fun blind(key: ByteArray, kind: PassKind): BlindRequest

    suspend fun finish(key: ByteArray, secret: ByteArray, signature: ByteArray): String

    fun newEntropy(): String

    suspend fun publicKeyFromEntropy(entropy: String): ByteArray

    /**
     * Takes the same phrase and nonce as signWithPhrase, plus a request body.
     */
    suspend fun signProofWithPhrase(phrase: String, nonce: ByteArray, body: ByteArray): ByteArray

    suspend fun openPasswordBundle(locator: String, password: String, blob: ByteArray): String

    suspend fun phraseLocator(phrase: String): String

    suspend fun signWithEntropy(entropy: String, nonce: ByteArray): ByteArray

    suspend fun signWithPhrase(phrase: String, nonce: ByteArray): ByteArray
}
