/*
 * Passes a word and its UInt index straight to the keeper and returns nothing.
 */
package dev.tasks.app

import dev.tasks.app.sync.AccountKeeper

/** Phrase confirmation. */
internal class ConfirmWordsLambda(private val keeper: AccountKeeper) {
    suspend operator fun invoke(index: UInt, word: String) {
        keeper.confirmWords(index, word)
    }
}
