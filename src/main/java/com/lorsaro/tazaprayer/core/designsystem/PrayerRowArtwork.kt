/*
 * Builds per-marker icon artwork once, when the object is first initialized. Each layer parses an
 * SVG-style path string into a Compose Path and pairs it with a diagonal linear-gradient brush and
 * a stroke width. icons is the base set. lightIcons is derived from it by matching specific marker
 * and list-index pairs: some layers get a new brush, and some are split into a fill plus an
 * outline. Both maps therefore depend on the exact order of the layer lists in icons.
 */
package com.lorsaro.tazaprayer.core.designsystem

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.PathParser
import com.lorsaro.tazaprayer.core.model.TimeMarker

/** Layered vector artwork for the prayer-row icons, keyed by time marker. */
internal object PrayerRowArtwork {

    /**
     * Holds one entry for each of the six markers, with layers kept in list order. lightIcons
     * refers to layers by their position, so inserting or reordering a layer in ASR, ISHA, FAJR or
     * DHUHR changes which layer gets restyled. Layers built without a stroke argument keep the
     * default 0f, while the line segments pass explicit widths.
     */
    val icons: Map<TimeMarker, List<Layer>> = mapOf(
        TimeMarker.FAJR to listOf(
            layer(
                "M7 48 Q13 39 19 32 Q23 27 28 32 L33 37 L40 30 Q44 26 48 31 L58 46 L56 50 L44 34 L33 42 L23 35 L10 51 Z",
                listOf(Color(0xFFFFE1AC), Color(0xFFFFA88B)),
            ),
            layer(
                "M24 52 L40 32 Q44 27 48 32 L59 49 Q64 57 54 57 H28 Q19 57 24 52 Z",
                listOf(Color(0xFFC1B6F1), Color(0xFF8274C3), Color(0xFF4E438C)),
            ),
            layer(
                "M5 48 L19 32 Q23 27 27 32 L43 51 Q48 57 39 57 H10 Q0 57 5 48 Z",
                listOf(Color(0xFFDCD3FF), Color(0xFF9D90E4), Color(0xFF6557A7)),
            ),
            layer(
                "M30 8 Q31.5 12.68 36 14 Q31.5 15.32 30 20 Q28.5 15.32 24 14 Q28.5 12.68 30 8 Z",
                listOf(Color(0xFFFFF5AB), Color(0xFFFFD449), Color(0xFFE9A927)),
            ),
        ),
        TimeMarker.SUNRISE to listOf(
            layer(
                "M16 31 A16 16 0 0 1 48 31 Z",
                listOf(Color(0xFFFFF5AB), Color(0xFFFFD449), Color(0xFFE9A927)),
            ),
            layer("M9 34 L55 34", listOf(Color(0xFFA4F2E5), Color(0xFF56C7C8), Color(0xFF268F9E)), 5f),
            layer("M13 42 L51 42", listOf(Color(0xFFA4F2E5), Color(0xFF56C7C8), Color(0xFF268F9E)), 5f),
            layer("M32 58 L32 49", listOf(Color(0xFFA4F2E5), Color(0xFF56C7C8), Color(0xFF268F9E)), 4.5f),
            layer("M26 53 L32 47", listOf(Color(0xFFA4F2E5), Color(0xFF56C7C8), Color(0xFF268F9E)), 4.5f),
            layer("M32 47 L38 53", listOf(Color(0xFFA4F2E5), Color(0xFF56C7C8), Color(0xFF268F9E)), 4.5f),
        ),
        TimeMarker.DHUHR to listOf(
            layer(
                "M17 32 A15 15 0 1 0 47 32 A15 15 0 1 0 17 32 Z",
                listOf(Color(0xFFFFF5AB), Color(0xFFFFD449), Color(0xFFE9A927)),
            ),
            layer("M32 6 L32 12", listOf(Color(0xFFFFF5AB), Color(0xFFFFD449), Color(0xFFE9A927)), 4f),
            layer("M32 52 L32 58", listOf(Color(0xFFFFF5AB), Color(0xFFFFD449), Color(0xFFE9A927)), 4f),
            layer("M6 32 L12 32", listOf(Color(0xFFFFF5AB), Color(0xFFFFD449), Color(0xFFE9A927)), 4f),
            layer("M52 32 L58 32", listOf(Color(0xFFFFF5AB), Color(0xFFFFD449), Color(0xFFE9A927)), 4f),
            layer("M13 13 L17 17", listOf(Color(0xFFFFF5AB), Color(0xFFFFD449), Color(0xFFE9A927)), 4f),
            layer("M47 47 L51 51", listOf(Color(0xFFFFF5AB), Color(0xFFFFD449), Color(0xFFE9A927)), 4f),
            layer("M13 51 L17 47", listOf(Color(0xFFFFF5AB), Color(0xFFFFD449), Color(0xFFE9A927)), 4f),
            layer("M47 17 L51 13", listOf(Color(0xFFFFF5AB), Color(0xFFFFD449), Color(0xFFE9A927)), 4f),
        ),
        TimeMarker.ASR to listOf(
            layer(
                "M10 27 A16 16 0 1 0 42 27 A16 16 0 1 0 10 27 Z",
                listOf(Color(0xFFFFF5AB), Color(0xFFFFD449), Color(0xFFE9A927)),
            ),
            layer("M26 5 L26 9", listOf(Color(0xFFFFF5AB), Color(0xFFFFD449), Color(0xFFE9A927)), 4f),
            layer("M7 11 L11 15", listOf(Color(0xFFFFF5AB), Color(0xFFFFD449), Color(0xFFE9A927)), 4f),
            layer("M4 28 L8 28", listOf(Color(0xFFFFF5AB), Color(0xFFFFD449), Color(0xFFE9A927)), 4f),
            layer("M9 44 L12 40", listOf(Color(0xFFFFF5AB), Color(0xFFFFD449), Color(0xFFE9A927)), 4f),
            layer("M43 10 L40 14", listOf(Color(0xFFFFF5AB), Color(0xFFFFD449), Color(0xFFE9A927)), 4f),
            layer(
                "M20 56 C7 56 7 39 20 38 C20 25 40 20 46 35 C60 32 66 55 51 56 Z",
                listOf(Color(0xFFFFFEF1), Color(0xFFF1E4D0), Color(0xFFC8B7A6)),
            ),
        ),
        TimeMarker.MAGHRIB to listOf(
            layer(
                "M15 30 A17 17 0 0 1 49 30 Z",
                listOf(Color(0xFFFFE095), Color(0xFFFFAE54), Color(0xFFF68145)),
            ),
            layer(
                "M5 39 Q31 18 59 39 Q64 45 57 46 H8 Q0 46 5 39 Z",
                listOf(Color(0xFFDCD3FF), Color(0xFF9D90E4), Color(0xFF6557A7)),
            ),
            layer("M32 48 L32 58", listOf(Color(0xFFDCD3FF), Color(0xFF9D90E4), Color(0xFF6557A7)), 4.5f),
            layer("M26 53 L32 59", listOf(Color(0xFFDCD3FF), Color(0xFF9D90E4), Color(0xFF6557A7)), 4.5f),
            layer("M32 59 L38 53", listOf(Color(0xFFDCD3FF), Color(0xFF9D90E4), Color(0xFF6557A7)), 4.5f),
        ),
        TimeMarker.ISHA to listOf(
            layer(
                "M38 5 C17 7 5 23 9 41 C13 60 35 64 48 49 C28 56 14 31 38 5 Z",
                listOf(Color(0xFFFFFEF1), Color(0xFFF1E4D0), Color(0xFFC8B7A6)),
            ),
            layer(
                "M49 11 Q50.75 16.46 56 18 Q50.75 19.54 49 25 Q47.25 19.54 42 18 Q47.25 16.46 49 11 Z",
                listOf(Color(0xFFFFF5AB), Color(0xFFFFD449), Color(0xFFE9A927)),
            ),
            layer(
                "M55 31.5 Q56.125 35.01 59.5 36 Q56.125 36.99 55 40.5 Q53.875 36.99 50.5 36 Q53.875 35.01 55 31.5 Z",
                listOf(Color(0xFFFFF5AB), Color(0xFFFFD449), Color(0xFFE9A927)),
            ),
        ),
    )

