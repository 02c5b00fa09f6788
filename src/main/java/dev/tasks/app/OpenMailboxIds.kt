package dev.tasks.app

import dev.tasks.app.data.VaultPort
import dev.tasks.app.sync.DevicePairingPort

import uniffi.tasks_core.InviteStage

/**
 * The mailboxes the open vault still holds an invite on, leaving out abandoned invites. A vault
 * that cannot pair devices yields an empty set.
 */
internal suspend fun openMailboxIds(vault: VaultPort): Set<String> =
    (vault as? DevicePairingPort)?.openInvites()
        .orEmpty()
        .filter { it.stage != InviteStage.ABANDONED }
        .mapTo(HashSet()) { it.mailboxId }
