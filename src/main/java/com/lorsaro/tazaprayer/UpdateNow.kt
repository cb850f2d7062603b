/*
 * Refreshes a Compose clock state with the current instant once per second until the calling
 * coroutine is cancelled.
 */
package com.lorsaro.tazaprayer

import androidx.compose.runtime.MutableState
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.updateNow(now: MutableState<Instant>) {
    while (isActive) {
        now.value = Instant.now()
        delay(1_000)
    }
}