    /**
     * These brushes must stay declared above lightIcons, because Kotlin initializes object
     * properties in declaration order. If they came after it, lightIcons would read them before
     * they are assigned. They reuse the same fixed start and end points as layer(), so the
     * replacement gradients run along the same diagonal as the originals.
     */
    private val warmIvory = Brush.linearGradient(
        listOf(Color(0xFFFFF9E9), Color(0xFFE4D6C5), Color(0xFFB09E8E)),
        Offset(14f, 8f),
        Offset(46f, 58f),
    )
    private val smallGold = Brush.linearGradient(
        listOf(Color(0xFFE2AE37), Color(0xFFD49A20), Color(0xFFB77D17)),
        Offset(14f, 8f),
        Offset(46f, 58f),
    )
    /**
     * A single flat colour, used only for the 1.2f outline copies, so outlines carry no gradient.
     */
    private val contour = SolidColor(Color(0xFFAD9B89))

    /** Light-theme variant: pale layers get a warmer fill and an outline, small accents turn gold. */
    val lightIcons: Map<TimeMarker, List<Layer>> = icons.mapValues { (marker, layers) ->
        layers.flatMapIndexed { index, layer ->
            when {
                // The Asr cloud and the Isha moon are drawn filled, then outlined.
                marker == TimeMarker.ASR && index == 6 -> listOf(
                    layer.copy(brush = warmIvory),
                    layer.copy(brush = contour, stroke = 1.2f),
                )
                // Index 6 in ASR is the cloud, after the sun at 0 and the rays at 1 to 5, and
                // index 0 in ISHA is the moon. Each matched layer becomes two entries, so ASR
                // grows from 7 to 8 layers and ISHA from 3 to 4, with the outline placed directly
                // after its fill.
                marker == TimeMarker.ISHA && index == 0 -> listOf(
                    layer.copy(brush = warmIvory),
                    layer.copy(brush = contour, stroke = 1.2f),
                )
                // Because && binds tighter than ||, this reads as (FAJR and index 3) or (DHUHR and
                // index above 0). It matches the Fajr star and the eight Dhuhr rays, while the
                // Dhuhr disc at index 0 keeps its original gradient.
                marker == TimeMarker.FAJR && index == 3 ||
                    marker == TimeMarker.DHUHR && index > 0 -> listOf(layer.copy(brush = smallGold))
                else -> listOf(layer)
            }
        }
    }

    /**
     * Builds every base layer. The gradient uses absolute start and end offsets in the same units
     * as the path data rather than the path's own bounds, so each layer shades along the same
     * fixed diagonal whatever its position.
     */
    private fun layer(svg: String, colors: List<Color>, stroke: Float = 0f) =
        Layer(
            PathParser().parsePathString(svg).toPath(),
            Brush.linearGradient(colors, Offset(14f, 8f), Offset(46f, 58f)),
            stroke,
        )

    /**
     * The copy() calls in lightIcons change only brush or stroke. Because the copy is shallow, a
     * fill layer and its outline share one Path instance.
     */
    data class Layer(val path: Path, val brush: Brush, val stroke: Float)
}
