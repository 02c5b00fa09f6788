/*
 * Strips surrounding whitespace from the text, then starts link pairing.
 */
package dev.tasks.app.ui

import dev.tasks.app.sync.DevicePairJoiner
import dev.tasks.app.sync.PairProgress

internal suspend fun startTrimmedPairLink(joiner: DevicePairJoiner, text: String): PairProgress =
    joiner.startLink(text.trim())
