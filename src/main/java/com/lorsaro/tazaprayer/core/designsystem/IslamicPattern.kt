package com.lorsaro.tazaprayer.core.designsystem

import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp

/**
 * The faint diamond lattice behind pages and the tab bar, the same idea as the share renderers'
 * drawGeometry. Each destination starts the lattice at its own phase; emphasized draws it stronger.
 */
@Composable
fun IslamicPattern(modifier: Modifier, destination: String = LocalDestination.current, emphasized: Boolean = false) {
    val ink = MaterialTheme.colorScheme.primary.copy(alpha = if (emphasized) 0.10f else 0.05f)
    Canvas(modifier.clearAndSetSemantics { }) {
        val tile = 56.dp.toPx()
        val side = tile * 0.6f
        val phase = Math.floorMod(destination.hashCode(), 5) * tile / 5f
        val stroke = Stroke(width = 1.dp.toPx())
        var x = -tile + phase
        while (x <= size.width + tile) {
            var y = -tile / 2f
            while (y <= size.height + tile / 2f) {
                val path = Path().apply {
                    moveTo(x, y + side / 2f)
                    lineTo(x + side / 2f, y)
                    lineTo(x + side, y + side / 2f)
                    lineTo(x + side / 2f, y + side)
                    close()
                }
                drawPath(path, ink, style = stroke)
                y += tile
            }
            x += tile
        }
    }
}
