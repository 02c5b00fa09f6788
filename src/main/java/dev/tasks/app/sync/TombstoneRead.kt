/*
 * A tombstone read gives either None or Deleted, which carries raw log bytes.
 */
package dev.tasks.app.sync

sealed interface TombstoneRead {
    data object None : TombstoneRead

    data class Deleted(val log: ByteArray) : TombstoneRead
}
