package dev.tasks.app.sync

/** True when the relay must be refused: cleartext is not allowed and the URL is not https. */
fun inviteRelayRefused(relayUrl: String, cleartextAllowed: Boolean): Boolean =
  !cleartextAllowed && !relayUrl.trim().startsWith("https://", ignoreCase = true)

/** Map a relay failure to the join error shown to the joiner. */
fun joinErrorOf(e: Throwable): JoinError = when (relayLimitText(e)) {
  "The relay is busy. Try again in a minute." -> JoinError.Busy
  "The relay is full. Tell the person who runs it." -> JoinError.Full
  else -> JoinError.Unreachable
}
