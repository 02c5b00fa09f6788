/*
 * Wraps the receiver Pass's admit() in a suspend lambda, which runs it only when invoked.
 */
package dev.tasks.app.sync

internal fun VaultReconciler.Pass.run8(): suspend () -> Unit = { admit() }
