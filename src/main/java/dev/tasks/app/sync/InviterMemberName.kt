package dev.tasks.app.sync

import dev.tasks.app.data.OpenList

/** Returns the display name for a member id, or null when unknown or blank. */
internal fun inviterMemberName(list: OpenList): suspend (String) -> String? =
    { s ->
        list.tasks
            .members()
            .find { it.memberId == s }
            ?.name
            ?.takeIf { it.isNotBlank() }
    }
