/*
 * Draws the icon for a prayer-time marker as layered vector paths on a fixed 30dp canvas. It picks
 * the dark or light artwork set from the theme background's luminance. Each layer's stroke width
 * decides whether its path is stroked with round caps or filled.
 */
package com.lorsaro.tazaprayer.core.designsystem

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import com.lorsaro.tazaprayer.core.model.TimeMarker

@Composable
fun PrayerTypeIcon(marker: TimeMarker, modifier: Modifier = Modifier) {
    val colors = MaterialTheme.colorScheme
    // A luminance below 0.5 counts as dark, so a background of 0.3 uses PrayerRowArtwork.icons and
    // one of 0.5 or more uses lightIcons.
    val dark = colors.background.luminance() < .5f
    // getValue throws NoSuchElementException when the chosen map has no entry for the marker, so
    // every TimeMarker needs artwork in both maps.
    val icon = (if (dark) PrayerRowArtwork.icons else PrayerRowArtwork.lightIcons).getValue(marker)
    // The test tag comes from the lowercased marker name, and the semantics are cleared so
    // accessibility services skip the icon.
    Canvas(
        modifier
            .size(30.dp)
            .testTag("prayer_type_${marker.name.lowercase()}")
            .clearAndSetSemantics { },
    ) {
        // Artwork is authored on a 64x64 grid; fit and center it in the canvas.
        val scale = minOf(size.width, size.height) / 64f
        // The offsets are in canvas pixels. For a 30x40 px canvas, scale is 30/64 ≈ 0.469, so the
        // art spans 30 px and starts (40 - 30) / 2 = 5 px from the top.
        withTransform({
            translate(
                left = (size.width - 64f * scale) / 2f,
                top = (size.height - 64f * scale) / 2f,
            )
            scale(scale, scale, pivot = Offset.Zero)
        }) {
            // Layers paint in list order, so later layers cover earlier ones. Stroke widths are in
            // 64-grid units because they are scaled with the path.
            icon.forEach { layer ->
                drawPath(
                    path = layer.path,
                    brush = layer.brush,
                    style = if (layer.stroke > 0f) Stroke(
                        width = layer.stroke,
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                    ) else Fill,
                )
            }
        }
    }
}
