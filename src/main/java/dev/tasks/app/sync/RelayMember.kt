package dev.tasks.app.sync

import uniffi.tasks_core.Role

/** A member and their role as the relay lists them. */
data class RelayMember(val member: String, val role: Role)
