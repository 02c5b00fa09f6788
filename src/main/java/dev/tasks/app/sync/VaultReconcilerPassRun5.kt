/*
 * Wraps the receiver Pass's recovery() in a suspend lambda, which runs it only when invoked.
 */
package dev.tasks.app.sync

internal fun VaultReconciler.Pass.run5(): suspend () -> Unit = { recovery() }
