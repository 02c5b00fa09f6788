/*
 * Wraps the receiver Pass's record() in a suspend lambda, which runs it only when invoked.
 */
package dev.tasks.app.sync

internal fun VaultReconciler.Pass.run4(): suspend () -> Unit = { record() }
