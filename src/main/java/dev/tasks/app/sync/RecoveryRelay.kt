package dev.tasks.app.sync

import java.io.IOException

/**
 * The relay operations that carry a recovery blob.
 */
interface RecoveryRelay {
  /** Authenticated with the group token. Uploads a blob at `locator`. */
  @Throws(RelayException::class)
  suspend fun putRecovery(
    group: String,
    token: String,
    locator: String,
    bytes: ByteArray,
  )

  /** Unauthenticated. Fetches whatever is held at `locator`, without naming a group. */
  @Throws(IOException::class)
  suspend fun getRecovery(locator: String): RecoveryRead

  /** Authenticated with the group token. Deletes the blob at `locator`. */
  suspend fun deleteRecovery(
    group: String,
    token: String,
    locator: String,
  )
}
