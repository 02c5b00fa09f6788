/*
 * Wraps the receiver Pass's joinThenRequest() in a suspend lambda, called once per invocation.
 */
package dev.tasks.app.sync

internal fun VaultReconciler.Pass.run7(): suspend () -> Unit = { joinThenRequest() }
