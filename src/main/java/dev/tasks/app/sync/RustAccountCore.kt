/*
 * Adapts the AccountCore contract to free functions of the tasks_core binding. Each suspend method
 * switches to the IO dispatcher, makes one core call with its arguments, and returns the core's
 * result unchanged, so any exception thrown by the core reaches the caller. Only newEntropy stays
 * synchronous, and it generates its key material locally rather than in the core.
 */
package dev.tasks.app.sync

import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uniffi.tasks_core.BlindRequest
import uniffi.tasks_core.PassPurpose
import uniffi.tasks_core.accountPublicKeyFromEntropy
import uniffi.tasks_core.openPasswordEntropyAt
import uniffi.tasks_core.passBlind
import uniffi.tasks_core.passFinish
import uniffi.tasks_core.signAccountNonceWithEntropy
import uniffi.tasks_core.signAccountNonceWithPhrase
import uniffi.tasks_core.signAccountProofWithPhrase

/**
 * [AccountCore] over the account API in the shared Rust core. New entropy is 16 random bytes,
 * base64-encoded; every core call runs on [Dispatchers.IO].
 */
object RustAccountCore : AccountCore {
    override fun newEntropy(): String {
        val bytes = ByteArray(16)
        // A new SecureRandom per call fills the 16 bytes, which gives 128 bits of fresh randomness
        // before encoding.
        SecureRandom().nextBytes(bytes)
        return AccountApi.b64(bytes)
    }

    override suspend fun publicKeyFromEntropy(entropy: String) = withContext(Dispatchers.IO) {
        accountPublicKeyFromEntropy(entropy)
    }

    /**
     * Takes the entropy string itself, whereas signWithPhrase below takes a phrase; both pass the
     * nonce bytes through unchanged.
     */
    override suspend fun signWithEntropy(entropy: String, nonce: ByteArray) = withContext(Dispatchers.IO) {
        signAccountNonceWithEntropy(entropy, nonce)
    }

    override suspend fun signWithPhrase(phrase: String, nonce: ByteArray) = withContext(Dispatchers.IO) {
        signAccountNonceWithPhrase(phrase, nonce)
    }

    override suspend fun signProofWithPhrase(phrase: String, nonce: ByteArray, body: ByteArray) =
        withContext(Dispatchers.IO) { signAccountProofWithPhrase(phrase, nonce, body) }

    override suspend fun openPasswordBundle(locator: String, password: String, blob: ByteArray) =
        withContext(Dispatchers.IO) { openPasswordEntropyAt(locator, password, blob) }

    // Qualified so it calls the core function rather than this member.
    override suspend fun phraseLocator(phrase: String) =
        withContext(Dispatchers.IO) { uniffi.tasks_core.phraseLocator(phrase) }

    override suspend fun blind(key: ByteArray, kind: PassKind): BlindRequest = withContext(Dispatchers.IO) {
        // Only GROUP selects the group purpose; every other PassKind value, including any added
        // later, maps to PassPurpose.SIGNUP.
        passBlind(key, if (kind == PassKind.GROUP) PassPurpose.GROUP else PassPurpose.SIGNUP)
    }

    override suspend fun finish(key: ByteArray, secret: ByteArray, signature: ByteArray) =
        withContext(Dispatchers.IO) { passFinish(key, secret, signature) }
}
