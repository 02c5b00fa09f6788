/*
 * Starts unpairing the device with the stored id and returns the unpairer's Boolean result.
 */
package dev.tasks.app

import dev.tasks.app.sync.Unpairer
import kotlinx.coroutines.CoroutineScope

internal class UnpairStartLambda(private val unpairer: Unpairer, private val id: String) {
    suspend operator fun invoke(scope: CoroutineScope): Boolean = unpairer.start(id)
}
