/*
 * Starts code pairing with whatever text the Compose state holds when called.
 */
package dev.tasks.app.ui

import androidx.compose.runtime.MutableState
import dev.tasks.app.sync.DevicePairJoiner
import dev.tasks.app.sync.PairProgress

internal suspend fun startPairCode(joiner: DevicePairJoiner, typed: MutableState<String>): PairProgress =
    joiner.startCode(typed.value)
