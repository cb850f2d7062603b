/*
 * Defines a location provider: permission state, a services check, a suspending fix request and a
 * cached-fix lookup.
 */
package com.lorsaro.tazaprayer.platform.location

interface ForegroundLocationSource {
    fun access(requestedBefore: Boolean, canAskAgain: Boolean): LocationAccess
    fun servicesEnabled(): Boolean
    suspend fun acquire(): LocationResult
    fun peekCached(): DeviceFix?
}
