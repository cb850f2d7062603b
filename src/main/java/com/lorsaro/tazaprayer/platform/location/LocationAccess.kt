/*
 * Captures location permission state: granted, precise, previously requested and able to ask
 * again.
 */
package com.lorsaro.tazaprayer.platform.location

data class LocationAccess(
    val granted: Boolean,
    val precise: Boolean,
    val requestedBefore: Boolean,
    val canAskAgain: Boolean,
)
