/*
 * Adapts Geocoder's callback lookup to a suspended coroutine, resuming it with the found addresses
 * or, on error, an empty list.
 */
package com.lorsaro.tazaprayer

import android.location.Address
import android.location.Geocoder

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class AddressContinuationListener(
    private val continuation: CancellableContinuation<List<Address>>,
) : Geocoder.GeocodeListener {
    override fun onGeocode(addresses: MutableList<Address>) {
        // Skips resuming once the continuation is cancelled or already resumed.
        if (continuation.isActive) {
            continuation.resume(addresses.toList())
        }
    }

    override fun onError(errorMessage: String?) {
        if (continuation.isActive) {
            continuation.resume(emptyList())
        }
    }
}
