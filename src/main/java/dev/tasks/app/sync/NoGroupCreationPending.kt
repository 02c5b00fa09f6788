package dev.tasks.app.sync

/** True once the pending group-creation count has dropped to zero. */
internal val noGroupCreationPending: suspend (Int) -> Boolean = { pending -> pending == 0 }
