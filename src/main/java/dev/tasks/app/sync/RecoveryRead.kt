package dev.tasks.app.sync

/** What a recovery fetch can hand back, kept apart from failures. */
sealed interface RecoveryRead {
  /**
   * ByteArray equality is by reference, so the generated equals compares identity, not contents.
   */
  data class Found(val bytes: ByteArray) : RecoveryRead

  data object Missing : RecoveryRead

  data object TooMany : RecoveryRead
}
