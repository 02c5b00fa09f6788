package dev.tasks.app.ui.sheet

import uniffi.tasks_core.OpenInvite

// The invite to keep, if any, and the ids of the invites to revoke.
data class PairingChoice(val keep: OpenInvite?, val revoke: List<String>)
