/*
 * Unlike the Pass helpers, wraps the VaultReconciler's own continueUnpairs() in a suspend lambda.
 */
package dev.tasks.app.sync

internal fun VaultReconciler.run9(): suspend () -> Unit = { continueUnpairs() }
