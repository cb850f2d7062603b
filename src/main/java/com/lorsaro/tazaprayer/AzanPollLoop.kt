/*
 * Bumps a shared Compose counter every 250 ms, after a first 250 ms wait, until the coroutine is
 * cancelled.
 */
package com.lorsaro.tazaprayer

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

internal class AzanPollLoop(private val azanPollTick: MutableState<Int>) {
    suspend fun run() {
        delay(250)
        while (true) {
            azanPollTick.value = azanPollTick.value + 1
            delay(250)
        }
    }
}
