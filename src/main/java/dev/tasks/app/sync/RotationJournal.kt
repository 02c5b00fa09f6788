/*
 * Records a rotation generation's new token, key, locators and vault group; its string form shows
 * only the generation.
 */
package dev.tasks.app.sync

data class RotationJournal(
    val generation: Long,
    val newToken: String,
    val publicKey: String,
    val phraseLocator: String,
    val passwordLocator: String,
    val vaultGroup: String,
    val proofPhrase: String? = null,
) {
    override fun toString(): String = "RotationJournal(generation=$generation)"
}
