package com.lorsaro.tazaprayer.platform.location

/**
 * Pairs an acquisition status with a device fix, which is null unless supplied.
 */
data class LocationResult(val status: LocationStatus, val fix: DeviceFix? = null)
