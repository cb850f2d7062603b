/*
 * Enumerates the states of one azan playback attempt, where only PENDING and PLAYING count as
 * unresolved.
 */
package com.lorsaro.tazaprayer.platform.alarm

internal enum class AzanAudioOutcome {
    PENDING,
    PLAYING,
    COMPLETED,
    STOPPED_BY_USER,
    FOCUS_DENIED,
    FOCUS_LOST,
    BLOCKED_DND,
    BLOCKED_MUTED,
    ERROR,
    SKIPPED,
    INTERRUPTED;

    val unresolved: Boolean get() = this == PENDING || this == PLAYING
}
