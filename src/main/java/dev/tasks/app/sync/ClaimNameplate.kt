package dev.tasks.app.sync

/** Claim the nameplate given by the first three digits on the given relay. */
internal suspend fun claimNameplate(
    api: MailboxApi,
    relay: String,
    digits: String,
): Claim = api.claimNameplate(relay, digits.take(3))
