/*
 * Reports, on each invoke, whether the recoverer says recovery is still underway.
 */
package dev.tasks.app

import dev.tasks.app.sync.Recoverer

private class StillRecoveringRef(private val recoverer: Recoverer) {
    suspend operator fun invoke(): Boolean = recoverer.stillRecovering()
}
