package com.lorsaro.tazaprayer.core.designsystem

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.PathParser

/**
 * The brand shapes. The mark is in GerbangPaths units (the emblem spans 28..80 x 22..89); the
 * wordmark is in a 412x242 box. The wordmark has no path data, so TAZA, PRAYER and the Z are plain
 * solid shapes and the two stars are the mark's centre light enlarged to radius 20.
 */
object BrandArtwork {
    val left: Path = parse(GerbangPaths.LEFT)
    val right: Path = parse(GerbangPaths.RIGHT)
    val centre: Path = parse(GerbangPaths.LIGHT)
    val foldLeft: Path = parse(GerbangPaths.FOLDLEFT)
    val foldRight: Path = parse(GerbangPaths.FOLDRIGHT)
    val leftGuide: Path = parse("M54 22 C50 38 30 42 30 56 C30 68 44 72 43 80 L34 89")
    val rightGuide: Path = parse("M54 22 C58 38 78 42 78 56 C78 68 64 72 65 80 L74 89")
    val taza: Path = parse("M12 20 H400 Q412 20 412 32 V114 Q412 126 400 126 H12 Q0 126 0 114 V32 Q0 20 12 20 Z")
    val z: Path = parse("M212 20 H282 V38 L238 108 H282 V126 H212 V108 L256 38 H212 Z")
    val prayer: Path = parse("M10 150 H402 Q412 150 412 160 V212 Q412 222 402 222 H10 Q0 222 0 212 V160 Q0 150 10 150 Z")
    val first: Path = star(142f, 72f)
    val second: Path = star(354f, 72f)

    private fun parse(svg: String): Path = PathParser().parsePathString(svg).toPath()

    private fun star(x: Float, y: Float): Path = Path().apply {
        moveTo(x, y - 20f)
        cubicTo(x + 1.6f, y - 6f, x + 4f, y - 2f, x + 16f, y)
        cubicTo(x + 4f, y + 2f, x + 1.6f, y + 6f, x, y + 20f)
        cubicTo(x - 1.6f, y + 6f, x - 4f, y + 2f, x - 16f, y)
        cubicTo(x - 4f, y - 2f, x - 1.6f, y - 6f, x, y - 20f)
        close()
    }
}
