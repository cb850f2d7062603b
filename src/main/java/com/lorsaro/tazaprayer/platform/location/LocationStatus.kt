/*
 * Lists location flow states; LocationCopy.message maps each one to display text.
 */
package com.lorsaro.tazaprayer.platform.location

enum class LocationStatus {
    IDLE, REQUEST_PERMISSION, DENIED, SETTINGS_REQUIRED, SERVICES_OFF,
    ACQUIRING, TIMEOUT, STALE, UNAVAILABLE, INVALID_MANUAL, READY,
}
