/*
 * Suspends while handing off to notMe on the receiving DeleteAccountControl.
 */
package dev.tasks.app.ui.account

internal suspend fun DeleteAccountControl.notMeStep() = notMe()
