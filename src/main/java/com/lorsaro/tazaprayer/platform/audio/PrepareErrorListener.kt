/*
 * Fails the preparation wait: on a MediaPlayer error it stores the codes in lastPlaybackError,
 * traces them, and resumes ready with an exception unless that continuation has already finished.
 */
package com.lorsaro.tazaprayer.platform.audio

import android.media.MediaPlayer
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

/** Records the preparation error and fails [ready]. */
internal class PrepareErrorListener(
    private val ready: CancellableContinuation<Unit>,
) : MediaPlayer.OnErrorListener {
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        AzanService.lastPlaybackError = "prepare_error(what=$what,extra=$extra)"
        AzanService.trace("MEDIA_ERROR=prepare:$what/$extra")
        if (ready.isActive) ready.resumeWithException(IllegalStateException("Recording preparation failed"))
        return true
    }
}
