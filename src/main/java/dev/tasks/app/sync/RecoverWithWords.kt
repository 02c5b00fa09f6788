package dev.tasks.app.sync

/**
 * Recover with the account's [phrase]: rejoin under it, take a token through the challenge of
 * its locator, flag the journal and set [newPassword], then finish the password change.
 */
public suspend fun recoverWithWords(
    keeper: AccountKeeper,
    phrase: String,
    newPassword: String,
) {
    val words = recoveryPhraseText(phrase)
    val locator = keeper.core.phraseLocator(words)
    keeper.rejoin(words)
    keeper.ensureToken(null, words, false) { keeper.api.challengeByLocator(locator) }
    val file = keeper.file
    // Set the pending flag before the new password, so a stop before the password change finishes
    // leaves the change still marked pending in the journal.
    file.write(file.read().copy(passwordPending = true))
    keeper.vault.setPassword(newPassword)
    // A deleting account drops the password change; a needed code is only logged.
    try {
        keeper.finishPasswordChange()
    } catch (e: AccountDeletingException) {
        keeper.log("repoint (account deleting)", e)
        keeper.dropPasswordChange()
    } catch (e: AccountKeeper.TicketNeeded) {
        keeper.log("repoint (code needed)", e)
    }
}
