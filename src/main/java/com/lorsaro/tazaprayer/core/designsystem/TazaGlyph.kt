package com.lorsaro.tazaprayer.core.designsystem

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

/**
 * Tab icons for today, timetable, more, support and settings on a 24-unit grid, stroked with
 * TazaTokens.IconStroke at 24 dp; an unknown name draws nothing.
 */
@Composable
fun TazaGlyph(name: String, modifier: Modifier = Modifier.size(24.dp), tint: Color) {
    Canvas(modifier.clearAndSetSemantics { }) {
        val u = size.minDimension / 24f
        val stroke = Stroke(TazaTokens.IconStroke.toPx() * size.minDimension / 24.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
        when (name) {
            "today" -> {
                drawCircle(tint, 4.5f * u, Offset(12 * u, 12 * u), style = stroke)
                repeat(8) {
                    val a = Math.toRadians(it * 45.0)
                    drawLine(tint, Offset(12 * u + sin(a).toFloat() * 7.5f * u, 12 * u - cos(a).toFloat() * 7.5f * u), Offset(12 * u + sin(a).toFloat() * 9.5f * u, 12 * u - cos(a).toFloat() * 9.5f * u), stroke.width, StrokeCap.Round)
                }
            }
            "timetable" -> {
                drawRoundRect(tint, Offset(4 * u, 5 * u), Size(16 * u, 15 * u), CornerRadius(2 * u), style = stroke)
                drawLine(tint, Offset(4 * u, 10 * u), Offset(20 * u, 10 * u), stroke.width)
                drawLine(tint, Offset(8 * u, 3 * u), Offset(8 * u, 7 * u), stroke.width, StrokeCap.Round)
                drawLine(tint, Offset(16 * u, 3 * u), Offset(16 * u, 7 * u), stroke.width, StrokeCap.Round)
            }
            "more" -> listOf(Offset(4 * u, 4 * u), Offset(14 * u, 4 * u), Offset(4 * u, 14 * u), Offset(14 * u, 14 * u)).forEach {
                drawRoundRect(tint, it, Size(6 * u, 6 * u), CornerRadius(1.5f * u), style = stroke)
            }
            "support" -> drawPath(Path().apply {
                moveTo(12 * u, 20 * u)
                cubicTo(4 * u, 14 * u, 2 * u, 10 * u, 4 * u, 7 * u)
                cubicTo(6 * u, 4 * u, 10 * u, 4 * u, 12 * u, 8 * u)
                cubicTo(14 * u, 4 * u, 18 * u, 4 * u, 20 * u, 7 * u)
                cubicTo(22 * u, 10 * u, 20 * u, 14 * u, 12 * u, 20 * u)
                close()
            }, tint, style = stroke)
            "settings" -> listOf(6f to 9f, 12f to 15f, 18f to 7f).forEach { (y, knob) ->
                drawLine(tint, Offset(4 * u, y * u), Offset(20 * u, y * u), stroke.width, StrokeCap.Round)
                drawCircle(tint, 2 * u, Offset(knob * u, y * u))
            }
        }
    }
}
