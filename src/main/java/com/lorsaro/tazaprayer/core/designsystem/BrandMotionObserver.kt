/*
 * Keeps a Compose state in step with a system setting: on every content change it rereads
 * context.isBrandMotionAllowed() and writes the result, so readers of that state recompose.
 */
package com.lorsaro.tazaprayer.core.designsystem

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import androidx.compose.runtime.MutableState

internal class BrandMotionObserver(
    private val context: Context,
    private val systemMotion: MutableState<Boolean>,
    handler: Handler?,
) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        systemMotion.value = context.isBrandMotionAllowed()
    }
}
