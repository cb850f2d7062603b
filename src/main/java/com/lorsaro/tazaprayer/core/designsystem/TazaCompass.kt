/*
 * Draws a Qibla compass dial on top of a decorative artwork image. relativeQiblaAngle turns a
 * Qibla bearing and a device heading into a clockwise angle in the range 0 to 360. LiveQiblaDial
 * passes a live state's readings to QiblaDial. Inside one Canvas, QiblaDial turns the tick ring
 * and cardinal letters by minus the heading, so they keep to geographic directions. The needle and
 * Kaaba marker are drawn only when both readings are finite, and the fixed top cursor and centre
 * hub are drawn last, on top of everything else.
 */
package com.lorsaro.tazaprayer.core.designsystem

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorsaro.tazaprayer.core.engine.QiblaMath
import com.lorsaro.tazaprayer.core.model.QiblaState
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Kotlin's % keeps the sign of the dividend, so 360 is added and the modulo is taken again.
 * Bearing 10 and heading 350: -340 % 360 is -340, plus 360 is 20, and 20 % 360 is 20. Bearing 350
 * and heading 10: 340 plus 360 is 700, and 700 % 360 is 340.
 */
fun relativeQiblaAngle(bearing: Double, heading: Double): Float =
    (((bearing - heading) % 360.0 + 360.0) % 360.0).toFloat()

/**
 * Passes the live state's true bearing and true heading on to QiblaDial without changing them.
 */
@Composable
fun LiveQiblaDial(
    state: QiblaState.Live,
    artwork: QiblaArtwork = QiblaArtwork.CLASSIC,
    language: UiLanguage = UiLanguage.EN,
    maxSize: Dp = 372.dp,
) = QiblaDial(state.bearingTrueDegrees, state.headingTrueDegrees, artwork, language, maxSize)

