package com.lorsaro.tazaprayer.platform.audio

import android.media.MediaPlayer
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * The callback a MediaPlayer hands the moment it has loaded the recording; it marks the player
 * prepared and resumes [ready].
 */
internal class PreparedListener(
    private val ready: CancellableContinuation<Unit>,
) : MediaPlayer.OnPreparedListener {
    /**
     * The prepared flag is set even when the waiter was already cancelled.
     */
    override fun onPrepared(mp: MediaPlayer) {
        AzanService.mediaPlayerPrepared = true
        AzanService.trace("MEDIA_PREPARED")
        // A cancelled or already resumed continuation must not be resumed again.
        if (ready.isActive) ready.resume(Unit)
    }
}
