/*
 * Draws a shaded pseudo-3D cube on a Compose canvas, with every point placed at center plus a
 * fraction of radius, so the whole figure scales with one number. Shapes are painted back to
 * front, and each later path covers the earlier ones: an optional glow, the three faces, then the
 * gold band, the door and a seam line. CENTRAL detail thickens the band, widens the door, and adds
 * texture dots, band studs and a door outline.
 */
package com.lorsaro.tazaprayer.core.designsystem

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath

/** Draws Baitullah as layered faces with a gold band and door. */
fun DrawScope.drawPremiumKaabah(
    center: Offset,
    radius: Float,
    detail: KaabahDetail,
    aligned: Boolean = false
) {
    // The halo reaches 1.7 radius, past the cube's corners, and fades to transparent at its rim.
    // It is drawn first so the faces sit on top of it.
    if (aligned) {
        drawCircle(
            brush = Brush.radialGradient(
                listOf(Color(0x55E6C66A), Color.Transparent),
                center = center,
                radius = radius * 1.7f
            ),
            radius = radius * 1.7f,
            center = center
        )
    }

    // In radius units the top face has corners at (-1,-0.56), (-0.06,-1), (1,-0.56) and
    // (0.06,-0.18). The front and side faces share its near corner and the vertical edge x=0.06
    // that runs down to y=1.
    val top = Path().apply {
        moveTo(center.x - radius, center.y - radius * 0.56f)
        lineTo(center.x - radius * 0.06f, center.y - radius)
        lineTo(center.x + radius, center.y - radius * 0.56f)
        lineTo(center.x + radius * 0.06f, center.y - radius * 0.18f)
        close()
    }
    val front = Path().apply {
        moveTo(center.x - radius, center.y - radius * 0.56f)
        lineTo(center.x + radius * 0.06f, center.y - radius * 0.18f)
        lineTo(center.x + radius * 0.06f, center.y + radius)
        lineTo(center.x - radius, center.y + radius * 0.62f)
        close()
    }
    val side = Path().apply {
        moveTo(center.x + radius * 0.06f, center.y - radius * 0.18f)
        lineTo(center.x + radius, center.y - radius * 0.56f)
        lineTo(center.x + radius, center.y + radius * 0.58f)
        lineTo(center.x + radius * 0.06f, center.y + radius)
        close()
    }
    // The top is painted last, so it covers any overlap along the edges it shares with the other
    // two faces.
    drawPath(front, Brush.linearGradient(
        listOf(Color(0xFF24231F), Color(0xFF050505)),
        Offset(center.x - radius, center.y - radius), Offset(center.x + radius, center.y + radius)
    ))
    drawPath(side, Brush.linearGradient(
        listOf(Color(0xFF34322D), Color(0xFF10100F)),
        Offset(center.x, center.y - radius), Offset(center.x + radius, center.y + radius)
    ))
    drawPath(top, Brush.linearGradient(
        listOf(Color(0xFF454137), Color(0xFF151411)),
        Offset(center.x - radius, center.y - radius), Offset(center.x + radius, center.y)
    ))

    if (detail == KaabahDetail.CENTRAL) {
        // Intersect clipping keeps the faint dots inside the front face. The 4×4 grid spans x from
        // -0.78 to -0.03 and y from -0.30 to 0.51.
        clipPath(front, ClipOp.Intersect) {
            repeat(4) { row -> repeat(4) { col ->
                drawCircle(
                    Color.White.copy(alpha = .025f), radius * .025f,
                    Offset(center.x - radius * .78f + col * radius * .25f,
                           center.y - radius * .30f + row * radius * .27f)
                )
            } }
        }
        // The 3×3 grid on the side face spans x from 0.28 to 0.76 and y from -0.24 to 0.36.
        clipPath(side, ClipOp.Intersect) {
            repeat(3) { row -> repeat(3) { col ->
                drawCircle(
                    Color.White.copy(alpha = .018f), radius * .022f,
                    Offset(center.x + radius * .28f + col * radius * .24f,
                           center.y - radius * .24f + row * radius * .30f)
                )
            } }
        }
    }

    val gold = Color(0xFFE5C56C)
    val goldDeep = Color(0xFF9D7129)
    // bandHeight is the band's vertical thickness in radius units. For example, with CENTRAL the
    // front band's lower edge meets the near corner at y = 0.16 + 0.08 = 0.24.
    val bandHeight = if (detail == KaabahDetail.CENTRAL) .16f else .12f
    val frontBand = Path().apply {
        moveTo(center.x - radius, center.y - radius * .17f)
        lineTo(center.x + radius * .06f, center.y + radius * .08f)
        lineTo(center.x + radius * .06f, center.y + radius * (bandHeight + .08f))
        lineTo(center.x - radius, center.y + radius * (bandHeight - .17f))
        close()
    }
    val sideBand = Path().apply {
        moveTo(center.x + radius * .06f, center.y + radius * .08f)
        lineTo(center.x + radius, center.y - radius * .17f)
        lineTo(center.x + radius, center.y + radius * (bandHeight - .17f))
        lineTo(center.x + radius * .06f, center.y + radius * (bandHeight + .08f))
        close()
    }
    // The gradient runs from -0.20 to 0.30, which covers the band's full height in either detail
    // mode.
    drawPath(frontBand, Brush.verticalGradient(
        listOf(gold, goldDeep), center.y - radius * .20f, center.y + radius * .30f
    ))
    drawPath(sideBand, goldDeep)

    if (detail == KaabahDetail.CENTRAL) {
        // Each stud steps 0.20 right and 0.047 down, a slope of about 0.235. This matches the
        // band's top edge (0.25 over 1.06), so the studs run parallel to the band just below its
        // top.
        repeat(5) { index ->
            drawCircle(
                Color(0x88FFF0B0), radius * .018f,
                Offset(center.x - radius * .78f + index * radius * .20f,
                       center.y - radius * .01f + index * radius * .047f)
            )
        }
    }

    // The door's right edge stays at -0.05, so CENTRAL widens the door from 0.30 to 0.37 radius
    // units. Its top edge, at 0.20 to 0.29, sits below the band.
    val doorLeft = if (detail == KaabahDetail.CENTRAL) -.42f else -.35f
    val door = Path().apply {
        moveTo(center.x + radius * doorLeft, center.y + radius * .20f)
        lineTo(center.x - radius * .05f, center.y + radius * .29f)
        lineTo(center.x - radius * .05f, center.y + radius * .82f)
        lineTo(center.x + radius * doorLeft, center.y + radius * .70f)
        close()
    }
    drawPath(door, Brush.linearGradient(
        listOf(gold, goldDeep),
        Offset(center.x - radius * .45f, center.y), Offset(center.x, center.y + radius)
    ))
    if (detail == KaabahDetail.CENTRAL) drawPath(
        door, Color(0x88F8DEA0), style = Stroke(width = radius * .035f)
    )
    // This semi-transparent line marks the shared near edge of the front and side faces. It is
    // drawn last so nothing covers it.
    drawLine(Color(0x779D7129), Offset(center.x + radius * .06f, center.y - radius * .18f),
        Offset(center.x + radius * .06f, center.y + radius), radius * .025f)
}
