/*
 * Drives the intro clock from frame timestamps: it reports the start, sums frame gaps into elapsed
 * up to 3800 ms, then sets completed and calls finish.
 */
package com.lorsaro.tazaprayer.core.designsystem

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos

internal suspend fun runTazaBrandIntroTimer(
    started: State<(() -> Unit)?>,
    elapsed: MutableFloatState,
    completed: MutableState<Boolean>,
    finish: State<() -> Unit>,
) {
    // The first frame only sets the baseline, so time before it is not counted.
    var previous = withFrameNanos { it }
    started.value?.invoke()
    // Advance the elapsed time frame by frame, capped at 3800 ms.
    while (elapsed.floatValue < 3800f) {
        withFrameNanos { now ->
            val delta = (now - previous) / 1_000_000f
            // The cap lands the final frame on exactly 3800, which ends the loop.
            elapsed.floatValue = (elapsed.floatValue + delta).coerceAtMost(3800f)
            previous = now
        }
    }
    // An elapsed already at 3800 skips the loop and completes on the first frame.
    completed.value = true
    finish.value()
}
