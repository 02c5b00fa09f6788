/*
 * Wraps the receiver Pass's catchUpEpochs() in a suspend lambda, called once per invocation.
 */
package dev.tasks.app.sync

internal fun VaultReconciler.Pass.run6(): suspend () -> Unit = { catchUpEpochs() }
