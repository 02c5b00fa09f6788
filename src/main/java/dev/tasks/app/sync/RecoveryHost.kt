package dev.tasks.app.sync

/**
 * A vault opened from a recovery blob, usable both for sync and for pairing.
 */
interface RecoveryHost :
  SyncPort,
  PairingPort {
  /** The vault's active device ids. */
  suspend fun activeDeviceIds(): List<String>

  /** Releases the host. */
  fun close()
}
