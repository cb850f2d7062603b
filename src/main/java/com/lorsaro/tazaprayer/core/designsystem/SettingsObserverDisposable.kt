/*
 * Holds the two observers that a Compose disposable effect registered, and detaches both when that
 * effect is disposed.
 */
package com.lorsaro.tazaprayer.core.designsystem

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class SettingsObserverDisposable(
    private val owner: LifecycleOwner?,
    private val lifecycleObserver: LifecycleEventObserver,
    private val context: Context,
    private val settingsObserver: SettingsObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // A null owner skips the lifecycle removal, but the content observer below is still
        // unregistered.
        owner?.lifecycle?.removeObserver(lifecycleObserver)
        context.contentResolver.unregisterContentObserver(settingsObserver)
    }
}
