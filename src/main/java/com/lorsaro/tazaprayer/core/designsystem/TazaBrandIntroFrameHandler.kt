/*
 * Runs as a pointer input handler whose loop ends only when its coroutine is cancelled, marking
 * every change consumed so gestures below the intro frame treat them as handled.
 */
package com.lorsaro.tazaprayer.core.designsystem

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Consumes every pointer event that reaches the brand intro frame.
 */
internal object TazaBrandIntroFrameHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                event.changes.forEach { change -> change.consume() }
            }
        }
    }
}