@Composable
fun QiblaDial(
    bearing: Double?,
    heading: Double?,
    artwork: QiblaArtwork = QiblaArtwork.CLASSIC,
    language: UiLanguage = UiLanguage.EN,
    maxSize: Dp = 372.dp,
) {
    // A non-finite reading is treated the same as an absent sensor.
    val bearingValue = bearing?.takeIf { it.isFinite() }
    val headingValue = heading?.takeIf { it.isFinite() }
    // A background luminance above 0.5 counts as a light theme. This choice sets the ink colour
    // and is also passed to the artwork.
    val light = MaterialTheme.colorScheme.background.luminance() > 0.5f
    // Tick marks and cardinal letters: dark ink on a light background, pale ink on a dark one.
    val frontColor = if (light) Color(0xFF24304A) else TazaTokens.PaleLavender
    // The outer box centres the dial across the full width, and the inner box stays square and no
    // wider than maxSize.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier
                .widthIn(max = maxSize)
                .fillMaxWidth()
                .aspectRatio(1f),
            contentAlignment = Alignment.Center,
        ) {
            // The artwork is composed first, so the Canvas draws over it.
            PremiumDialAsset(artwork, light, modifier = Modifier.fillMaxSize())
            Canvas(
                Modifier
                    .fillMaxSize()
                    .clearAndSetSemantics { },
            ) {
                // The base size is 45% of the shorter side, then scaled by the artwork's
                // dialSafeFraction. For example, 372dp gives 167.4dp before that scaling.
                val radius = size.minDimension * 0.45f * dialSafeFraction(artwork)
                val center = this.center
                // With no heading the rotation is zero, so north is drawn at the top.
                val rotation = -(headingValue ?: 0.0).toFloat()
                withTransform({ rotate(rotation, center) }) {
                    // Draws 60 ticks 6 degrees apart. Every fifth tick, one every 30 degrees,
                    // starts further in (0.77 against 0.80) and is 2dp wide instead of 1dp.
                    repeat(60) {
                        // x uses sin and y uses minus cos, so 0 degrees points up and angles grow
                        // clockwise on a screen whose y axis points down.
                        val angle = Math.toRadians(it * 6.0)
                        val inner = radius * if (it % 5 == 0) 0.77f else 0.80f
                        val outer = radius * 0.84f
                        drawLine(
                            frontColor,
                            Offset(center.x + sin(angle).toFloat() * inner, center.y - cos(angle).toFloat() * inner),
                            Offset(center.x + sin(angle).toFloat() * outer, center.y - cos(angle).toFloat() * outer),
                            strokeWidth = if (it % 5 == 0) 2.dp.toPx() else 1.dp.toPx(),
                        )
                    }
                }
                // Letters are listed clockwise from the top, for 0, 90, 180 and 270 degrees.
                val letters = if (language == UiLanguage.BM) listOf("U", "T", "S", "B") else listOf("N", "E", "S", "W")
                val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = frontColor.toArgb()
                    textSize = 16.sp.toPx()
                    textAlign = Paint.Align.CENTER
                    typeface = Typeface.DEFAULT_BOLD
                }
                letters.forEachIndexed { i, text ->
                    val angle = Math.toRadians(i * 90.0 - (headingValue ?: 0.0))
                    drawContext.canvas.nativeCanvas.drawText(
                        text,
                        center.x + sin(angle).toFloat() * radius * 0.70f,
                        center.y - cos(angle).toFloat() * radius * 0.70f - (labelPaint.ascent() + labelPaint.descent()) / 2,
                        labelPaint,
                    )
                }
                // Gradient needle pointing towards the Qibla.
                if (bearingValue != null && headingValue != null) {
                    // The needle is drawn pointing straight up and then turned by this clockwise
                    // angle in degrees.
                    val angle = relativeQiblaAngle(bearingValue, headingValue)
                    withTransform({ rotate(angle, center) }) {
                        // Three lines are stacked, each shorter and thinner than the last (0.65,
                        // 0.64, 0.61 of the radius; 10, 7, 4dp): a dark shadow, a gold body and a
                        // lavender core.
                        drawLine(
                            Color(0x99101827),
                            center,
                            Offset(center.x, center.y - radius * 0.65f),
                            strokeWidth = 10.dp.toPx(),
                            cap = StrokeCap.Round,
                        )
                        drawLine(
                            Color(0xFFD8BC82),
                            center,
                            Offset(center.x, center.y - radius * 0.64f),
                            strokeWidth = 7.dp.toPx(),
                            cap = StrokeCap.Round,
                        )
                        drawLine(
                            TazaTokens.Lavender,
                            center,
                            Offset(center.x, center.y - radius * 0.61f),
                            strokeWidth = 4.dp.toPx(),
                            cap = StrokeCap.Round,
                        )
                        // The arrowhead runs from its tip at 0.76 to its base at 0.58, so it
                        // overlaps the needle's end. The base is 0.11 of the radius wide.
                        val arrow = Path().apply {
                            moveTo(center.x, center.y - radius * 0.76f)
                            lineTo(center.x - radius * 0.055f, center.y - radius * 0.58f)
                            lineTo(center.x + radius * 0.055f, center.y - radius * 0.58f)
                            close()
                        }
                        drawPath(
                            arrow,
                            Brush.linearGradient(
                                listOf(Color(0xFFFFE5A7), Color(0xFFD2A94F)),
                                start = Offset(center.x, center.y - radius * 0.76f),
                                end = Offset(center.x, center.y - radius * 0.58f),
                            ),
                        )
                        drawPath(arrow, Color(0xAA101827), style = Stroke(width = 1.5.dp.toPx()))
                    }
                }
                // The marker's position is worked out with trigonometry rather than a transform.
                // Its orbit of 0.93 lies outside the ticks, which end at 0.84.
                if (bearingValue != null && headingValue != null) {
                    val angle = Math.toRadians(relativeQiblaAngle(bearingValue, headingValue).toDouble())
                    val markerOrbit = radius * 0.93f
                    val marker = Offset(
                        center.x + sin(angle).toFloat() * markerOrbit,
                        center.y - cos(angle).toFloat() * markerOrbit,
                    )
                    drawPremiumKaabah(
                        marker,
                        radius * 0.11f,
                        KaabahDetail.MARKER,
                        abs(QiblaMath.difference(bearingValue, headingValue)) <= 3.0,
                    )
                }
                // Top cursor.
                val cursor = Path().apply {
                    moveTo(center.x, center.y - radius * 0.985f)
                    lineTo(center.x - radius * 0.035f, center.y - radius * 0.925f)
                    lineTo(center.x + radius * 0.035f, center.y - radius * 0.925f)
                    close()
                }
                drawPath(cursor, Color(0xFFD8BC82))
                // A navy hub with a lavender outline, 0.25 of the radius, covers the inner ends of
                // the needle, and the central Kaaba is drawn last on top of it.
                drawCircle(TazaTokens.Navy, radius = radius * 0.25f, center = center)
                drawCircle(TazaTokens.Lavender, radius = radius * 0.25f, center = center, style = Stroke(1.5.dp.toPx()))
                drawPremiumKaabah(center, radius * 0.18f, KaabahDetail.CENTRAL)
            }
        }
    }
}
