package dev.tasks.app.sync

/**
 * What a paired (not owning) phone keeps beside its relay token: the vault's generation, public key, locators,
 * group and token hash.
 */
data class Credentials(
    val generation: Long,
    val publicKey: ByteArray,
    val phraseLocator: String,
    val passwordLocator: String,
    val vaultGroup: String,
    val tokenHash: String,
) {
    /**
     * Arrays compare by identity in a generated equals, so publicKey is compared with
     * contentEquals to treat two copies of the same key as equal.
     */
    override fun equals(other: Any?): Boolean = other is Credentials &&
        generation == other.generation &&
        publicKey.contentEquals(other.publicKey) &&
        phraseLocator == other.phraseLocator &&
        passwordLocator == other.passwordLocator &&
        vaultGroup == other.vaultGroup &&
        tokenHash == other.tokenHash

    /**
     * publicKey stays out of the hash. Equal objects still hash alike, because they share every
     * field listed here.
     */
    override fun hashCode(): Int = listOf(generation, phraseLocator, passwordLocator, vaultGroup, tokenHash).hashCode()

    // Keys, locators and the token hash stay out of log lines.
    override fun toString(): String = "Credentials(generation=$generation, vaultGroup=$vaultGroup)"
}
