/*
 * Suspending calls: owe yields a Boolean and swap yields a RotateResult.
 */
package dev.tasks.app.sync

interface UnpairAccount {
    suspend fun owe(): Boolean
    suspend fun swap(): RotateResult
}
