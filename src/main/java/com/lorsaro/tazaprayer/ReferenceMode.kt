/*
 * Lists three reference choices whose names match the three readings held in
 * QiblaReferenceDiagnostics.Comparison.
 */
package com.lorsaro.tazaprayer

enum class ReferenceMode {
    TRUE_NORTH,
    MAGNETIC_NORTH,
    COMPETITOR_STYLE
}
