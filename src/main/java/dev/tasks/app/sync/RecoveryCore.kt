package dev.tasks.app.sync

/**
 * The parts of the core the recovery flow uses: deriving locators, opening recovery blobs, and turning a vault directory into a recovery host.
 */
interface RecoveryCore {
  /** Derives the relay locator for a recovery phrase. */
  suspend fun phraseLocator(phrase: String): String

  /** Derives the relay locator for the vault's password-recovery blob. */
  suspend fun passwordLocator(vaultId: String): String

  /** Opens the password-recovery blob with the password and returns the recovered entropy. */
  suspend fun openPasswordEntropy(
    vaultId: String,
    password: String,
    blob: ByteArray,
  ): String

  /** Opens the recovery blob with the phrase and returns a host for the vault in `dir`. */
  suspend fun openVaultHost(
    dir: String,
    phrase: String,
    blob: ByteArray,
  ): RecoveryHost
}
