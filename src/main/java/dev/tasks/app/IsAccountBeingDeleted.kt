package dev.tasks.app

import dev.tasks.app.sync.PairJoinPort
import dev.tasks.app.sync.accountBeingDeleted

/** Whether an account deletion is already staged for this port. */
internal suspend fun isAccountBeingDeleted(port: PairJoinPort): Boolean = accountBeingDeleted(port)
