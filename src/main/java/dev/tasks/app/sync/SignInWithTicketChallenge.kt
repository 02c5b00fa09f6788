package dev.tasks.app.sync

/** A sign-in challenge fetched with a [ticket]. */
private suspend fun byTicket(keeper: AccountKeeper, ticket: String): ByteArray =
    keeper.api.challengeByTicket(ticket)
