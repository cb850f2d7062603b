/*
 * Undoes two registrations when a Compose DisposableEffect leaves composition: it detaches the
 * lifecycle observer from its owner and unregisters the content observer from the context's
 * content resolver.
 */
package com.lorsaro.tazaprayer.core.designsystem

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class BrandMotionDisposable(
    private val owner: LifecycleOwner?,
    private val lifecycleObserver: LifecycleEventObserver,
    private val context: Context,
    private val observer: BrandMotionObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // A null owner skips only this step.
        owner?.lifecycle?.removeObserver(lifecycleObserver)
        context.contentResolver.unregisterContentObserver(observer)
    }
}
