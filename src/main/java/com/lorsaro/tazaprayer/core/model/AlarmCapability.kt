/*
 * Lists whether alarms can work, or which one blocker (notifications, exact alarms, audio,
 * support) stops them.
 */
package com.lorsaro.tazaprayer.core.model

enum class AlarmCapability {
    READY,
    NOTIFICATION_DENIED,
    EXACT_ALARM_DENIED,
    AUDIO_UNAVAILABLE,
    UNSUPPORTED
}
