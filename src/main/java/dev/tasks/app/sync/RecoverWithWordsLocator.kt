package dev.tasks.app.sync

/** A recovery challenge fetched by the phrase-derived [locator]. */
private suspend fun byLocator(keeper: AccountKeeper, locator: String): ByteArray =
    keeper.api.challengeByLocator(locator)
