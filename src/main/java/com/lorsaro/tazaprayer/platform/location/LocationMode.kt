/*
 * Chooses whether coordinates come from the device or from manual entry.
 */
package com.lorsaro.tazaprayer.platform.location

enum class LocationMode { DEVICE, MANUAL }
