/*
 * Closes the given recovery host; callers run it in a non-cancellable IO context.
 */
package dev.tasks.app.sync

suspend fun closeRecoveryHost(host: RecoveryHost) {
    host.close()
}
