package dev.tasks.app.ui.sheet

import androidx.compose.runtime.ProduceStateScope

import dev.tasks.app.sync.Inviter

// When the invite carries no name, asks the inviter for the name of the one
// who added it; resolves to null when a name is already known.
suspend fun ProduceStateScope<String?>.resolveInviteName(
  known: String?,
  inviter: Inviter,
  id: String,
) {
  // A blank known name counts as missing and triggers the lookup too.
  value = if (known.isNullOrBlank()) inviter.addingName(id) else null
}
