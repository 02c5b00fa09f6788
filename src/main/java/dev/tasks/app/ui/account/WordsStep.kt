/*
 * Two stages, WORDS and PASSWORD, kept internal to this module.
 */
package dev.tasks.app.ui.account

internal enum class WordsStep {
    WORDS,
    PASSWORD
}
