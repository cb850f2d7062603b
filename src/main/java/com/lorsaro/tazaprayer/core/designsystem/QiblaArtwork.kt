/*
 * Defines the selectable Qibla dial artworks and a snapping carousel of circular previews for
 * choosing one. It also renders an artwork either from light or dark drawables or by painting it
 * on a DrawScope. Stored ids go through QiblaArtwork.fromId, which maps retired ids to current
 * entries and unknown or null ids to CLASSIC. The selector scrolls to the selected entry whenever
 * value changes and reports taps through onSelect. Each preview uses PremiumDialAsset, which fits
 * the drawable into a fixed fraction of its box and shifts two artworks down. drawQiblaArtwork
 * paints a base disc, the ornament for one artwork, and finally a central radial fade.
 */
package com.lorsaro.tazaprayer.core.designsystem

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.lorsaro.tazaprayer.R
import kotlin.math.cos
import kotlin.math.sin

/**
 * label is the text shown under the carousel and used as each item's content description. name
 * serves as the stored id and as the test tag suffix.
 */
enum class QiblaArtwork(val label: String) {
    CLASSIC("Gerbang Classic"),
    ROYAL_GEOMETRY("Royal Geometry"),
    PEARL_MIHRAB_NOIR("Pearl Mihrab Noir"),
    CRESCENT_NUR("Crescent Nur"),
    PEARL_MINBAR("Pearl Minbar"),
    LAVENDER_PEARL_HALO("Lavender Pearl Halo"),
    SAFIR_MINARET("Safir Minaret"),
    NUR_MOSAIC("Nur Mosaic");

    /**
     * Resolves persisted ids, including ids no longer in the enum.
     */
    companion object {
        // Retired artwork ids mapped to their current replacements.
        private val legacy = mapOf(
            "ROSETTE" to ROYAL_GEOMETRY,
            "ARABESQUE" to CLASSIC,
            "HALO" to CLASSIC,
            "ARABESQUE_GARDEN" to CLASSIC,
            "CELESTIAL_NOOR" to CLASSIC,
            "IMPERIAL_ASTROLABE" to CLASSIC,
        )

        /**
         * Lookup order is an exact current name, then the legacy map, then CLASSIC. "ROSETTE"
         * gives ROYAL_GEOMETRY, "HALO" gives CLASSIC, and null, lowercase or unknown ids give
         * CLASSIC because matching is case-sensitive.
         */
        fun fromId(id: String?): QiblaArtwork =
            entries.firstOrNull { it.name == id } ?: legacy[id] ?: CLASSIC

        /**
         * Normalises a stored id to a current name. "ROSETTE" becomes "ROYAL_GEOMETRY", and a
         * current name is returned unchanged.
         */
        fun migratedId(id: String?): String = fromId(id).name
    }
}

/**
 * Fraction of the image's height by which NUR_MOSAIC is moved; a positive value moves it down. For
 * an 88 px image this is about 0.86 px.
 */
private const val NUR_MOSAIC_Y_OFFSET_FRACTION = 0.009765625f
/**
 * Same kind of downward shift, for SAFIR_MINARET. For an 88 px image this is about 0.99 px.
 */
private const val SAFIR_MINARET_Y_OFFSET_FRACTION = 0.011230469f
/**
 * Returned by dialSafeFraction for every artwork. In a 96dp preview the image box is 0.92 × 96 =
 * 88.32dp.
 */
private const val DIAL_SAFE_FRACTION = 0.92f

/**
 * Horizontal carousel for choosing the Qibla dial artwork.
 * The currently chosen artwork scrolls into view, and its label is shown
 * below the row. Tapping an item applies it.
 */
