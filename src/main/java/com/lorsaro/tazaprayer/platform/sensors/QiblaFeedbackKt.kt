/*
 * Runs feedback steps so exceptions become a false success flag or the given fallback value
 * instead of propagating.
 */
@file:JvmName("QiblaFeedbackKt")

package com.lorsaro.tazaprayer.platform.sensors

fun attemptQiblaFeedbackAction(label: String, action: () -> Unit): Boolean {
    return runCatching(action)
        .isSuccess
}

fun <T> readQiblaFeedbackCapability(label: String, fallback: T, read: () -> T): T {
    return runCatching(read)
        .getOrElse { fallback }
}
