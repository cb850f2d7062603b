package com.lorsaro.tazaprayer.core.designsystem

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import androidx.compose.runtime.MutableState

// Refreshes the system motion state whenever the observed setting changes.
class SettingsObserver(
    private val context: Context,
    private val systemMotion: MutableState<Boolean>,
    handler: Handler,
) : ContentObserver(handler) {
    /**
     * The changed URI is ignored and the full motion state is re-read. The write runs on the given
     * handler's thread and recomposes readers.
     */
    override fun onChange(selfChange: Boolean) {
        systemMotion.value = context.isMotionAllowed()
    }
}