@Composable
fun QiblaArtworkSelector(
    value: QiblaArtwork,
    language: UiLanguage,
    onSelect: (QiblaArtwork) -> Unit,
) {
    // Enum declaration order sets the carousel order and the indices used for scrolling.
    val items = QiblaArtwork.entries
    val state = rememberLazyListState()
    // Only a luminance strictly above 0.5 counts as light, so a background of exactly 0.5 is
    // treated as dark here.
    val light = MaterialTheme.colorScheme.background.luminance() > 0.5f

    // Keep the currently selected artwork scrolled into view.
    LaunchedEffect(value) {
        val index = items.indexOf(value)
        // A new value restarts this effect, which cancels any scroll still animating toward the
        // previous selection.
        if (index >= 0) state.animateScrollToItem(index)
    }

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // selectableGroup groups the radio-role items for accessibility. The snap fling behavior
        // makes flings settle on an item boundary.
        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .selectableGroup(),
            state = state,
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            flingBehavior = rememberSnapFlingBehavior(lazyListState = state),
        ) {
            // Keying by enum name keeps each item's identity stable across recompositions.
            items(count = items.size, key = { items[it].name }) { index ->
                QiblaArtworkItem(items, index, light, value, onSelect)
            }
        }

        // Label showing the currently selected option name
        Text(
            text = value.label,
            modifier = Modifier.padding(top = 8.dp),
            color = if (light) Color(0xFF30284A) else TazaTokens.PaleLavender,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Renders one 96dp circular preview. The selected entry gets a 3dp lavender border and the others
 * a 1dp outline. Tapping always calls onSelect, even for the entry that is already selected.
 */
@Composable
fun QiblaArtworkItem(
    items: List<QiblaArtwork>,
    index: Int,
    light: Boolean,
    value: QiblaArtwork,
    onSelect: (QiblaArtwork) -> Unit,
) {
    val art = items[index]
    val selected = art == value
    Box(
        modifier = Modifier
            .size(96.dp)
            .clip(CircleShape)
            .border(if (selected) 3.dp else 1.dp, if (selected) TazaTokens.Lavender else TazaTokens.Outline, CircleShape)
            .selectable(selected = selected, role = Role.RadioButton, onClick = { onSelect(art) })
            .semantics { contentDescription = art.label }
            .testTag("qibla_artwork_${art.name.lowercase()}"),
        contentAlignment = Alignment.Center,
    ) {
        // The circle clip above also trims the preview image to the round shape.
        PremiumDialAsset(art, light)
    }
}

/**
 * The Royal Geometry dial artwork, scaled to fit, in the variant matching
 * the current theme.
 */
@Composable
fun RoyalGeometryDialAsset(light: Boolean, modifier: Modifier = Modifier) {
    // Uses the same drawables as the ROYAL_GEOMETRY branch of PremiumDialAsset, but without the
    // safe fraction, so it fills whatever bounds the modifier gives.
    Image(
        painter = painterResource(if (light) R.drawable.qibla_royal_geometry_light else R.drawable.qibla_royal_geometry_dark),
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.Fit,
    )
}

/** The fixed box size, as a fraction of the allocated dial diameter, that holds the artwork.
 *  The drawable is scaled to fit this box, never cropped. */
fun dialSafeFraction(art: QiblaArtwork): Float = DIAL_SAFE_FRACTION

/** Vertical shift of the artwork, as a fraction of its height. */
fun dialVerticalOffsetFraction(art: QiblaArtwork): Float = when (art) {
    // Only these two entries shift; every other artwork stays centred.
    QiblaArtwork.SAFIR_MINARET -> SAFIR_MINARET_Y_OFFSET_FRACTION
    QiblaArtwork.NUR_MOSAIC -> NUR_MOSAIC_Y_OFFSET_FRACTION
    else -> 0f
}

/**
 * Centres the chosen drawable in a box that fills the available space. The image takes the safe
 * fraction of both width and height and is then moved down by a fraction of its own height.
 */
@Composable
fun PremiumDialAsset(art: QiblaArtwork, light: Boolean, modifier: Modifier = Modifier) {
    // This when has no else, so a new enum entry will not compile until it is given both
    // drawables.
    val pngRes = when (art) {
        QiblaArtwork.SAFIR_MINARET -> if (light) R.drawable.qibla_safir_minaret_light else R.drawable.qibla_safir_minaret_dark
        QiblaArtwork.NUR_MOSAIC -> if (light) R.drawable.qibla_nur_mosaic_light else R.drawable.qibla_nur_mosaic_dark
        QiblaArtwork.CLASSIC -> if (light) R.drawable.qibla_gerbang_classic_light else R.drawable.qibla_gerbang_classic_dark
        QiblaArtwork.ROYAL_GEOMETRY -> if (light) R.drawable.qibla_royal_geometry_light else R.drawable.qibla_royal_geometry_dark
        QiblaArtwork.PEARL_MIHRAB_NOIR -> if (light) R.drawable.qibla_pearl_mihrab_noir_light else R.drawable.qibla_pearl_mihrab_noir_dark
        QiblaArtwork.CRESCENT_NUR -> if (light) R.drawable.qibla_crescent_nur_light else R.drawable.qibla_crescent_nur_dark
        QiblaArtwork.PEARL_MINBAR -> if (light) R.drawable.qibla_pearl_minbar_light else R.drawable.qibla_pearl_minbar_dark
        QiblaArtwork.LAVENDER_PEARL_HALO -> if (light) R.drawable.qibla_lavender_pearl_halo_light else R.drawable.qibla_lavender_pearl_halo_dark
    }
    val safeFraction = dialSafeFraction(art)
    val verticalOffsetFraction = dialVerticalOffsetFraction(art)
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The graphicsLayer translation only affects drawing, so layout size and position do not
        // change. A 96dp box gives an 88.32dp image, and SAFIR_MINARET then moves about 0.99dp
        // down.
        Image(
            painter = painterResource(pngRes),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize(safeFraction)
                .graphicsLayer { translationY = size.height * verticalOffsetFraction },
            contentScale = ContentScale.Fit
        )
    }
}

