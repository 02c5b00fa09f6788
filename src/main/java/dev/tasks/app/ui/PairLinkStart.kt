/*
 * Starts link pairing, passing the given text to the joiner unchanged.
 */
package dev.tasks.app.ui

import dev.tasks.app.sync.DevicePairJoiner
import dev.tasks.app.sync.PairProgress

internal suspend fun startPairLink(joiner: DevicePairJoiner, text: String): PairProgress = joiner.startLink(text)
