/*
 * Reverse-geocodes a device fix through the blocking Geocoder call, asking for at most one
 * address; a null result becomes empty.
 */
package com.lorsaro.tazaprayer

import android.location.Address
import android.location.Geocoder

import com.lorsaro.tazaprayer.platform.location.DeviceFix

@Suppress("DEPRECATION")
internal suspend fun Geocoder.resolvePlaceAddresses(
    fix: DeviceFix,
): List<Address> = getFromLocation(
    fix.location.latitude,
    fix.location.longitude,
    1,
).orEmpty()