/** Draws [art] as a dial of radius [r] centred at [c]. */
fun DrawScope.drawQiblaArtwork(art: QiblaArtwork, r: Float, c: Offset, light: Boolean = false) {
    val navy = Color(0xFF101D38)
    val pearl = Color(0xFFF7F3EA)
    val lavender = Color(0xFFACA2DB)
    val gold = Color(0xFFD8BC82)
    // The base colour fills the full disc and is reused for the central fade, so the fade blends
    // into the background.
    val base = if (light) pearl else navy
    val ink = if (light) Color(0xFF40375E) else Color(0xFFE8E2F4)
    
    // Angles run clockwise from 12 o'clock: 0° gives (cx, cy - rad) and 90° gives (cx + rad, cy),
    // matching pointAt.
    fun DrawScope.starPoint(centre: Offset, deg: Double, rad: Float): Offset {
        val a = Math.toRadians(deg)
        return Offset(centre.x + sin(a).toFloat() * rad, centre.y - cos(a).toFloat() * rad)
    }

    // Builds a closed outline with 2n vertices that alternate between the outer and inner radius,
    // 180/n degrees apart, and strokes it without fill. For n = 8 there are 16 vertices every
    // 22.5°, with outer points at 0°, 45°, and so on; turn rotates the whole star.
    fun DrawScope.starShape(n: Int, outer: Float, inner: Float, color: Color,
                            turn: Double = 0.0, width: Float = 0.008f * r, centre: Offset = c) {
        val p = Path()
        repeat(n * 2) { i ->
            val pt = starPoint(centre, turn + 180.0 * i / n, if (i % 2 == 0) outer else inner)
            if (i == 0) p.moveTo(pt.x, pt.y) else p.lineTo(pt.x, pt.y)
        }
        p.close()
        drawPath(p, color, style = Stroke(width = width))
    }

    // Most branches paint a 0.96r inner disc over this, leaving a 0.04r rim in the base colour.
    // CLASSIC paints no inner disc.
    drawCircle(base, r, c)

    // The when also has no else, so each new artwork needs a branch here.
    when (art) {
        QiblaArtwork.SAFIR_MINARET -> {
            // Inner disc
            drawCircle(if (light) Color(0xFFEAF1F7) else Color(0xFF0E1F3A), radius = 0.96f * r, center = c)
            // Eight rays with gold tips
            for (i in 0 until 8) {
                val angle = i * 45f
                // rotate turns the frame clockwise by angle degrees around c. Each ray runs from
                // 0.3r to 0.9r above the centre, with a gold dot at its tip.
                withTransform({ rotate(angle, c) }) {
                    drawLine(Color(0xFF2C5EA8).copy(alpha = 0.7f), Offset(c.x, c.y - r * 0.3f), Offset(c.x, c.y - r * 0.9f), strokeWidth = r * 0.02f, cap = StrokeCap.Round)
                    drawCircle(gold.copy(alpha = 0.85f), radius = r * 0.03f, center = Offset(c.x, c.y - r * 0.9f))
                }
            }
            drawCircle(gold.copy(alpha = 0.6f), radius = 0.93f * r, center = c, style = Stroke(width = r * 0.015f))
        }
        QiblaArtwork.NUR_MOSAIC -> {
            // Inner disc
            drawCircle(if (light) Color(0xFFF3EEF8) else Color(0xFF1A1B3D), radius = 0.96f * r, center = c)
            // Tiles
            for (i in 0 until 10) {
                // Ten tiles every 36° on a 0.62r ring. Adjacent centres are 2 × 0.62r × sin 18° ≈
                // 0.383r apart, more than the 0.32r tile diameter, so the tiles do not overlap.
                val pos = pointAt(c, i * 36.0, r * 0.62f)
                // Even and odd tiles alternate colours. With 10 tiles, the last tile differs from
                // the first, so the pattern closes evenly.
                val color = if (i % 2 == 0) Color(0xFF6C4FC7).copy(alpha = 0.55f) else lavender.copy(alpha = 0.55f)
                drawCircle(color, radius = r * 0.16f, center = pos)
                drawCircle(gold.copy(alpha = 0.7f), radius = r * 0.16f, center = pos, style = Stroke(width = r * 0.008f))
            }
            drawCircle(gold.copy(alpha = 0.6f), radius = 0.94f * r, center = c, style = Stroke(width = r * 0.015f))
        }
        // classic — concentric compass rings with gold tick marks
        QiblaArtwork.CLASSIC -> {
            // Three rings: the middle one at 0.95r is gold and 0.015r wide, while the outer and
            // inner ones are lavender and 0.006r wide.
            listOf(0.99f, 0.95f, 0.91f).forEachIndexed { i, p ->
                drawCircle(if (i == 1) gold else lavender.copy(alpha = 0.7f), radius = p * r,
                    center = c, style = Stroke(width = (if (i == 1) 0.015f else 0.006f) * r))
            }
            // Twelve ticks, one every 30°, each running from 0.70r to 0.86r.
            repeat(12) { drawLine(gold.copy(alpha = 0.38f), pointAt(c, it * 30.0, r * 0.70f), pointAt(c, it * 30.0, r * 0.86f), strokeWidth = 0.005f * r) }
        }

        // royal_geometry — 8-point gold star + lavender star + crossing lines + inner 16-point star
        QiblaArtwork.ROYAL_GEOMETRY -> {
            drawCircle(if (light) Color(0xFFEDE8F5) else Color(0xFF172746), radius = 0.96f * r, center = c)
            starShape(8, r * 0.94f, r * 0.69f, gold, width = r * 0.022f)
            // Turning by 22.5°, half the 45° point spacing, puts the lavender star's points
            // between the gold star's points.
            starShape(8, r * 0.87f, r * 0.62f, lavender, turn = 22.5, width = r * 0.013f)
            // Each chord joins a point to the one three steps (135°) ahead on the 0.82r circle.
            // The eight chords together trace an eight-pointed star polygon.
            repeat(8) { drawLine(lavender.copy(alpha = 0.36f), pointAt(c, it * 45.0, r * 0.82f),
                pointAt(c, (it + 3) * 45.0, r * 0.82f), strokeWidth = 0.007f * r) }
            // With 16 points, the spacing is 22.5°, and the 11.25° turn offsets this star by half
            // a step.
            starShape(16, r * 0.58f, r * 0.5f, ink.copy(alpha = 0.38f), turn = 11.25)
        }

        // pearl_mihrab_noir — lavender 8-point star, pearl beads and a gold inner ring
        QiblaArtwork.PEARL_MIHRAB_NOIR -> {
            drawCircle(if (light) Color(0xFFEDE8EE) else Color(0xFF0B0B10), radius = 0.96f * r, center = c)
            starShape(8, r * 0.86f, r * 0.6f, lavender.copy(alpha = 0.55f), width = r * 0.02f)
            // Sixteen pearl beads every 22.5° on the 0.90r circle, drawn filled.
            repeat(16) { drawCircle(Color(0xFFF3ECDD), r * 0.026f, pointAt(c, it * 22.5, r * 0.90f)) }
            drawCircle(gold.copy(alpha = 0.7f), radius = 0.34f * r, center = c, style = Stroke(width = r * 0.014f))
        }

        // crescent_nur — gold rosette with crescents
        QiblaArtwork.CRESCENT_NUR -> {
            drawCircle(if (light) Color(0xFFE7ECF6) else Color(0xFF0E1A3C), radius = 0.96f * r, center = c)
            starShape(8, r * 0.88f, r * 0.6f, gold, width = r * 0.016f)
            // For each of the eight points on the 0.93r circle, draws an arc in a 0.10r box
            // centred there.
            repeat(8) {
                val p = pointAt(c, it * 45.0, r * 0.93f)
                // drawArc measures angles clockwise from 3 o'clock, so 200° to 340° covers the top
                // of each small circle, making a crescent that opens downward.
                drawArc(gold.copy(alpha = 0.85f), 200f, 140f, false,
                    Offset(p.x - r * 0.05f, p.y - r * 0.05f), Size(r * 0.10f, r * 0.10f), style = Stroke(width = r * 0.012f))
            }
            drawCircle(lavender.copy(alpha = 0.5f), radius = 0.32f * r, center = c, style = Stroke(width = r * 0.012f))
        }

        // pearl_minbar — gold ring with pearl dots
        QiblaArtwork.PEARL_MINBAR -> {
            drawCircle(if (light) Color(0xFFF6F1E3) else Color(0xFF1B1A2E), radius = 0.96f * r, center = c)
            drawCircle(gold.copy(alpha = 0.8f), radius = 0.9f * r, center = c, style = Stroke(width = r * 0.03f))
            // Twenty beads every 18° sit exactly on the 0.9r gold ring.
            repeat(20) { drawCircle(Color(0xFFF3ECDD), r * 0.02f, pointAt(c, it * 18.0, r * 0.9f)) }
            repeat(8) { drawCircle(lavender.copy(alpha = 0.6f), r * 0.03f, pointAt(c, it * 45.0, r * 0.68f)) }
            drawCircle(gold.copy(alpha = 0.6f), radius = 0.36f * r, center = c, style = Stroke(width = r * 0.014f))
        }

        // lavender_pearl_halo — pearl beads over a lavender star
        QiblaArtwork.LAVENDER_PEARL_HALO -> {
            drawCircle(if (light) Color(0xFFEEE9F1) else Color(0xFF0C0B12), radius = 0.96f * r, center = c)
            starShape(12, 0.9f * r, 0.66f * r, lavender.copy(alpha = 0.7f), width = r * 0.018f)
            // The beads share the star's 30° point angles but sit at 0.78r, between its 0.66r
            // inner and 0.9r outer radii.
            repeat(12) { drawCircle(Color(0xFFF3ECDD), r * 0.022f, pointAt(c, it * 30.0, r * 0.78f)) }
            drawCircle(gold.copy(alpha = 0.75f), radius = 0.3f * r, center = c, style = Stroke(width = r * 0.016f))
        }
    }

    // Painted last, so it covers everything inside 0.53r. The gradient stops are spaced evenly:
    // opaque at the centre, 0.96 alpha at 0.265r and 0.08 at 0.53r, so inner ornament shows
    // faintly only near the edge of the fade.
    drawCircle(
        brush = Brush.radialGradient(listOf(base, base.copy(alpha = 0.96f), base.copy(alpha = 0.08f)),
            center = c, radius = 0.53f * r), radius = 0.53f * r, center = c)
}

/**
 * Uses the same clockwise-from-top geometry as starPoint. For example, 180° gives (cx, cy + rad).
 */
private fun DrawScope.pointAt(center: Offset, deg: Double, rad: Float): Offset {
    val a = Math.toRadians(deg)
    return Offset(center.x + sin(a).toFloat() * rad, center.y - cos(a).toFloat() * rad)
}
