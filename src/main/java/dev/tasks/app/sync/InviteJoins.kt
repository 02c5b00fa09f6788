package dev.tasks.app.sync

import java.io.File

/**
 * Source of joiner handshakes, either started from a link or resumed mid-flight.
 */
interface InviteJoins {
  /** Resume every join that was still in flight. */
  fun resume(filesDir: File): List<InviteJoinPort>

  /** Start a join for [link] under [name]. */
  fun start(filesDir: File, link: String, name: String): InviteJoinPort
}
