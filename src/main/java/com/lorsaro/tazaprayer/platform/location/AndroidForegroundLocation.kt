/*
 * Reads the device location on demand for a foreground caller, gated by runtime location
 * permission and by whether location services are on. access and servicesEnabled report those
 * gates. peekCached returns the best valid last-known fix without requesting updates. acquire
 * first tries last-known fixes, then registers one listener on the usable providers and returns
 * the first acceptable result, or a fallback status once the deadline passes. Raw Location values
 * become DeviceFix only through validatedFix, and acquire runs on the main dispatcher so that
 * main-looper listener callbacks and its local state stay on one thread.
 */
package com.lorsaro.tazaprayer.platform.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.location.LocationManagerCompat
import com.lorsaro.tazaprayer.BuildConfig
import com.lorsaro.tazaprayer.core.engine.QiblaMath
import com.lorsaro.tazaprayer.core.model.LocationOrigin
import com.lorsaro.tazaprayer.core.model.QiblaLocation
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.first

/**
 * providersToTry is de-duplicated before use, and the GPS provider is dropped when only coarse
 * permission is held. preferFresh makes acquire skip cached fixes and wait for a fix taken after
 * the request started. diagnostic receives every trace event in all builds.
 */
class AndroidForegroundLocation(
    private val context: Context,
    private val timeoutMillis: Long = 15_000,
    private val providersToTry: List<String> =
        listOf(LocationManager.FUSED_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER),
    private val preferFresh: Boolean = false,
    private val diagnostic: (String) -> Unit = {},
) : ForegroundLocationSource {
    private val manager = context.getSystemService(LocationManager::class.java)

    init {
        // Out-of-range deadlines fail at construction with IllegalArgumentException, so 0 or
        // 20_000 are rejected while 15_000 is accepted.
        require(timeoutMillis in 1..15_000L) {
            "Foreground acquisition deadline must be 1..15000ms"
        }
    }

    override fun access(requestedBefore: Boolean, canAskAgain: Boolean): LocationAccess {
        // Access counts as granted with either permission, but precise only with fine permission;
        // GPS filtering and the coarse flag on each fix both depend on this.
        val precise = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        return LocationAccess(
            precise || coarse,
            precise,
            requestedBefore,
            canAskAgain,
        )
    }
    override fun servicesEnabled(): Boolean = LocationManagerCompat.isLocationEnabled(manager)

    // No updates are requested here. Returns null when permission or services are missing, or when
    // no enabled provider has a valid fix. Ties on age fall to accuracy: fixes at 5 s/20 m and 5
    // s/10 m pick the 10 m one, while a 3 s/100 m fix beats both.
    override fun peekCached(): DeviceFix? {
        val access = access(requestedBefore = false, canAskAgain = false)
        if (!access.granted || !servicesEnabled()) return null
        return providersToTry.distinct()
            .filter { it in manager.allProviders && (access.precise || it != LocationManager.GPS_PROVIDER) }
            .filter(manager::isProviderEnabled)
            .mapNotNull { provider ->
                @Suppress("MissingPermission")
                manager.getLastKnownLocation(provider)?.let { validatedFix(it, access.precise) }
            }
            .minWithOrNull(compareBy<DeviceFix>({ it.ageMillis }, { it.accuracyMeters }))
    }

    // Logcat output appears only in debug builds and is stamped with elapsed realtime so that
    // event gaps can be measured.
    private fun trace(event: String) {
        diagnostic(event)
        if (BuildConfig.DEBUG) Log.d("TazaLocation", "t=${SystemClock.elapsedRealtime()} $event")
    }

    @SuppressLint("MissingPermission")
    override suspend fun acquire(): LocationResult = withContext(Dispatchers.Main.immediate) {
        val access = access(requestedBefore = false, canAskAgain = false)
        trace(
            "start granted=${access.granted} precise=${access.precise} services=${servicesEnabled()} " +
                "deadlineMs=$timeoutMillis",
        )
        if (!access.granted) return@withContext LocationResult(LocationStatus.DENIED)
        if (!servicesEnabled()) return@withContext LocationResult(LocationStatus.SERVICES_OFF)
        // sawStale lets a timeout be reported as STALE when only over-age fixes arrived. now marks
        // the request start for fresh mode. bestFresh keeps the most accurate fresh fix as a
        // fallback for when the deadline passes.
        var sawStale = false
        val now = SystemClock.elapsedRealtimeNanos()
        var bestFresh: DeviceFix? = null
        fun accept(location: Location): DeviceFix? {
            // Age in milliseconds from nanoseconds: a 130_000_000_000 ns gap is 130000 ms, above
            // MAX_AGE_MILLIS, so sawStale is set even though validatedFix will also reject that
            // fix.
            val age = (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000
            if (age > MAX_AGE_MILLIS) sawStale = true
            val fix = validatedFix(location, access.precise)
            trace("fix valid=${fix != null} ageMs=$age accuracyM=${location.accuracy}")
            return fix
        }
        // Best-effort diagnostics must not suppress a real request.
        try {
            // The runCatching reports a throwing enablement check as false instead of letting the
            // log line abort the request.
            trace(
                "providers=" + providersToTry.distinct().joinToString {
                    "$it:exists=${it in manager.allProviders}:enabled=${runCatching { manager.isProviderEnabled(it) }.getOrDefault(false)}"
                },
            )
            // Unlike the cached pass, this list is not filtered by enablement, so currently
            // disabled providers still get a listener.
            val providers = providersToTry.distinct()
                .filter { it in manager.allProviders && (access.precise || it != LocationManager.GPS_PROVIDER) }
            if (providers.isEmpty()) {
                trace("unavailable=no_supported_provider")
                return@withContext LocationResult(LocationStatus.UNAVAILABLE)
            }
            val cached = providers
                .filter(manager::isProviderEnabled)
                .mapNotNull { manager.getLastKnownLocation(it)?.let(::accept) }
                .minWithOrNull(compareBy<DeviceFix>({ it.ageMillis }, { it.accuracyMeters }))
            // When the caller explicitly refreshes, a previous fix is not an answer.
            if (!preferFresh && cached != null) return@withContext LocationResult(LocationStatus.READY, cached)
            // A null result means the deadline passed. Both that cancellation and first()
            // completing cancel the flow, which runs awaitClose and removes the listener.
            val result = withTimeoutOrNull(timeoutMillis) {
                callbackFlow {
                    val listener = object : LocationListener {
                        override fun onLocationChanged(location: Location) {
                            trace("callback=location")
                            // Invalid fixes are ignored and the listener keeps waiting.
                            val fix = accept(location) ?: return
                            if (!preferFresh) {
                                trySend(LocationResult(LocationStatus.READY, fix))
                                return
                            }
                            // In fresh mode, a fix whose timestamp predates the request start
                            // cannot end or improve the search.
                            if (fix.elapsedNanos < now) return
                            bestFresh = listOfNotNull(bestFresh, fix).minBy { it.accuracyMeters }
                            // The accuracy bar is 50 m with precise access and 1000 m otherwise. A
                            // precise 80 m fix is only kept in bestFresh, while a later 30 m fix
                            // ends the wait.
                            if (fix.accuracyMeters <= if (access.precise) 50f else 1_000f) {
                                trySend(LocationResult(LocationStatus.READY, fix))
                            }
                        }
                        override fun onProviderDisabled(provider: String) {
                            trace("callback=disabled provider=$provider services=${servicesEnabled()}")
                            // Losing one provider is not fatal; only the system location switch
                            // turning off ends the request.
                            if (!servicesEnabled()) trySend(LocationResult(LocationStatus.SERVICES_OFF))
                        }
                        override fun onProviderEnabled(provider: String) {
                            trace("callback=enabled provider=$provider")
                        }
                        @Deprecated("Legacy callback")
                        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
                    }
                    // If no provider accepted a registration, the flow closes so that first()
                    // returns UNAVAILABLE at once instead of waiting out the deadline.
                    var registered = 0
                    try {
                        providers.forEach { provider ->
                            try {
                                @Suppress("DEPRECATION")
                                manager.requestLocationUpdates(
                                    provider,
                                    0L,
                                    0f,
                                    listener,
                                    Looper.getMainLooper(),
                                )
                                registered += 1
                                trace("registered=$provider count=$registered")
                            } catch (e: IllegalArgumentException) {
                                // A reported provider can still reject a request. Try the
                                // next real provider instead of aborting the whole search.
                                trace("register_rejected=$provider type=${e.javaClass.simpleName}")
                            }
                        }
                        if (registered == 0) {
                            trySend(LocationResult(LocationStatus.UNAVAILABLE))
                            close()
                        }
                    } catch (e: SecurityException) {
                        // Permission can be revoked between the earlier check and the request,
                        // which surfaces here as SecurityException.
                        trySend(LocationResult(LocationStatus.DENIED))
                        close()
                    }
                    awaitClose {
                        manager.removeUpdates(listener)
                        trace("cleanup=removeUpdates")
                    }
                }.first()
            }
            // The best fresh fix is reused after a timeout only if it is still at most 120 s old
            // at this point.
            val freshResult = bestFresh?.takeIf {
                val age = SystemClock.elapsedRealtimeNanos() - it.elapsedNanos
                age in 0..120_000_000_000L
            }
            // Without a listener result, permission and services are checked again before any
            // fallback is chosen. The order is DENIED, SERVICES_OFF, all providers disabled,
            // STALE, then TIMEOUT. For example, if services are on and only over-age fixes were
            // seen, the result is STALE.
            val resolved = result ?: if (
                freshResult != null && servicesEnabled() &&
                access(requestedBefore = false, canAskAgain = false).granted
            ) {
                LocationResult(LocationStatus.READY, freshResult)
            } else LocationResult(
                when {
                    !access(requestedBefore = false, canAskAgain = false).granted -> LocationStatus.DENIED
                    !servicesEnabled() -> LocationStatus.SERVICES_OFF
                    providers.all { !manager.isProviderEnabled(it) } -> LocationStatus.UNAVAILABLE
                    sawStale -> LocationStatus.STALE
                    else -> LocationStatus.TIMEOUT
                },
            )
            trace("complete=${resolved.status}")
            resolved
        } catch (e: SecurityException) {
            LocationResult(LocationStatus.DENIED)
        } catch (e: CancellationException) {
            trace("cancelled")
            throw e
        } catch (e: Exception) {
            // Any other failure becomes UNAVAILABLE, with the first eight stack frames traced for
            // diagnosis.
            val top = e.stackTrace.take(8).joinToString { "${it.className}.${it.methodName}:${it.lineNumber}" }
            trace("exception=${e.javaClass.name} frames=$top")
            LocationResult(LocationStatus.UNAVAILABLE)
        }
    }

    companion object {
        /**
         * acquire uses this limit to flag stale fixes, while validatedFix enforces the same 120 s
         * as a nanosecond literal.
         */
        const val MAX_AGE_MILLIS = 120_000L

        /**
         * A fix is accepted only with a positive boot timestamp, an age from 0 to 120 s, a finite
         * accuracy above 0 and up to 50000 m, a positive wall-clock time, and coordinates that
         * QiblaMath.bearing accepts. The fix is flagged as coarse when permission is coarse or
         * accuracy exceeds 1000 m, so a precise 1500 m fix is still flagged. ageMillis is the
         * nanosecond age divided by 1_000_000.
         */
        fun validatedFix(value: Location, precise: Boolean, nowNanos: Long = SystemClock.elapsedRealtimeNanos()): DeviceFix? {
            val age = nowNanos - value.elapsedRealtimeNanos
            if (
                value.elapsedRealtimeNanos <= 0 || age < 0 || age > 120_000_000_000L ||
                !value.hasAccuracy() || !value.accuracy.isFinite() || value.accuracy <= 0f || value.accuracy > 50_000f ||
                value.time <= 0
            ) return null
            // Reject corrupt provider coordinates before they enter the domain layer.
            runCatching { QiblaMath.bearing(value.latitude, value.longitude) }.getOrElse { return null }
            return DeviceFix(
                QiblaLocation(
                    value.latitude,
                    value.longitude,
                    LocationOrigin.DEVICE,
                    Instant.ofEpochMilli(value.time),
                ),
                value.accuracy,
                age / 1_000_000,
                !precise || value.accuracy > 1_000f,
                value.elapsedRealtimeNanos,
            )
        }
    }
}
