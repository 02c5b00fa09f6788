/*
 * Like startPairCode, reads the state's current text once and starts code pairing.
 */
package dev.tasks.app.ui

import androidx.compose.runtime.MutableState
import dev.tasks.app.sync.DevicePairJoiner
import dev.tasks.app.sync.PairProgress

internal suspend fun startPairCodeAlt(joiner: DevicePairJoiner, typed: MutableState<String>): PairProgress =
    joiner.startCode(typed.value)
