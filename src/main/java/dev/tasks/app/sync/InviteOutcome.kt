package dev.tasks.app.sync

/**
 * How an invite attempt ended for the joiner.
 */
sealed interface InviteOutcome {
  /** The code did not match. */
  data object WrongCode : InviteOutcome

  /** The join was cancelled. */
  data object Cancelled : InviteOutcome

  /** The invite expired. */
  data object Expired : InviteOutcome

  /** The join succeeded; [name] is the joined list's name. */
  data class Joined(val name: String) : InviteOutcome
}
