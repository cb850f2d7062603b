/*
 * Plays the already prepared recording. Both listeners are attached before start() so that no
 * completion or error can be missed. It then sets isPlaying and calls audioStarted(token), and the
 * coroutine stays suspended until one of the listeners resumes it.
 */
package com.lorsaro.tazaprayer.platform.audio

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Starts the prepared Azan recording and suspends until it completes, or fails when the player
 * reports an error.
 */
internal suspend fun AzanService.playRecording(token: String) = suspendCancellableCoroutine<Unit> { cont ->
    val player = recording!!
    player.setOnCompletionListener {
        AzanService.trace("MEDIA_COMPLETED")
        if (cont.isActive) cont.resume(Unit)
    }
    player.setOnErrorListener { _, what, extra ->
        AzanService.lastPlaybackError = "playback_error(what=$what,extra=$extra)"
        AzanService.trace("MEDIA_ERROR=$what/$extra")
        if (cont.isActive) cont.resumeWithException(IllegalStateException("Recording playback failed"))
        // Returning true marks the error as handled, so the player does not also call the
        // completion listener, and the isActive check above prevents a second resume.
        true
    }
    AzanService.trace("MEDIA_START_CALLED")
    player.start()
    AzanService.isPlaying = true
    AzanService.trace("MEDIA_IS_PLAYING_TRUE")
    audioStarted(token)
}
